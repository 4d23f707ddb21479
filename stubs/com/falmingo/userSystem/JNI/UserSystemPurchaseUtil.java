// Stand-in for the user and purchase system (a sign-in and billing service): it grants nothing,
// it only logs the call.
package com.falmingo.userSystem.JNI;

import android.app.Activity;
import android.util.Log;

public class UserSystemPurchaseUtil {
	public static void init(Activity activity) {
		Log.i("UserSystemPurchaseUtil", "init " + activity);
	}
}
