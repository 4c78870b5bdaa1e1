/*
 * Static queries about the running app and device, each going through App.ins, plus two file
 * helpers; G.getEnvir and G.getArgv use these answers.
 */
package my;

import air.free.freecell.spider.solitaire.App;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;

// 运行环境
public class Envir {
    public static String getAppName() {
        return App.ins.getApplicationInfo().loadLabel(App.ins.getPackageManager()).toString();
    }

    public static String getAppVer() {
        try {
            // On any failure the error is traced and "" is returned, so callers such as
            // G.convertUrlVar get an empty version instead of an exception.
            return App.ins.getPackageManager().getPackageInfo(App.ins.getPackageName(), 0).versionName;
        } catch (Exception e) {
            patch.trace("getAppVer:%s", e.toString());
            return "";
        }
    }

    public static float getScreenDensity() {
        return App.ins.getResources().getDisplayMetrics().density;
    }

    // {宽, 高} 像素
    public static int[] getScreenSize() {
        DisplayMetrics dm = App.ins.getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    public static String getSysName() {
        return "android";
    }

    public static String getISO_3166() {
        // The result can be empty when the default locale names no country.
        return Locale.getDefault().getCountry();
    }

    // 0 无网络, 1 wifi, 2 其他
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) App.ins.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network (none at all) and a network that is not connected both count as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than Wi-Fi, such as mobile, gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static Object[] getDirectoryFileList(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-directory or an I/O error, so callers get an empty array
        // instead.
        return files != null ? files : new Object[0];
    }

    /**
     * Depth-first: children go first so that each directory is empty when its own delete runs; for
     * a plain file listFiles gives null and only the delete runs.
     */
    public static void deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteTree(f);
            }
        }
        file.delete();
    }
}
