// Stand-in for ShareSDK's WeChat Moments platform: only its share parameters are used.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments {
	public static class ShareParams extends Platform.ShareParams {
	}
}
