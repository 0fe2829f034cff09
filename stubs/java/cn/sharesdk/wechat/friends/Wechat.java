// Stand-in for ShareSDK's WeChat friends platform: only its share parameters are used.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {
	public static class ShareParams extends Platform.ShareParams {
	}
}
