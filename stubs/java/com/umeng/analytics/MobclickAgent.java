// Stand-in for the Umeng analytics and online settings service, which is not rebuilt here.
// Page visits, events and errors go to the log; the online settings are the ones the app's
// operator set, read from the file that -Donline.settings names (stubs/online-settings.properties).
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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
		Log.i(TAG, "online settings from " + System.getProperty("online.settings"));
	}

	/**
	 * The operator's value for key; "" when the key or the settings file is absent.
	 */
	public static String getConfigParams(Context context, String key) {
		Properties settings = new Properties();
		String file = System.getProperty("online.settings");
		if (file != null) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				settings.load(in);
			} catch (Exception e) {
				Log.e(TAG, "online settings: " + e.getMessage());
			}
		}
		return settings.getProperty(key, "");
	}
}
