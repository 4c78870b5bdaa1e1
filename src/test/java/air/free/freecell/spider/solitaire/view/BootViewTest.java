/*
 * Robolectric tests of the boot screen. Each case boots BootView through Boot against a local
 * content server with the shipped or an edited config. It then checks which activity opens next,
 * the dialog or label text, the files written, and the logged analytics, ad and alarm calls. After
 * each test, stopLocalServer stops the app's own local HTTP server and clears the field, so the
 * next boot can start one again.
 */
package air.free.freecell.spider.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.Bridge;
import my.Envir;
import my.Language;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BootViewTest {
    @After
    public void stopLocalServer() {
        if (G.httpServer != null) {
            G.httpServer.stop();
            G.httpServer = null;
        }
    }

    static Intent next() {
        // Robolectric removes the intent it returns, so each call gives the next started activity,
        // or null when none is left.
        return shadowOf(App.ins).getNextStartedActivity();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).toString();
    }

    @Test
    public void configFromRemoteThenCacheThenAsset() throws Exception {
        // With the server up, boot fetches the remote config, caches it, downloads and unzips the
        // content, and then opens MainView_Web.
        BootView boot = Boot.boot(null);
        assertEquals(Language.id(1), boot._label.getText().toString());
        // The label ends on Language.id(1) and the progress text on 100.00%.
        assertEquals("100.00%", boot._progress.getText().toString());
        assertTrue(G.isRemoteConf);
        assertTrue(new File(G.FILE_ROOT_DIRECTORY, G.CONF_FILE_NAME).exists());
        assertTrue(new File(G.execUri, "index.html").exists());
        assertEquals(MainView_Web.class.getName(), next().getComponent().getClassName());
        // The home screen hit carries the tracker id from the config.
        assertTrue(logs("GoogleAnalytics").contains("UA-00000000-1 HOME"));

        // no server: the cached config, and the content unzipped before
        Boot.boot();
        assertFalse(G.isRemoteConf);
        // The same web screen opens from the cache without any network.
        assertEquals(MainView_Web.class.getName(), next().getComponent().getClassName());

        // nothing kept: the asset config, whose content can't be fetched
        Envir.deleteTree(G.FILE_ROOT_DIRECTORY);
        Boot.boot();
        // With no cache and no server nothing opens, and the dialog joins ids 11 and 12 with CRLF.
        assertNull(next());
        assertEquals(Language.id(11) + "\r\n" + Language.id(12), dialogMessage());
    }

    @Test
    public void updatePrompt() throws Exception {
        // The text replace depends on the exact spacing in the shipped conf.txt; it raises the
        // remote version to 2.0 and sets force to 1.
        String forced = Boot.conf().replace("\"version\": 1.0", "\"version\": 2.0").replace("\"force\": 0", "\"force\": 1");
        BootView boot = Boot.boot(forced);
        // Both versions appear with two decimals, as current 1.00 and new 2.00.
        assertTrue(dialogMessage().contains(Language.id(7) + " 1.00 " + Language.id(8) + " 2.00"));
        // Declining leaves the label on ids 9 and 10 and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Boot.idle();
        assertEquals(Language.id(9) + "\r\n" + Language.id(10), boot._label.getText().toString());
        assertNull(next());

        boot = Boot.boot(forced);
        // Accepting starts an ACTION_VIEW intent whose query carries the package and the current
        // version, and the label keeps only id 9.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Boot.idle();
        Intent update = next();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://127.0.0.1:18090/?update=air.free.freecell.spider.solitaire&ver=1.0", update.getDataString());
        assertEquals(Language.id(9), boot._label.getText().toString());
    }

    @Test
    public void failedDownloadShowsHttpCode() throws Exception {
        // The renamed zip does not exist on the server, so the download gets 404 and the dialog
        // shows that code.
        Boot.boot(Boot.conf().replace("game-t20260801_000000", "game-t20260901_000000"));
        assertNull(next());
        assertEquals("Get Bin Failed:404", dialogMessage());
    }

    @Test
    public void failedUnzipLeavesNoPartOfTheContent() throws Exception {
        File zip = File.createTempFile("content", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            // its folder can't be made where a file already stands
            out.putNextEntry(new ZipEntry("index.html/game.js"));
        }
        // The target sits beside the temp zip and takes its unique name, so runs do not collide.
        File exec = new File(zip.getParent(), "exec-" + zip.getName());
        BootView.unzip(zip, exec);
        // After the failure the whole target folder must be gone, not only the failed entry.
        assertFalse(exec.exists());
    }

    @Test
    public void exec1LoadsDirectUrl() throws Exception {
        // With exec 1 the web screen loads the remote page directly, adding app_port, the argv and
        // is_webview=1.
        Boot.boot(Boot.conf().replace("\"exec\": 0", "\"exec\": 1"));
        MainView_Web web = Robolectric.buildActivity(MainView_Web.class, next()).setup().get();
        assertEquals("http://127.0.0.1:18090/?app_port=18091&is_debug=1&dpr=1.000&game_p=0&is_webview=1",
                shadowOf(web._webView).getLastLoadedUrl());
    }

    @Test
    public void adSlotByCountryAndFlag() throws Exception {
        Boot.boot(null);
        // With the shipped config, showAd shows the interstitial whose slot id the config selects.
        Bridge.cocos_call("showAd", "");
        Boot.idle();
        assertTrue(logs("InterstitialAd").contains("show ca-app-pub-0000000000000000/2000000000"));

        // Clearing the logs from the first boot lets the empty check below see only the second
        // one.
        ShadowLog.reset();
        // With flag 0 no interstitial call is logged at all.
        Boot.boot(Boot.conf().replace("\"flag\": 1", "\"flag\": 0"));
        Bridge.cocos_call("showAd", "");
        Boot.idle();
        assertEquals("[]", logs("InterstitialAd"));
    }

    @Test
    public void reminderNotification() throws Exception {
        // Taken before boot, so it is a lower bound for the trigger time.
        long start = System.currentTimeMillis();
        Boot.boot(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.ins.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(259200 * 1000L, alarm.getIntervalMs());
        // The first trigger is one interval after the start time.
        assertTrue(alarm.getTriggerAtMs() >= start + 259200 * 1000L);

        alarms.fireAlarm(alarm);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) App.ins.getSystemService(Context.NOTIFICATION_SERVICE));
        // until keeps running the looper, because the receiver may post its work.
        assertTrue(Boot.until(() -> notifications.size() == 1, 2000));
        Notification n = notifications.getAllNotifications().get(0);
        // The title joins ids 3 and 4 with a spaced arrow, and tapping opens BootView.
        assertEquals(Language.id(3) + " \u2192 " + Language.id(4), shadowOf(n).getContentTitle().toString());
        assertEquals(BootView.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
