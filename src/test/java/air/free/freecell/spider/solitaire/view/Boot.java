package air.free.freecell.spider.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.free.freecell.spider.solitaire.G;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fi.iki.elonen.SimpleWebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import my.DataIo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the content stand-in (stubs/server) on the port that boot.json names, and a boot of the app against it. */
public class Boot {
    static final File SERVER = new File("stubs/server");
    static final String ZIP = "game-t20260801_000000.zip";

    /** The config that stubs/server ships, as text for a test to change. */
    public static String conf() {
        return DataIo.decodeString(DataIo.fileToUtf8(new File(SERVER, G.CONF_FILE_NAME)));
    }

    /** Boots with the content stand-in serving this config, or the shipped one when null. */
    public static BootView boot(String conf) throws Exception {
        SimpleWebServer server = serve(conf);
        try {
            return boot();
        } finally {
            server.stop();
        }
    }

    /** Starts the content stand-in with this config, or with the shipped one when null. */
    static SimpleWebServer serve(String conf) throws Exception {
        File dir = SERVER;
        if (conf != null) {
            dir = Files.createTempDirectory("server").toFile();
            DataIo.utf8ToFile(DataIo.encodeString(conf), new File(dir, G.CONF_FILE_NAME));
            Files.copy(new File(SERVER, ZIP).toPath(), new File(dir, ZIP).toPath());
        }
        SimpleWebServer server = new SimpleWebServer("127.0.0.1", 18090, dir, true);
        server.start();
        return server;
    }

    static long lastBoot;

    /** Starts BootView with G as a new process has it and runs until it opens a screen or a dialog. */
    public static BootView boot() throws InterruptedException {
        // the config threads of the last boot (the last one wakes at 3.2 s) must find G.conf set
        Thread.sleep(Math.max(0, lastBoot + 4000 - System.currentTimeMillis()));
        lastBoot = System.currentTimeMillis();
        G.conf = null;
        G.execUri = "";
        G.execPrefixPath = "";
        G.showAd1 = false;
        G.showAdStart = false;
        // frames follow the clock that until() moves: the label's endless blink under a dialog
        // otherwise keeps Robolectric's view animation posting frames at the same instant
        ShadowChoreographer.setPaused(true);
        Dialog shown = ShadowDialog.getLatestDialog();
        ActivityController<BootView> boot = Robolectric.buildActivity(BootView.class).setup();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != shown, 10000);
        return boot.get();
    }

    /** Runs the main looper over 100 ms of its clock, so that frames (and the traversals they let through) run. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper and its clock until done holds or ms of real time pass. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The QR code that make draws holds each module where zxing puts it, unturned. */
    static void assertQrCode(Function<String, Bitmap> make) throws Exception {
        String url = "http://127.0.0.1:18090/?app=air.free.freecell.spider.solitaire";
        BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 256, 256);
        Bitmap qr = make.apply(url);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                assertEquals(code.get(x, y), qr.getPixel(x, y) == Color.BLACK);
            }
        }
    }

    /** GET (body null) or POST to url; gives the status and the text. */
    public static String[] http(String url, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(DataIo.utf8ToBin(body));
        }
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String[] { String.valueOf(code), DataIo.binToUtf8(out.toByteArray()) };
    }
}
