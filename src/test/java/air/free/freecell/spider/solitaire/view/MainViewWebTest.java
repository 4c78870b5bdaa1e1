/*
 * Robolectric tests of the web main screen and the local HTTP server it runs. Setup boots with the
 * shipped config, builds MainView_Web from the started intent and records the first loaded URL as
 * home. Native calls go as POST bodies to /__js2app__ on port 18091, with the name and arguments
 * joined by ---WXD---. The cases check the served page, each native call, the Origin check,
 * snapshots, stopping and restarting the server, and the two-press exit. After each test the app
 * server is stopped.
 */
package air.free.freecell.spider.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import my.Language;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewWebTest {
    ActivityController<MainView_Web> main;
    String home;

    @Before
    public void openMainScreen() throws Exception {
        Boot.boot(null);
        main = Robolectric.buildActivity(MainView_Web.class, shadowOf(App.ins).getNextStartedActivity()).setup();
        home = loaded();
    }

    @After
    public void stopLocalServer() {
        G.httpServer.stop();
    }

    String loaded() {
        return shadowOf(main.get()._webView).getLastLoadedUrl();
    }

    static String call(String body) throws Exception {
        return Boot.http("http://127.0.0.1:18091/__js2app__", body)[1];
    }

    /**
     * Sends one fixed native call with the given Origin header and returns only the status code,
     * discarding the body.
     */
    static int from(String origin) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18091/__js2app__"))
                .header("Origin", origin).POST(HttpRequest.BodyPublishers.ofString("test---WXD---x")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    public void homePageServedFromContentFolder() throws Exception {
        // Home is index.html inside the content folder on the app's own port, followed by
        // app_port, the argv and is_webview=1.
        assertEquals("http://127.0.0.1:18091/content_game-t20260801_000000/index.html"
                + "?app_port=18091&is_debug=1&dpr=1.000&game_p=0&is_webview=1", home);
        String[] page = Boot.http(home, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("Solitaire content stand-in"));
        // The same file outside the content folder is not served.
        assertEquals("404", Boot.http("http://127.0.0.1:18091/index.html", null)[0]);

        MyJavascriptInterface app = (MyJavascriptInterface) shadowOf(main.get()._webView).getJavascriptInterface("APP");
        // The JavaScript interface is registered as APP, and its test method appends "123".
        assertEquals("a123", app.test("a"));
    }

    @Test
    public void nativeCalls() throws Exception {
        // test echoes its argument after "test success:".
        assertEquals("test success:x", call("test---WXD---x"));
        assertEquals("Solitaire", call("getEnvir---WXD---appName"));
        assertEquals("", call("saveData---WXD---best---WXD---42"));
        assertEquals("42", call("readData---WXD---best"));
        // Both an emptied key and a key never saved read as "".
        call("saveData---WXD---best---WXD---");
        assertEquals("", call("readData---WXD---best"));
        assertEquals("", call("readData---WXD---none"));
        assertEquals("", call("unknown---WXD---x"));
        // only the page that the app loads may call native
        assertEquals(200, from("http://127.0.0.1:18091"));
        assertEquals(403, from("http://example.com"));
        call("statIt---WXD---LEVEL");
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("UA-00000000-1 LEVEL"));

        // openLink starts LinkView with url and title extras, and copyShareLink puts the share
        // link with the package on the clipboard; idle runs the posted work first.
        call("openLink---WXD---http://127.0.0.1:18090/---WXD---Help");
        call("copyShareLink");
        Boot.idle();
        Intent link = shadowOf(App.ins).getNextStartedActivity();
        assertEquals(LinkView.class.getName(), link.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18090/", link.getStringExtra("url"));
        assertEquals("Help", link.getStringExtra("title"));
        ClipboardManager clipboard = (ClipboardManager) App.ins.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:18090/?app=air.free.freecell.spider.solitaire",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void snapshotOverShareCardReplacesThePrevious() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps newlines out of the Base64 text, so the body stays one line.
        String shot = "saveSnapshot---WXD---" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        String first = call(shot);
        // The reply is the path of the saved file, with the QR code added below the 300x200 shot.
        Bitmap saved = BitmapFactory.decodeFile(first);
        assertEquals(300, saved.getWidth());
        assertTrue(saved.getHeight() > 200 + 256);
        Boot.assertQrCode(G.httpServer::createQrCode);

        Thread.sleep(1000); // the file name has the second in it
        String second = call(shot);
        // Each save gets a new file name and deletes the previous file.
        assertNotEquals(first, second);
        assertTrue(new File(second).exists());
        assertFalse(new File(first).exists());
    }

    @Test
    public void leavingStopsTheServerAndComingBackRestartsIt() throws Exception {
        // Pausing and stopping tell the page onWindowDeactivate and shut the server; the 500 ms
        // wait gives it time to close before the connection is refused.
        main.pause().stop();
        assertEquals("javascript:onWindowDeactivate()", loaded());
        Thread.sleep(500);
        assertThrows(IOException.class, () -> Boot.http(home, null));

        // Coming back tells the page onWindowActivate, the server answers again, and an
        // interstitial is shown.
        main.restart().resume();
        assertEquals("javascript:onWindowActivate()", loaded());
        assertEquals("200", Boot.http(home, null)[0]);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").toString().contains("show"));
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainView_Web web = main.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.dispatchKeyEvent(back);
        assertEquals(Language.id(2), ShadowToast.getTextOfLatestToast());
        // After 2 seconds of looper time the exit flag is cleared, so the next press shows the
        // toast again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(App.ins.wantToExit);

        web.dispatchKeyEvent(back);
        web.dispatchKeyEvent(back);
        // The finish runs through runOnUiThread and a posted task, so until waits for it; the page
        // also gets onWindowDeactivate.
        assertTrue(Boot.until(web::isFinishing, 2000));
        assertEquals("javascript:onWindowDeactivate()", loaded());
    }
}
