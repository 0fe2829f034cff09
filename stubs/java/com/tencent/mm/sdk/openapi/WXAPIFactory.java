// Stand-in for the WeChat SDK's API factory; WeChat is a social service not rebuilt here.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				Log.i("IWXAPI", "app " + appId + " registered, no WeChat here");
				return true;
			}
		};
	}
}
