// Stand-in for the Umeng analytics and online settings service, which is not rebuilt here.
// Page visits, events and errors go to the log; no online settings are fetched.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean sCatching = false;

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}

	/**
	 * Logs uncaught exceptions before the handler that was there before gets them.
	 */
	public static synchronized void onError(Context context) {
		if (sCatching)
			return;
		sCatching = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(TAG, "crash in " + thread.getName(), ex);
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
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
