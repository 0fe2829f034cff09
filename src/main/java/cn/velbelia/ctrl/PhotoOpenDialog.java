/*
 * Shows a dialog offering to take a photo or to pick one, with a title chosen by the FACE or CLOTH
 * type. Each button dismisses the dialog first. It then hands off either to a listener set through
 * setOnClickListener or to the dialog's own handlers. Those handlers start the camera or the
 * gallery through the host activity with distinct request codes and log an analytics event. A
 * dialog built from a plain Context has no host activity, so it depends on a listener for both
 * actions.
 */
package cn.velbelia.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.velbelia.R;
import cn.velbelia.lib.ImageController;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;

import com.umeng.analytics.MobclickAgent;

public class PhotoOpenDialog extends Dialog {

	/**
	 * These distinct codes let the host activity's result handler tell a capture result from a
	 * gallery pick.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 101;

	private VelbeliaBaseFragmentActivity mActivity;

	/**
	 * Any other type value leaves the title as the layout sets it.
	 */
	public static final int FACE = 0;
	public static final int CLOTH = 1;

	private static final String TAG = PhotoOpenDialog.class.getName();
	private int m_nType = 0;
	private PhotoOpenDialogClickListener mListener = null;

	public PhotoOpenDialog(VelbeliaBaseFragmentActivity context, int theme, int type) {
		super(context, theme);
		this.mActivity = context;
		this.m_nType = type;
	}

	/** For hosts that take or pick the photo themselves, through setOnClickListener. */
	public PhotoOpenDialog(Context context, int theme, int type) {
		super(context, theme);
		this.m_nType = type;
	}

	public void setOnClickListener(PhotoOpenDialogClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_open_dialog);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		switch (m_nType) {
		case FACE:
			tvTitle.setText(R.string.srl);
			break;
		case CLOTH:
			tvTitle.setText(R.string.syf);
			break;
		}

		findViewById(R.id.layoutTakePhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog is closed before the next screen or the listener runs, so it is not
				// left showing behind them.
				dismiss();
				// a host that set a listener takes or picks the photo itself
				if (mListener != null)
					mListener.takePhoto();
				else
					takePhoto();
			}
		});

		findViewById(R.id.layoutPickPhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.pickPhoto();
				else
					pickPhoto();
			}
		});

		findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void pickPhoto() {

		Intent intent = new Intent(Intent.ACTION_PICK);
		// The target file path comes from ImageController; the same call builds the capture URI in
		// takePhoto.
		Uri selectedImage = Uri.parse("file://" + ImageController.getOutputMediaFilePath());
		intent.setData(selectedImage);
		Log.d(TAG, "pickPhoto: " + selectedImage);
		
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
		MobclickAgent.onEvent(mActivity, "Photo", "pick");

	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// shoot the pic
		Uri uri = Uri.parse("file://" + ImageController.getOutputMediaFilePath());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		Log.d(TAG, "takePhoto: " + uri);
		mActivity.setCaptureUri(uri);
		mActivity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		MobclickAgent.onEvent(mActivity, "Photo", "take");

	}
}
