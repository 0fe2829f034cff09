// Stand-in for the WeChat SDK's API factory; WeChat is a social service not rebuilt here.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	public static WXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPI();
	}

	public static class WXAPI {
		public void registerApp(String appId) {
			Log.i("WXAPI", "app " + appId + " registered, no WeChat here");
		}
	}
}
