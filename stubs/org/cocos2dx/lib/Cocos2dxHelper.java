// Stand-in for the cocos2d-x engine's sound helper: nothing plays here, each call is logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
	public static void stopAllEffects() {
		Log.i("Cocos2dxHelper", "stopAllEffects");
	}

	public static void stopBackgroundMusic() {
		Log.i("Cocos2dxHelper", "stopBackgroundMusic");
	}
}
