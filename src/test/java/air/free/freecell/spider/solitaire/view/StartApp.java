/*
 * Boots the app under Robolectric with Boot.boot(null) and prints the boot view's label and
 * progress texts. It then builds the activity that the boot started as MainView_Web and prints the
 * URL its WebView last loaded. Finally it fetches that URL through Boot.http and prints the second
 * element of the reply. Nothing is asserted, so the test fails only if a step throws.
 */
package air.free.freecell.spider.solitaire.view;

import static org.robolectric.Shadows.shadowOf;

import air.free.freecell.spider.solitaire.R;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start example: the app booting against the content stand-in until its web main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BootView boot = Boot.boot(null);
        System.out.println("[boot] label: " + ((TextView) boot.findViewById(R.id._label)).getText());
        System.out.println("[boot] progress: " + ((TextView) boot.findViewById(R.id._progress)).getText());
        // Robolectric gives null here if the boot started no activity, and the next line then
        // throws.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("[boot] opens: " + main.getComponent().getClassName());

        MainView_Web web = Robolectric.buildActivity(MainView_Web.class, main).setup().get();
        String url = shadowOf(web._webView).getLastLoadedUrl();
        System.out.println("[web] WebView loads: " + url);
        System.out.println("[web] the local server gives:\n" + Boot.http(url, null)[1]);
    }
}
