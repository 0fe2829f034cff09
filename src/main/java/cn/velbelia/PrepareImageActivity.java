/*
 * Base for screens that upload an image and wait for an id from the server. prepareImage opens a
 * cancellable progress dialog, then runs a PrepareImageRequest on the spice manager. The listener
 * moves the dialog's bar and, on success, closes the dialog and passes the returned string to the
 * subclass's onPrepareImage.
 */
package cn.velbelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import cn.velbelia.lib.PrepareImageRequest;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.lib.VelbeliaRequestListener;

import com.octo.android.robospice.request.listener.RequestProgress;

import java.util.Map;

public abstract class PrepareImageActivity extends VelbeliaBaseFragmentActivity {
	private static final String TAG = PrepareImageActivity.class.getName();
	private PrepareImageRequest mPrepareImageRequest;

	protected void prepareImage(final String picPath,
			final Map<String, String> attrs) {
		Log.d(TAG, "upload :" + picPath + " " + attrs);
		showLoadingDlg();
		mPrepareImageRequest = new PrepareImageRequest(picPath, attrs);
		getSpiceManager().execute(mPrepareImageRequest,
				new PrepareImageRequestListener(PrepareImageActivity.this));
	}

	@Override
	protected void showLoadingDlg() {
		// A new dialog is built on each call and stored in the inherited mDlgLoading, which the
		// request listener updates. prepareImage therefore calls this before executing the
		// request.
		mDlgLoading = new ProgressDialog(this);
		// Loading dialog
		mDlgLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDlgLoading.setTitle(R.string.pic_upload);
		mDlgLoading.setMax(100);

		// 显示
		mDlgLoading.show();

		// 设置对话框属性
		mDlgLoading.setCancelable(true);
		mDlgLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface arg0) {
				// Cancelling stops the request in the spice manager and on the request object
				// itself, then leaves the screen.
				getSpiceManager().cancel(mPrepareImageRequest);
				mDlgLoading.dismiss();
				if (mPrepareImageRequest != null)
					mPrepareImageRequest.cancel();
				NavigateUp();
			}
		});
		mDlgLoading.setCanceledOnTouchOutside(false);
	}

	protected abstract void onPrepareImage(final String decodedId);

	private final class PrepareImageRequestListener extends VelbeliaRequestListener {

		@Override
		public void onRequestProgressUpdate(RequestProgress progress) {
			super.onRequestProgressUpdate(progress);
			switch (progress.getStatus()) {
			case LOADING_FROM_NETWORK:
				// The bar never reaches its maximum from these updates: a reported progress of 80
				// shows 76 while loading from the network and 72 for any other status.
				mDlgLoading.setProgress((int) (progress.getProgress() * 0.95));
				break;
			default:
				mDlgLoading.setProgress((int) (progress.getProgress() * 0.9));
				break;

			}
		}

		public PrepareImageRequestListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onRequestSuccess(final String result) {
			mDlgLoading.dismiss();
			onPrepareImage(result);
		}

	}
}
