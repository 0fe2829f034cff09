// Stand-in for the Umeng analytics and online settings service, which is not rebuilt here.
// Page visits, events and errors go to the log; no online settings are fetched.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}

	/** Crash reports are sent nowhere here: a crash shows in the log as it is. */
	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + ": " + label);
	}

	public static void reportError(Context context, String error) {
		Log.e(TAG, "error: " + error);
	}

	public static void reportError(Context context, Throwable e) {
		Log.e(TAG, "error", e);
	}

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "no online settings service here");
	}

	/**
	 * No online settings are fetched, so every key reads as "".
	 */
	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
