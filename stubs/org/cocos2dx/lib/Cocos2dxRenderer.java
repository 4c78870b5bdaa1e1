// Stand-in for the Cocos2d-x engine's renderer: it only holds the snapshot callback,
// which the engine calls with the next frame.
package org.cocos2dx.lib;

import android.graphics.Bitmap;

public class Cocos2dxRenderer {
    public static SnapshotCallback snapshot;

    public interface SnapshotCallback {
        void onComplete(Bitmap bmp);
    }
}
