/*
 * Cocos GL view that handles the back key itself, and it requires App.ins.currentActivity to be a
 * MainView_Cocos, or the cast throws. When wantToExit is set, the exit is left to the script call
 * NativeBridge.ins.cocos_onAppExit, which is evaluated on the GL thread where the Cocos scripts
 * run. Otherwise the app exits directly.
 */
package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.App;

import android.content.Context;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

class MySurfaceView extends Cocos2dxGLSurfaceView {

    public MySurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                final MainView_Cocos activity = (MainView_Cocos)App.ins.currentActivity;
                if(App.ins.wantToExit) {
                    activity.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("NativeBridge.ins.cocos_onAppExit()");
                        }
                    });
                } else {
                    App.ins.exit(activity);
                }
                // super.onKeyDown is skipped for the back key; every other key goes to it.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
