// Stand-in for the Cocos2d-x engine's helper: the folder the engine loads its assets from.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static String sAssetUri = "";
}
