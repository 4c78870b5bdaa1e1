/*
 * Keeps the process-wide application instance that G, Envir, Timer and AdGAD use as their Context,
 * the activity last brought to the front, and a two-press back exit whose armed state lives in
 * wantToExit.
 */
package air.free.freecell.spider.solitaire;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import my.Language;

public class App extends Application {
    public static App ins;
    public Activity currentActivity;
    public boolean wantToExit = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any activity is created, so activities reaching App.ins find it
        // non-null.
        ins = this;
    }

    // 第一次按返回键提示，2秒内再按则退出
    public void exit(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wantToExit) {
                    activity.finish();
                    return;
                }
                Toast.makeText(activity, Language.id(2), Toast.LENGTH_SHORT).show();
                wantToExit = true;
                // The flag is cleared 2000 ms later on the main looper, so only a second call
                // inside that window finishes the activity; a later call shows the toast again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wantToExit = false;
                    }
                }, 2000);
            }
        });
    }
}
