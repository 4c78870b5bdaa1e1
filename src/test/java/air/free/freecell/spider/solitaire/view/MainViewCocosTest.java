/*
 * Robolectric tests of the Cocos main screen. Setup boots with exec set to 10 so that BootView
 * starts MainView_Cocos, and checks that the Cocos asset URI points at the unzipped content
 * folder. It then builds the activity and idles the looper. The cases drive the screen through
 * back-key events and Bridge.cocos_call, which takes a call name and one argument string. They
 * inspect toasts, bridge log lines, saved data and the intent that opens the saved snapshot.
 */
package air.free.freecell.spider.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import java.io.File;

import my.Bridge;
import my.Language;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewCocosTest {
    MainView_Cocos cocos;

    @Before
    public void openCocosScreen() throws Exception {
        Boot.boot(Boot.conf().replace("\"exec\": 0", "\"exec\": 10"));
        Intent main = shadowOf(App.ins).getNextStartedActivity();
        assertEquals(MainView_Cocos.class.getName(), main.getComponent().getClassName());
        // The asset URI is the exec root, then the content_ prefix and the zip name without its
        // extension, ending in a slash.
        assertEquals(G.EXEC_ROOT_DIRECTORY + "/content_game-t20260801_000000/", Cocos2dxHelper.sAssetUri);
        assertTrue(new File(Cocos2dxHelper.sAssetUri, "index.html").exists());
        cocos = Robolectric.buildActivity(MainView_Cocos.class, main).setup().get();
        // Lets the first frames and posted tasks run before any test acts.
        Boot.idle();
    }

    @Test
    public void backAsksThenHandsExitToTheScript() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        cocos.dispatchKeyEvent(back);
        assertEquals(Language.id(2), ShadowToast.getTextOfLatestToast());
        // The second press does not finish the activity; it asks the script through
        // cocos_onAppExit, and only the script's appExit call finishes it.
        cocos.dispatchKeyEvent(back);
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").toString()
                .contains("NativeBridge.ins.cocos_onAppExit()"));
        assertFalse(cocos.isFinishing());

        Bridge.cocos_call("appExit", "");
        assertTrue(cocos.isFinishing());
    }

    @Test
    public void cocosCalls() throws Exception {
        assertEquals("is_debug=1&dpr=1.000&game_p=0", Bridge.cocos_call("getArgv", ""));
        // Key and value are joined by ---WXD---; an empty value stores "", which reads back as "".
        Bridge.cocos_call("saveData", "best---WXD---42");
        assertEquals("42", Bridge.cocos_call("readData", "best"));
        Bridge.cocos_call("saveData", "best---WXD---");
        assertEquals("", Bridge.cocos_call("readData", "best"));
        // An unknown call name gives "".
        assertEquals("", Bridge.cocos_call("unknown", ""));

        // saveSnapshot returns "" at once; the picture arrives later through the
        // snapshot.onComplete callback.
        assertEquals("", Bridge.cocos_call("saveSnapshot", ""));
        Cocos2dxRenderer.snapshot.onComplete(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        Boot.idle();
        Intent viewer = shadowOf(App.ins).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // The viewer intent names the saved file, which is decoded back to check its size.
        Bitmap saved = BitmapFactory.decodeFile(viewer.getData().getPath());
        assertEquals(300, saved.getWidth());
        // Width stays 300, and the height grows by more than the 256-pixel QR code.
        assertTrue(saved.getHeight() > 200 + 256);
        // The QR code from Bridge.createQrCode must match zxing's modules one for one.
        Boot.assertQrCode(Bridge::createQrCode);
    }
}
