// Stand-in for the ReYun tracking service: nothing is sent, each call is logged.
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

public class ReYunTrack {
	public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
		Log.i("ReYunTrack", "initWithKeyAndChannelId " + context + " " + appKey + " " + channelId);
	}

	public static void setRegisterWithAccountID(String accountId) {
		Log.i("ReYunTrack", "setRegisterWithAccountID " + accountId);
	}

	public static void setLoginSuccessBusiness(String accountId) {
		Log.i("ReYunTrack", "setLoginSuccessBusiness " + accountId);
	}

	public static void exitSdk() {
		Log.i("ReYunTrack", "exitSdk");
	}
}
