// Stand-in for ShareSDK, a social sign-in and sharing service that is not rebuilt here. It hands
// out the platforms by name; see Platform.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
	private static final String TAG = "ShareSDK";

	public static void initSDK(Context context) {
		Log.i(TAG, "init");
	}

	public static void stopSDK(Context context) {
		Log.i(TAG, "stop");
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}

	public static void logDemoEvent(int event, Platform platform) {
		Log.i(TAG, "event " + event + " on " + platform.getName());
	}
}
