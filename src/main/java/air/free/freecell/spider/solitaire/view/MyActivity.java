/*
 * Records the activity as App.ins.currentActivity on both start and resume, so code that posts to
 * the current activity's UI thread reaches the most recently started or resumed subclass.
 */
package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.App;

import android.app.Activity;

public class MyActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        App.ins.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.ins.currentActivity = this;
    }
}
