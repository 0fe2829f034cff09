// Stand-in for the Umeng update service, which is not rebuilt here. There is no update server,
// so every check reports status 1 (no update).
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static UmengUpdateListener sListener = null;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * The answer comes later on the main thread, as from a network check, so a listener set
	 * right after update() still gets it.
	 */
	public static void update(Context context) {
		if (com.umeng.common.Log.LOG)
			Log.i(TAG, "update check for " + context.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (com.umeng.common.Log.LOG)
					Log.i(TAG, "no update service here: no update");
				if (sListener != null)
					sListener.onUpdateReturned(1, null);
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		Log.i(TAG, "no update to show");
	}
}
