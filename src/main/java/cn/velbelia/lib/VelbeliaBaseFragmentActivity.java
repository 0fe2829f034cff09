/*
 * Activity base for the app's screens, built on ActionBarSherlock. It resolves one argument bundle
 * from saved state or the launching intent, applies a gender-based theme, and ties a RoboSpice
 * SpiceManager to the onStart-to-onDestroy span. Up navigation uses the manifest-declared parent
 * when there is one, and otherwise pops a parent stack that the application object keeps and
 * MarkParent pushes onto. Photo picking goes through PhotoOpenDialog. onActivityResult turns the
 * picked or captured image into a file path, rotates it, and starts a face or clothes search
 * according to the type that choosePhotoActivity stored. An "ExitApp" broadcast finishes the
 * activity.
 */
package cn.velbelia.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.widget.Toast;

import cn.velbelia.MainTabActivity;
import cn.velbelia.PreSearchClothesActivity;
import cn.velbelia.R;
import cn.velbelia.SearchFaceActivity;
import cn.velbelia.VelbeliaApplication;
import cn.velbelia.ctrl.PhotoOpenDialog;
import cn.velbelia.service.VelbeliaSpiceService;
import cn.velbelia.util.ImageUtil;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.octo.android.robospice.SpiceManager;
import com.umeng.analytics.MobclickAgent;

public class VelbeliaBaseFragmentActivity extends SherlockFragmentActivity
{

	/**
	 * Key under which the whole argument bundle is nested in intents and in saved state, so it
	 * travels as one unit.
	 */
	public static final String ALL_DATA = "all_extras_data";

	private static final String TAG = VelbeliaBaseFragmentActivity.class
			.getName();

	protected VelbeliaBaseFragmentActivity mThis = null;
	protected ProgressDialog mDlgLoading = null;
	protected Bundle mAllData;

	/**
	 * Started in onStart and asked to stop in onDestroy; getSpiceManager exposes it to callers.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(
			VelbeliaSpiceService.class);

	/**
	 * Written by choosePhotoActivity and read in onActivityResult to pick the search screen; it
	 * stays 0 until set.
	 */
	private int mSearchType = 0;
	/**
	 * Set through setCaptureUri; its path is used as the image when a camera result arrives.
	 */
	protected Uri mCaptureUri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Saved state takes priority over the intent. A bundle written by onSaveInstanceState
		// holds the data under ALL_DATA; otherwise the saved bundle itself is used.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.getBundle(ALL_DATA) != null)
			{
				mAllData = savedInstanceState.getBundle(ALL_DATA);
			}
			else
			{
				mAllData = savedInstanceState;
			}

		}
		else
		{
			// From the intent, a nested ALL_DATA bundle is preferred, then all extras, then an
			// empty bundle, so this branch never leaves mAllData null.
			if (getIntent().getBundleExtra(ALL_DATA) != null)
			{
				mAllData = getIntent().getBundleExtra(ALL_DATA);

			}
			else if (getIntent().getExtras() != null)
			{
				mAllData = getIntent().getExtras();
			}
			else
			{
				mAllData = new Bundle();
			}

		}
		setAllData(mAllData);

		// The resolved bundle is passed to the superclass in place of the raw saved state; with no
		// saved state, that is the intent data or an empty bundle.
		super.onCreate(mAllData);
		// Only gender 1001 gets VelbeliaTheme; every other value, including an unset one, gets
		// VelbeliaThemeMale.
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Female)
		{
			setTheme(R.style.VelbeliaTheme);
		}
		else
		{
			setTheme(R.style.VelbeliaThemeMale);
		}
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			// This overrides the earlier setDisplayShowTitleEnabled(false), so the title ends up
			// shown.
			actionBar.setDisplayShowTitleEnabled(true);
		}
		MobclickAgent.onError(this);
		mThis = this;

	}

	public Bundle getAllData()
	{
		// mAllData can be null after onRestoreInstanceState found no ALL_DATA entry; an empty
		// bundle is substituted so callers always get one.
		if (mAllData == null)
		{
			mAllData = new Bundle();
		}
		return mAllData;
	}

	public void setAllData(Bundle args)
	{
		mAllData = args;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home/up item triggers NavigateUp. The method returns false for every item, including
		// home.
		if (item.getItemId() == android.R.id.home)
		{
			NavigateUp();
		}
		return false;
	}

	/*
	 * 提示错误并关闭本activity
	 */
	public void reportError(final Throwable ex, String errMsg)
	{
		// A null message becomes the generic error string. The toast is shown, then finish()
		// closes the activity with the back transition.
		if (errMsg == null)
		{
			errMsg = getString(R.string.error_unknow);
		}

		ex.printStackTrace();

		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		finish();

	}

	public void reportError(final Throwable ex)
	{
		reportError(ex, getString(R.string.error_unknow));
	}

	public void NavigateUp()
	{

		// A null result means no parent is declared for this activity, so the target comes from
		// the application's parent stack.
		if (NavUtils.getParentActivityIntent(this) == null)
		{

			VelbeliaApplication app = (VelbeliaApplication) getApplication();
			// Popping removes the entry, so a second NavigateUp looks at the next entry down, or
			// falls back to MainTabActivity when the stack is empty.
			VelbeliaApplication.ClassWithData parent = app.popParentActivity();
			if (parent != null)
			{
				Log.d(TAG, "navigate up: " + parent.getClazz().getName());
				Intent upIntent = new Intent(this, parent.getClazz());
				// The parent's saved bundle is nested under ALL_DATA, which the parent's onCreate
				// looks for first.
				upIntent.putExtra(ALL_DATA, parent.getExtras());
				NavUtils.navigateUpTo(this, upIntent);
			}
			else
			{
				Log.d(TAG, "navigate up: " + MainTabActivity.class.getName());
				NavUtils.navigateUpTo(this,
						new Intent(this, MainTabActivity.class));
			}
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		else
		{
			NavUtils.navigateUpFromSameTask(this);
		}

		// Runs after both branches, including after the fade pair set above.
		backPendingTransition();
	}

	private void backPendingTransition()
	{
		// A slide-in-from-left and slide-out-right pair, used by finish and by NavigateUp for
		// every backward move.
		int enterAnim = android.R.anim.slide_in_left;
		int exitAnim = android.R.anim.slide_out_right;
		overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Called after super.finish so that the pair applies to this closing activity.
		backPendingTransition();
	}

	/*
	 * 标记本activity为返回时的父activity，之前记录的不同父activity保留在其下
	 */
	public void MarkParent()
	{
		VelbeliaApplication app = (VelbeliaApplication) getApplication();

		Log.d(TAG, "navigate mark parent: " + this.getClass().getName());
		VelbeliaApplication.ClassWithData parent = app.popParentActivity();
		if (parent == null)
		{
			app.pushParentActivity(getClass(), mAllData);
		}
		else if (parent.getClazz().equals(getClass()))
		{
			app.pushParentActivity(getClass(), mAllData);
		}
		else
		{
			app.pushParentActivity(parent.getClazz(), parent.getExtras());
			app.pushParentActivity(getClass(), mAllData);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);

		IntentFilter filter = new IntentFilter();
		// Any activity on this base can be closed by one "ExitApp" broadcast.
		filter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onDestroy()
	{
		if (mSpiceManager.isStarted())
		{
			mSpiceManager.shouldStop();
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example if onResume never ran; that exception is swallowed here.
		try
		{
			unregisterReceiver(broadcastReceiver);
		}
		catch (Exception e)
		{

		}
		super.onDestroy();
	}

	/**
	 * Reads the MediaStore DATA column for the URI. When the resolver returns no cursor, the URI's
	 * own path is used. Any exception returns whatever ret held at that point, which is null if it
	 * was thrown before the column was read.
	 */
	protected String getRealPathFromURI(Uri contentUri)
	{
		String ret = null;
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(contentUri, proj, null,
					null, null);
			if (cursor != null)
			{
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				ret = cursor.getString(column_index);
				cursor.close();
			}
			else
			{
				ret = contentUri.getPath();
			}
		}
		catch (Exception e)
		{
			return ret;
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("velbelia", "onActivityResult requestCode: " + requestCode);
		// Only RESULT_OK is acted on; cancelled and other results do nothing.
		switch (resultCode)
		{
			case Activity.RESULT_OK:

				String imgPath = null;
				// 101: 从相册选择, 100: 拍照
				if (requestCode == PhotoOpenDialog.SELECT_IMAGE_ACTIVITY_REQUEST_CODE)
				{
					// A gallery pick carries the content URI in the result intent.
					Uri uri = data.getData();
					imgPath = getRealPathFromURI(uri);
				}
				else if (requestCode == PhotoOpenDialog.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
				{
					if (mCaptureUri != null)
					{
						// A camera capture takes the image from the URI stored by setCaptureUri,
						// not from the result intent.
						imgPath = mCaptureUri.getPath();
					}
				}
				if (imgPath != null)
				{
					// The search screen receives the path returned by ImageUtil.getRotateImage,
					// not the original path.
					imgPath = ImageUtil.getRotateImage(imgPath);
					Intent intent = null;
					// Values other than FACE or CLOTH start no screen.
					switch (mSearchType)
					{
						case PhotoOpenDialog.FACE:

							intent = new Intent(this, SearchFaceActivity.class);
							intent.putExtra("image_uri", imgPath);
							intent.putExtra("type", 0);
							startActivity(intent);
							break;
						case PhotoOpenDialog.CLOTH:
							intent = new Intent(this,
									PreSearchClothesActivity.class);
							intent.putExtra("image_uri", imgPath);
							intent.putExtra("type", 1);
							// FLAG_ACTIVITY_NO_HISTORY keeps PreSearchClothesActivity off the back
							// stack once the user leaves it.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
							break;

					}

				}

		}
	}

	public void choosePhotoActivity(int type)
	{
		// When hosted in a parent activity, the dialog and result go through the parent, so the
		// parent's mSearchType and onActivityResult are used. The parent must be a
		// VelbeliaBaseFragmentActivity or the cast throws.
		VelbeliaBaseFragmentActivity parent = (VelbeliaBaseFragmentActivity) getParent();
		if (parent != null)
		{
			parent.choosePhotoActivity(type);
		}
		else
		{
			// Stored before the dialog opens, so onActivityResult knows which search to start.
			mSearchType = type;
			PhotoOpenDialog dlg = new PhotoOpenDialog(this, R.style.PhotoOpenDialog,
					type);
			dlg.show();
		}

	}

	protected void showLoadingDlg()
	{
		// Each call creates a new dialog and overwrites the field, so closeLoadingDlg reaches only
		// the most recent one.
		mDlgLoading = ProgressDialog.show(this, "",
				getResources().getString(R.string.waiting));
		mDlgLoading.setCanceledOnTouchOutside(false);
	}

	protected void closeLoadingDlg()
	{
		// The check covers closing before any show. The field is not cleared afterwards, so a
		// repeat call dismisses the same dialog again.
		if (mDlgLoading != null)
		{
			mDlgLoading.dismiss();
		}
	}

	@Override
	protected void onStop()
	{

		super.onStop();
	}

	@Override
	protected void onStart()
	{
		if (!mSpiceManager.isStarted())
		{
			// The manager is started before super.onStart, and the check avoids starting it twice.
			mSpiceManager.start(this);

		}
		super.onStart();

	}

	public SpiceManager getSpiceManager()
	{
		return mSpiceManager;
	}

	public VelbeliaApplication getApp()
	{
		return (VelbeliaApplication) getApplication();
	}

	@Override
	public void onSaveInstanceState(Bundle ps)
	{
		super.onSaveInstanceState(ps);
		// The data is nested under ALL_DATA, which onCreate and onRestoreInstanceState read back.
		ps.putBundle(ALL_DATA, mAllData);
	}

	@Override
	public void onRestoreInstanceState(Bundle ss)
	{
		super.onRestoreInstanceState(ss);
		// When ALL_DATA is absent, this sets null; getAllData later substitutes an empty bundle.
		mAllData = ss.getBundle(ALL_DATA);
	}

	public void setCaptureUri(Uri uri)
	{
		mCaptureUri = uri;
	}

}
