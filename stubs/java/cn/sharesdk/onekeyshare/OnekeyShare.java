// Stand-in for ShareSDK's one-key share. Only silent shares to one set platform are made: show()
// shares the set content through that platform and reports to the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	private Platform.ShareParams mParams = new Platform.ShareParams();
	private String mPlatform;
	private PlatformActionListener mCallback = null;

	/** The result is told through the callback only, so no notification of its own is shown. */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		mParams.title = title;
	}

	/** Links, site and comment only show on a platform's own page, so they are not kept. */
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		mParams.text = text;
	}

	public void setImagePath(String imagePath) {
		mParams.imagePath = imagePath;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setComment(String comment) {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		mCallback = callback;
	}

	public void show(Context context) {
		Platform platform = ShareSDK.getPlatform(context, mPlatform);
		platform.setPlatformActionListener(mCallback);
		platform.share(mParams);
	}
}
