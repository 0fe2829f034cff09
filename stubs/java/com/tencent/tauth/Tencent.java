// Stand-in for the Tencent QQ SDK, a social sharing service that is not rebuilt here. A share to
// QQ is logged and reported done to its listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class Tencent {
	private static final String TAG = "Tencent";
	private String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Log.i(TAG, "app " + mAppId + " shares to QQ: " + params);
		listener.onComplete(new JSONObject());
	}

	/** No QQ screen is opened here, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "activity result " + requestCode + " " + resultCode);
	}
}
