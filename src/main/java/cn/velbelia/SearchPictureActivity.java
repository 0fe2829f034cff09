/*
 * Lets the user search with a chosen photo plus an optional keyword. onCreate shows a preview of
 * the image from the "image_uri" extra and starts a PrepareImageRequest at once; its success
 * yields the id that the search sends. The search starts on whichever event comes second: the user
 * pressing search (startButtonSearch sets m_bShouldSearch) or the prepare request finishing (which
 * sets m_bImagePrepared). A SimpleTextRequest then fetches the JSON result. Its success passes
 * everything to ShowResultActivity and closes the progress dialog.
 */
package cn.velbelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velbelia.ctrl.DefaultCategoryItemAdapter;
import cn.velbelia.lib.PrepareImageRequest;
import cn.velbelia.lib.VelbeliaBaseActivity;
import cn.velbelia.lib.VelbeliaRequestListener;
import cn.velbelia.util.ImageUtil;
import cn.velbelia.util.MiscUtil;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.octo.android.robospice.request.simple.SimpleTextRequest;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 用户选择图片和在框内输入识别选择的图片关键字后的启动搜索Activity
 * 等待识别过程，如果图片过大则裁剪
 */

public class SearchPictureActivity extends VelbeliaBaseActivity {

	public static int THEME = R.style.Theme_Sherlock_Light;

	private PrepareImageRequest m_PrepareImageRequest;
	private SimpleTextRequest m_SearchRequest;

	/**
	 * Static, so the value is shared at class level; onCreate overwrites it from the starting
	 * intent.
	 */
	public static Uri m_uriPhoto = null;
	private ImageView imageView;
	DisplayImageOptions options;
	private Bitmap photo;
	final int EVENT_FINISH = 100;

	private String picPath = null;

	private EditText m_SearchView = null;

	/**
	 * Id returned by the prepare request. It is null until that request succeeds, and it is sent
	 * as the id parameter of the search URL.
	 */
	private String m_sDecodedId = null;
	private String jsonContent = null;
	private String jsonurl = null;
	private String displayMode = "list";
	private String keyword = "";

	/**
	 * The two flags gate the search: it runs only once both are true, whether the button press or
	 * the prepare result comes first.
	 */
	private boolean m_bShouldSearch = false;
	private boolean m_bImagePrepared = false;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				System.out.println("decodedId" + m_sDecodedId);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		VelbeliaApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_picture_layout);

		// 得到当前路径下的图片信息和显示标签信息
		Intent intent = this.getIntent();

		if (intent != null) {
			// getExtras() is used without a check, so the starting intent must carry extras that
			// hold an "image_uri" Uri.
			m_uriPhoto = (Uri) intent.getExtras().get("image_uri");

		}
		picPath = m_uriPhoto.getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Bitmap bitmap = null;
		try {
			// The preview is limited to a 400 pixel edge. If the file is missing, bitmap stays
			// null and the view shows no image.
			bitmap = ImageUtil.getBitmapFromFileEdgeLimited(
					m_uriPhoto.getPath(), 400);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("int SearchActivity" + picPath);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bitmap);

		// The prepare request starts here, before any search is asked for, so it can run while the
		// user is still typing the keyword.
		m_PrepareImageRequest = new PrepareImageRequest(picPath, null);
		m_PrepareImageRequest
				.setRequestProgressListener(new MyRequestProgressListener());
		getSpiceManager().execute(m_PrepareImageRequest,
				new PrepareImageRequestListener(this));

		// 修改ActionBar样式
		View searchContainer = LayoutInflater.from(this).inflate(
				R.layout.searchbox, null);

		getSupportActionBar().setCustomView(searchContainer);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		m_SearchView = (EditText) searchContainer
				.findViewById(R.id.editInActionBar);
		m_SearchView.setHint(R.string.search_hint_with_image);
		m_SearchView.setText(keyword);
		ImageButton btnSearch = (ImageButton) searchContainer
				.findViewById(R.id.btnTxtSearchInActionBar);

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startButtonSearch();
			}
		});

		m_SearchView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean bHandled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// If button search is clicked, hide keyboard then
							// search.
							startButtonSearch();
							bHandled = true;
						}
						return bHandled;

					}
				});

		// *************下面的是GridView显示部分****************
		GridView gv = (GridView) findViewById(R.id.gridView1);
		final DefaultCategoryItemAdapter adapter = new DefaultCategoryItemAdapter(
				this);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last grid cell focuses the search box and toggles the keyboard for typing.
				// Any other cell puts its category text in the box as the keyword and searches at
				// once.
				if (position == adapter.getCount() - 1) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
					m_SearchView.requestFocus();
				} else {
					String category = adapter.getM_sCategorys()[position];
					m_SearchView.setText(category);
					startButtonSearch();
				}
			}
		});
	}

	/**
	 * when touch search button
	 */
	@Override
	protected void showLoadingDlg() {
		// A fresh horizontal dialog from 0 to 100 is made on each call. The prepare progress fills
		// it up to 99, and only the search result sets it to 100.
		m_dlgLoading = new ProgressDialog(this);
		m_dlgLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_dlgLoading.setTitle(R.string.pic_upload);
		m_dlgLoading.setMax(100);
		m_dlgLoading.show();
		m_dlgLoading.setProgress(0);
		m_dlgLoading.setCancelable(true);
		m_dlgLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the search request and clears m_bShouldSearch, so a prepare
				// result that arrives later won't start a search.
				getSpiceManager().cancel(m_SearchRequest);
				closeLoadingDlg();
				m_bShouldSearch = false;
			}
		});
	}

	/**
	 * When click home button of action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			back2MainAct();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void startButtonSearch() {
		MiscUtil.hideKeyboard(this);
		// The keyword is read at press time, so later edits to the box don't change this search.
		keyword = m_SearchView.getText().toString();
		m_bShouldSearch = true;
		// A cancelled prepare request is executed again, because the search cannot run without its
		// id.
		if (m_PrepareImageRequest.isCancelled()) {
			getSpiceManager().execute(m_PrepareImageRequest,
					new PrepareImageRequestListener(this));
		}
		// If the id has not arrived yet, PrepareImageRequestListener.onRequestSuccess starts the
		// search when it comes.
		if (m_bImagePrepared && m_bShouldSearch)
			startSearch();
		showLoadingDlg();
	}

	private void startSearch() {
		try {
			// The keyword is URL-encoded as UTF-8, so "red shoes" becomes "red+shoes".
			// m_sDecodedId is appended as it stands.
			jsonurl = VelbeliaConfig.getHttpHostName() + "/s?" + "id="
					+ m_sDecodedId + "&feature=auto" + "&detail=1&"
					+ "type=json&detail=1&keyword="
					+ URLEncoder.encode(keyword, "utf-8") + "&mobile=android";
			System.out.println("InSearchPictureAct:jsonUrl=" + jsonurl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The request is kept in a field so the dialog's cancel listener can cancel this same
		// request.
		m_SearchRequest = new SimpleTextRequest(jsonurl);
		getSpiceManager().execute(m_SearchRequest,
				new SearchRequestListener(this));
	}

	private void back2MainAct() {
		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		destroyImage();
		super.onDestroy();
	}

	private void destroyImage() {
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
	}

	/*
	 * BUild intent and send param to Next Activity
	 */

	private void buildDisplayIntent() {
		Log.d("where:", "buildDisplayIntent");

		// Clearing the flag here keeps a later prepare success from firing the search again.
		m_bShouldSearch = false;
		if (displayMode == "list") {
			Log.d("Mode", "list");
			// ShowResultActivity receives the URL, the raw JSON, the keyword, the image path, the
			// id and the feature mode under these extra keys.
			Intent intent = new Intent(this, ShowResultActivity.class);
			intent.putExtra("jsonurl", jsonurl);
			intent.putExtra("json", jsonContent);
			intent.putExtra("keyword", keyword);
			intent.putExtra("picpath", picPath);

			System.out.println("intent.putExtra(picpath, picPath);" + picPath);
			intent.putExtra("decodedId", m_sDecodedId);

			intent.putExtra("feature", "auto");
			System.out.println("in SPAA buildDisplayIntent:jsonContent="
					+ jsonContent);
			startActivity(intent);
		}
	}
	
	public void clearInput() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService( 
		        INPUT_METHOD_SERVICE); 
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		                        0); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens MainActivity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back2MainAct();
		}
		return super.onKeyDown(keyCode, event);

	}

	// *******************内部类********************************
	private final class MyRequestProgressListener implements
			RequestProgressListener {

		@Override
		public void onRequestProgressUpdate(RequestProgress progress) {
			float pro = progress.getProgress();
			System.out.println("ProGress" + pro);
		}
	}

	private final class PrepareImageRequestListener extends
			VelbeliaRequestListener {
		public PrepareImageRequestListener(Activity activity) {
			super(activity);
		}

		/**
		 * 收到获取到 encodeId
		 */
		@Override
		public void onRequestSuccess(String result) {
			// The id and the flag are set first. The search then starts only if the user has
			// already pressed search; otherwise startButtonSearch starts it later.
			m_bImagePrepared = true;
			m_sDecodedId = result;

			if (m_bShouldSearch && m_bImagePrepared) {
				startSearch();
			}
		}

		/**
		 * 收到上传进度信息
		 */
		@Override
		public void onRequestProgressUpdate(RequestProgress progress) {
			Log.d("progress",
					progress.getStatus() + ":" + progress.getProgress());
			if (m_dlgLoading != null) {
				// The progress is scaled by 0.99 so the bar stops short of full, e.g. a reported
				// 100 shows as 99.
				m_dlgLoading.setProgress((int) (progress.getProgress() * 0.99));
			}

			switch (progress.getStatus()) {
			case LOADING_FROM_NETWORK:
				if (m_dlgLoading != null) {
					m_dlgLoading.setProgress((int) (progress.getProgress() * 0.99));
				}
			}

		}
	}

	public final class SearchRequestListener extends VelbeliaRequestListener {
		public SearchRequestListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onRequestProgressUpdate(RequestProgress progress) {
			// No progress reporting for the search request.
		}

		@Override
		public void onRequestSuccess(String json) {
			// Stores the raw JSON and opens the results screen with it, then fills the dialog to
			// 100 and closes it.
			jsonContent = json;
			buildDisplayIntent();
			m_dlgLoading.setProgress(100);
			closeLoadingDlg();
		}
	}

}
