// Stand-in for the IAppPay payment service (billing): it grants nothing, it only logs the call.
package com.iapppay.sdk.main;

import android.app.Activity;
import android.util.Log;

public class IAppPay {
	public static void init(Activity activity, int orientation, String appId) {
		Log.i("IAppPay", "init " + activity + " " + orientation + " " + appId);
	}
}
