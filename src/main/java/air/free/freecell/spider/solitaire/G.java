/*
 * Process-wide state shared by the boot, web and Cocos screens: fixed file names, app directories,
 * the boot map, the conf map, and handles to the local HTTP server, the interstitial ad and the
 * analytics tracker. Init must run after App.onCreate because it reads App.ins. The boot getters
 * need Init, the conf getters and getArgv need conf, which Init does not set, and statIt needs
 * statGoogle. The values are read with raw casts, so a key of the wrong type throws at the cast.
 */
package air.free.freecell.spider.solitaire;

import air.free.freecell.spider.solitaire.ad.AdGAD;
import air.free.freecell.spider.solitaire.view.MyHttp;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;

import my.Envir;

// 全局数据
public class G {
    public static final String LANGUAGE_SUPPORT_FILE_NAME = "language_support.csv";
    public static final String LANGUAGE_STRINGS_FILE_NAME = "language_strings.csv";
    public static final String BOOT_FILE_NAME = "boot.json";
    public static final String CONF_FILE_NAME = "conf.txt";
    public static final String CONTENT_FILE_NAME_PREFIX = "content_";

    public static File FILE_ROOT_DIRECTORY;
    public static File CACHE_ROOT_DIRECTORY;
    public static File EXEC_ROOT_DIRECTORY;

    /**
     * Package-private and read only through the getters below; a missing int key such as httpPort
     * or game_p unboxes null and throws NullPointerException.
     */
    static HashMap boot;
    public static HashMap conf;
    public static boolean isRemoteConf;
    public static int execType;
    public static String homeUrl;
    public static boolean isLocalHomeUrl;
    public static String execUri = "";
    public static String execPrefixPath = "";
    public static int httpPort;
    public static MyHttp httpServer;
    public static AdGAD ad;
    public static Tracker statGoogle;
    public static boolean showAd1;
    public static boolean showAdStart;

    public static void Init(HashMap bootConf) {
        boot = bootConf;
        FILE_ROOT_DIRECTORY = App.ins.getFilesDir();
        // getExternalCacheDir gives null when external storage is unavailable, so this field can
        // be null.
        CACHE_ROOT_DIRECTORY = App.ins.getExternalCacheDir();
        // The unzipped content lives under files/exec.
        EXEC_ROOT_DIRECTORY = new File(FILE_ROOT_DIRECTORY, "exec");
        httpPort = (int) boot.get("httpPort");
    }

    public static String getRemoteConfUrl() {
        return (String) boot.get("remoteConfUrl");
    }

    public static String getRemoteConfUrlB() {
        return (String) boot.get("remoteConfUrlB");
    }

    public static String getAppUrl() {
        return (String) conf.get("appUrl");
    }

    public static int getCurrentGameP() {
        return (int) boot.get("game_p");
    }

    // 替换url中的变量
    public static String convertUrlVar(String url) {
        // Each $PKG becomes the package name and each $VER the version name; for example
        // "?p=$PKG&v=$VER" with version 1.0 gives "?p=<package>&v=1.0", and an empty version when
        // getAppVer failed.
        return url.replace("$PKG", App.ins.getPackageName()).replace("$VER", Envir.getAppVer());
    }

    // 与web主界面url相同的参数
    public static String getArgv() {
        // With debug 1, density 1.0 and game_p 0 this gives "is_debug=1&dpr=1.000&game_p=0", which
        // the tests expect; %d needs conf's debug to be an Integer.
        return String.format("is_debug=%d&dpr=%.3f&game_p=%d",
                (Integer) conf.get("debug"), Envir.getScreenDensity(), getCurrentGameP());
    }

    public static String getEnvir(String name) {
        switch (name) {
            case "appName": return Envir.getAppName();
            case "appVer": return Envir.getAppVer();
            case "sysName": return Envir.getSysName();
            case "country": return Envir.getISO_3166();
            case "network": return String.valueOf(Envir.getNetworkType());
        }
        // Unknown names give the empty string, not null.
        return "";
    }

    /**
     * The screen name is set on the tracker before the screen-view hit is built, so the hit
     * carries it.
     */
    public static void statIt(String name) {
        statGoogle.setScreenName(name);
        statGoogle.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
