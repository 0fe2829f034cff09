package cn.velbelia.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.velbelia.R;
import cn.velbelia.SearchFaceActivity;
import cn.velbelia.SearchPictureActivity;
import cn.velbelia.ctrl.PhotoOpenDialog;
import cn.velbelia.ctrl.PhotoOpenDialogClickListener;
import cn.velbelia.object.Product;
import cn.velbelia.service.VelbeliaSpiceService;
import cn.velbelia.util.ImageUtil;
import cn.velbelia.util.VelbeliaConfig;
import cn.velbelia.util.JsonUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.SpiceManager;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

/**
 * Basic Activity class. All Activity will be a subclass of this class.
 * Maintain the whole state, provide some common methods.
 *
 */

public class VelbeliaBaseActivity extends SherlockActivity implements PhotoOpenDialogClickListener {
	protected DisplayImageOptions options;    // image show parameters

	public static Uri m_uriPhoto = null; // the temporary photo
	public Context m_ctx = null;         // context
	protected ProgressDialog m_dlgLoading = null; // loading dialog
	protected short m_PhotoSearchType = PhotoOpenDialog.CLOTH; // default make this class a picture search class
	protected int loadMoreCnt = 0;       // count for load more product

    // capture image request code.
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 101;
    // network SpiceManager
    private SpiceManager m_spiceManager = new SpiceManager(VelbeliaSpiceService.class);

	/**
	 * Finishes this activity whenever the receiver fires. It is registered only for the "ExitApp"
	 * action, so broadcasting that action closes every open activity built on this class.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){ 

        @Override 
        public void onReceive(Context arg0, Intent arg1) { 
              finish(); 
        } 
  }; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// change the actionbar theme depends on sex
		final   BitmapDrawable  pink_bg  =  ( BitmapDrawable )getResources().getDrawable(R.drawable.bg_pink_actionbar);
		final   BitmapDrawable  blue_bg  =  ( BitmapDrawable )getResources().getDrawable(R.drawable.bg_blue_actionbar);
		// Female selects the default theme, and any other value selects the male theme.
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Female)
			setTheme(R.style.VelbeliaTheme);
		else
			setTheme(R.style.VelbeliaThemeMale);

		// add action back button
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);  
		actionBar.setDisplayShowTitleEnabled(false); 
		actionBar.setDisplayHomeAsUpEnabled(true); 
		actionBar.setDisplayUseLogoEnabled(false); 
		// This overrides the earlier setting, so the title stays shown.
		actionBar.setDisplayShowTitleEnabled( true); 

		MobclickAgent.onError(this);
		m_ctx = this;

		// image options
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)          // Show stub while loading
		.showImageForEmptyUri(R.drawable.ic_empty)  // If empty image
		.showImageOnFail(R.drawable.ic_error)       // If fail.
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)        // half size of default
		.build();
	}

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
    	// The action bar home icon acts as back. The method returns false in every case, including
    	// home.
    	if(item.getItemId() == android.R.id.home )  
    		onBackPressed(); 
		return false;  
    } 

    @Override
    protected void onResume() {

        super.onResume();
        // umeng tracking
        MobclickAgent.onResume(this);

        // add broadcast receiver to fit back command
        IntentFilter filter = new IntentFilter();  
        // This must match the action string used by whoever broadcasts the exit.
        filter.addAction("ExitApp");  
        registerReceiver(broadcastReceiver,  filter  ); 
    }

    @Override
    public void onPause() {

    	super.onPause();
        // umeng tracking
        MobclickAgent.onPause(this);
        // Every pending network request is cancelled whenever the activity leaves the foreground.
        // A screen that resumes must issue its requests again.
        getSpiceManager().cancelAllRequests();
    }

    /** Get the photo event */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        Log.d("velbelia", "Result");
        // the result is ok.
        if (resultCode == RESULT_OK) {
        	// for select from gallery
        	if(requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE)
        	{
                // Gallery results are resolved through the content resolver: the file path is the
                // DATA column of the first row. With no cursor or no row, the returned uri is used
                // as is.
                Uri selectedImage = data.getData();
                Cursor cursor =getContentResolver().query(selectedImage, new String[] { MediaStore.Images.Media.DATA }, null, null,null);
                if (cursor != null) {
	                String imgPath = cursor.moveToFirst() ? cursor.getString(0) : selectedImage.toString();
	                cursor.close();
	                m_uriPhoto=Uri.parse(imgPath);
                }
                else
                	m_uriPhoto = selectedImage;
        	}
        	// Any request code that returns RESULT_OK reaches here, using whatever m_uriPhoto
        	// holds at that moment.
        	if (m_uriPhoto != null) {
        		// compress the Image
        		Uri uriToSend = null;
        		String sToSendPath = ImageController.getOutputMediaFileUri("cache").getPath();
        		uriToSend = Uri.parse(sToSendPath);
        		sToSendPath = uriToSend.getPath();
        		// The degree comes from the original file's EXIF data. A nonzero value rotates the
        		// bitmap before it is saved.
        		int nDegree = ImageUtil.getDegreeFromExif(m_uriPhoto.getPath());
        		try
		        {
        			// UPLOAD_PIC_MAX_WH is the edge limit passed to the decoder.
        			Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(m_uriPhoto.getPath(), ImageController.UPLOAD_PIC_MAX_WH);
        			if (nDegree != 0) {
        				Bitmap oBitmap = ImageUtil.rotateImage(bitmap, nDegree);
        				ImageUtil.saveToJPEG(oBitmap, sToSendPath);
        			}
        			else
	        			ImageUtil.saveToJPEG(bitmap, sToSendPath);
		        } 
		        catch (IOException e1)
		        {
		                e1.printStackTrace();
		                // On a read or write failure, the original, unprocessed photo is sent
		                // instead.
		                uriToSend = m_uriPhoto;
		        }
        		
        		// 0 opens face search and 1 opens picture search. Any other type launches nothing,
        		// and the photo is dropped.
        		switch (m_PhotoSearchType) {
        		case PhotoOpenDialog.FACE: {
	        		Intent intent = new Intent(this, SearchFaceActivity.class);
		            intent.putExtra("image_uri", uriToSend.getPath()); 
		            startActivity(intent);
        			
        			break;
        		}
        		case PhotoOpenDialog.CLOTH: {
	        		Intent intent = new Intent(this, SearchPictureActivity.class);
		            intent.putExtra("image_uri", uriToSend); 
		            startActivity(intent);
        			break;
        		}
        		default:
        			break;
        		}
            }
        }
    }

    // pick photo
    @Override
	public void pickPhoto() {
		Intent i = new Intent(Intent.ACTION_PICK);
		// set the temporary photo file name.
        i.setData(Uri.parse("file://" + ImageController.getOutputMediaFileUri().getPath()));
		i.setType("image/*");
		startActivityForResult(i, SELECT_IMAGE_ACTIVITY_REQUEST_CODE); 
	}

    // take photo
    @Override
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera result is read from this static field, not from the returned intent. The
        // field is shared by all instances, so the last pick or capture wins.
        m_uriPhoto = ImageController.getOutputMediaFileUri(); 

        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhoto);
        Log.d("velbelia", "photo" + m_uriPhoto.toString());
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

    // show the photo choose dialog
    protected void choosePhotoActivity() {
        // The dialog calls back pickPhoto or takePhoto on this activity and receives the current
        // search type.
        PhotoOpenDialog dlg = new PhotoOpenDialog(this, R.style.PhotoOpenDialog, m_PhotoSearchType);
        dlg.setOnClickListener(this);
        dlg.show();
    }

    protected void showLoadingDlg() {
    	m_dlgLoading = new ProgressDialog(this);
    	m_dlgLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	m_dlgLoading.setTitle(R.string.pic_upload);
    	m_dlgLoading = ProgressDialog.show(this, "", getResources().getString(R.string.waiting));
    	m_dlgLoading.setMax(100);
    	m_dlgLoading.setProgress(0);
    	m_dlgLoading.setSecondaryProgress(50);
    }
    protected void closeLoadingDlg() {
    	// Does nothing if no dialog was created or it is already hidden.
    	if (m_dlgLoading != null && m_dlgLoading.isShowing()) {
    		m_dlgLoading.dismiss();
    	}
    }
	@Override
    protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getSpiceManager().shouldStop();
		this.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// onStart runs again after every onStop, so the manager is started only once. It is
		// stopped again in onDestroy.
		if(!getSpiceManager().isStarted()){
			// start the spiceManager if it is not running yet.
			getSpiceManager().start(this);
		}
		super.onStart();
	}

    protected SpiceManager getSpiceManager(){
		return m_spiceManager;
	}
	public void hideKeyboard() {   
		// hide the keyboard.
	    InputMethodManager inputMethodManager = (InputMethodManager)  
	        getSystemService(Activity.INPUT_METHOD_SERVICE);  
	    // With no focused view there is no window token, so nothing is hidden.
	    View focus = this.getCurrentFocus();
	    if(focus != null)
	    inputMethodManager.hideSoftInputFromWindow(  
	    		focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	}

    /**
     * Appends the parsed products to the given list in place and returns that same list. If
     * parsing throws, the list comes back unchanged.
     */
    protected List<Product> addProductList(String json , List<Product> destList) {
    	List<Product> tmpproductList;
    	try {
    		tmpproductList = (new JsonUtil(json)).readJsonContent();
			for (int i = 0; i < tmpproductList.size(); i++ ) {
				destList.add(tmpproductList.get(i));
			}
			return destList;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return destList;
    }
}
