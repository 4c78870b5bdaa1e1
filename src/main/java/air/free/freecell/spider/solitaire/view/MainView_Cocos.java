/*
 * Cocos activity that renders through MySurfaceView and records itself as App.ins.currentActivity
 * on both start and resume, so code going through App finds this screen.
 */
package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.App;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainView_Cocos extends Cocos2dxActivity {
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new MySurfaceView(this);
    }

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
