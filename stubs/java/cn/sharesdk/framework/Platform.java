// Stand-in for a ShareSDK social platform (SinaWeibo, Wechat, ...). The social services are not
// rebuilt here: a share or a follow is logged and reported done to the listener.
package cn.sharesdk.framework;

import android.util.Log;

import java.util.HashMap;

public class Platform {
	private static final String TAG = "ShareSDK";
	private static final int ACTION_FOLLOWING_USER = 6;
	private static final int ACTION_SHARE = 9;

	private String mName;
	private Db mDb = new Db();
	private PlatformActionListener mListener = null;

	public static class ShareParams {
		public String title;
		public String text;
		public String imagePath;
		public int shareType;
	}

	/** Sign-in data; no account signs in here, so there is no user id. */
	public static class Db {
		public String getUserId() {
			return "";
		}
	}

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public Db getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void share(ShareParams sp) {
		Log.i(TAG, mName + " share type " + sp.shareType + ": " + sp.title + " / " + sp.text + " / " + sp.imagePath);
		complete(ACTION_SHARE);
	}

	public void followFriend(String account) {
		Log.i(TAG, mName + " follow " + account);
		complete(ACTION_FOLLOWING_USER);
	}

	private void complete(int action) {
		if (mListener != null)
			mListener.onComplete(this, action, new HashMap<String, Object>());
	}
}
