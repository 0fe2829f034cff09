/*
 * Shows the user's face photo, uploads it with face-search attributes and lists the matching
 * products, filtered by title, in a gallery of up to five items, each with a similarity score and
 * a randomly picked description. Control runs from onCreate through setupView and startSearch to
 * the inherited prepareImage, whose decoded id reaches onPrepareImage and starts a JSON request.
 * Its success handler then calls buildProductList, updateFaceUI and SetShareBtn in that order. The
 * photo path, product list, current score, description and gallery image are shared state that
 * screenCut renders into a PNG for the share buttons. Share outcomes pass through handlerShareSDK
 * as short-lived notifications, and picking a new photo from the menu clears the results and
 * repeats the search.
 */
package cn.velbelia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.velbelia.ctrl.PhotoOpenDialog;
import cn.velbelia.lib.ImageController;
import cn.velbelia.lib.SpacingTextView;
import cn.velbelia.lib.VelbeliaRequestListener;
import cn.velbelia.object.Product;
import cn.velbelia.util.ImageUtil;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.MiscUtil;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.request.simple.SimpleTextRequest;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFaceActivity extends PrepareImageActivity {

	/**
	 * Message codes for handlerShareSDK: MSG_TOAST shows obj as a toast, MSG_ACTION_CALLBACK
	 * carries a share outcome in arg1 (1 complete, 2 error, 3 cancel), and MSG_CANCEL_NOTIFY
	 * removes the notification whose id is in arg1.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;

	public static final String TAG = SearchFaceActivity.class.getName();

	/**
	 * Path of the face photo in use; replaced by a rotated copy when a new photo is picked, and
	 * read again by screenCut when building the share image.
	 */
	private String picPath = null;

	public static String WXID = "YOUR_WECHAT_APP_ID";

	/**
	 * Null until the first result is parsed; the adapter's getCount and getView dereference it, so
	 * the adapter is only attached in updateFaceUI after buildProductList has run.
	 */
	private List<Product> productList = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageGalleryAdapter mImageAdapter = new ImageGalleryAdapter();
	private ImageView m_ivFace;
	private TextView m_tvFaceScore;
	private TextView m_tvDesc;
	/**
	 * Score and description of the result on screen; getShareContent and screenCut read them, so
	 * shared text and image match what the user sees.
	 */
	private double m_fFaceScore;
	private String m_sDesc;
	/**
	 * File path of the latest image written by screenCut, handed to every share button.
	 */
	private String m_uriSharePhoto;

	private SecureRandom m_random;
	private String[] m_arrayHighSimDesc;
	private String[] m_arrayMiddleSimDesc;
	private String[] m_arrayLowSimDesc;
	private String[] m_arrayNoFaceDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_face_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		picPath = getAllData().getString("image_uri");
		m_random = new SecureRandom();

		ShareSDK.initSDK(this);
		WXAPIFactory.createWXAPI(this, WXID, false).registerApp(WXID);
		Resources res = getResources();
		// The four description pools are chosen once per creation by gender; updateFaceUI and the
		// gallery listener draw random entries from them.
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
			m_arrayHighSimDesc = res.getStringArray(R.array.high_similarity_desc);
			m_arrayMiddleSimDesc = res.getStringArray(R.array.middle_similarity_desc);
			m_arrayLowSimDesc = res.getStringArray(R.array.low_similarity_desc);
			m_arrayNoFaceDesc = res.getStringArray(R.array.no_face_desc);
		} else {
			m_arrayHighSimDesc = res.getStringArray(R.array.male_high_similarity_desc);
			m_arrayMiddleSimDesc = res.getStringArray(R.array.male_middle_similarity_desc);
			m_arrayLowSimDesc = res.getStringArray(R.array.male_low_similarity_desc);
			m_arrayNoFaceDesc = res.getStringArray(R.array.male_no_face_desc);
		}

		// 填充视图内容
		setupView();

		startSearch();
	}

	private void setupView() {

		m_ivFace = (ImageView) findViewById(R.id.face_imageView);
		try {
			// A failed decode is reported but setup continues, so the score and description views
			// are still bound for the search that follows.
			Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(picPath, 300);
			m_ivFace.setImageBitmap(bitmap);
		} catch (FileNotFoundException e) {
			reportError(e, getString(R.string.error_file_not_found) + ": " + picPath);
		}

		m_tvFaceScore = (TextView) findViewById(R.id.tvFaceScore);
		m_tvDesc = (TextView) findViewById(R.id.tvDesc);
		// The placeholder text stays until a search result replaces it with a description.
		m_tvDesc.setText(R.string.pking);

		SpacingTextView tv1 = (SpacingTextView) this.findViewById(R.id.face_text3);
		tv1.setLetterSpacing(3.0F);
	}

	private void startSearch() {
		// These attributes travel with the path into the inherited prepareImage; the flags are
		// passed as the strings "1" and "0".
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("feature", "face");
		attrs.put("skipCut", "1");
		attrs.put("colorBalance", "0");
		attrs.put("returnMaskedImage", "0");

		Log.d(TAG, "search pic: " + picPath);

		prepareImage(picPath, attrs);
	}

	@Override
	protected void onPrepareImage(String decodedId) {
		// For a decoded id "abc" the URL becomes host +
		// "/s?id=abc&feature=face&type=json&mobile=android".
		String jsonurl = VelbeliaConfig.getHttpHostName() + "/s?id=" + decodedId + "&feature=face&type=json"
				+ "&mobile=android";

		MobclickAgent.onEvent(this, "search_face", jsonurl);

		// The response body arrives as plain text in TextRequestListener.onRequestSuccess.
		getSpiceManager().execute(new SimpleTextRequest(jsonurl), new TextRequestListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is recognised by its title, and onOptionsItemSelected compares against the same
		// "photo" string, so both must change together.
		menu.add("photo").setIcon(R.drawable.btn_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals("photo")) {
			choosePhotoActivity(PhotoOpenDialog.FACE);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("velbelia", "onActivityResult requestCode: " + requestCode);
		// A cancelled pick leaves the current photo and results untouched.
		if (resultCode != RESULT_OK) {
			return;
		}

		String path = null;

		// 101: 本地相册, 100: 拍照
		if (requestCode == PhotoOpenDialog.SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
			// Gallery picks are resolved from a content URI; camera shots use mCaptureUri, which
			// must have been set before the capture was launched.
			Uri uriImage = data.getData();
			path = getRealPathFromURI(uriImage);
		} else if (requestCode == PhotoOpenDialog.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && mCaptureUri != null) {
			path = mCaptureUri.getPath();
		}
		if (path != null) {
			
			// picPath is reassigned to the rotated copy so the new search and later screenCut
			// calls use it.
			picPath = ImageUtil.getRotateImage(path);
			
			try {
				Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(picPath, 300);
				m_ivFace.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				reportError(e, getString(R.string.error_file_not_found) + ": " + picPath);
				// Returning here skips the reset, so the previous results stay on screen.
				return;
			}
			// Old matches are cleared and the gallery refreshed before searching; the null check
			// covers a pick made before any result arrived.
			if (productList != null) {
				productList.clear();
				mImageAdapter.notifyDataSetChanged();
			}
			// 重置视图内容
			setupView();

			startSearch();
		}
	}

	private class ImageGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Caps the gallery at five items: 8 products give 5, 3 products give 3.
			return productList.size() <= 5 ? productList.size() : 5;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null instead of throwing.
			Object o = null;
			try {
				o = productList.get(position);
			} catch (IndexOutOfBoundsException e) {
				o = null;
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ImageView imageView;

			// The ImageView is kept in the view's tag so recycled views skip the lookup.
			if(view == null)
			{
				view = getLayoutInflater().inflate(R.layout.item_gallery_image, parent, false);
				imageView = (ImageView)view.findViewById(R.id.face_gallary_image);
				view.setTag(imageView);
			}
			else
			{
				imageView = (ImageView)view.getTag();
			}

			// The image is loaded by URL on every bind, because a recycled view may still show
			// another product's picture.
			imageLoader.displayImage(productList.get(position).getImgUrl(), imageView, null, null);
			return view;
		}

	}

	public final class TextRequestListener extends VelbeliaRequestListener {

		public TextRequestListener(Activity a) {
			super(a);
		}

		@Override
		public void onRequestSuccess(String result) {
			// The loading dialog is finished before parsing; buildProductList must run before
			// updateFaceUI, which reads productList.
			mDlgLoading.setProgress(100);
			closeLoadingDlg();
			buildProductList(result);

			updateFaceUI();
			// The share buttons share the picture the result puts on screen.
			SetShareBtn();
		}
	}

	private ImageView m_imgInGallery;

	/**
	 * Switches between the no-result placeholder and the gallery, and wires the gallery's click
	 * and selection handlers to the current list.
	 */
	private void updateFaceUI() {
		ImageView img = (ImageView) findViewById(R.id.faceimageView);
		Gallery gallery = (Gallery) findViewById(R.id.imgModal);
		if (productList.isEmpty()) {
			img.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
			img.setImageResource(R.drawable.face_no_result);
			m_tvFaceScore.setText("0%");

			// A random index in [0, length) picks the text; an empty resource array would throw
			// here.
			String sDesc = m_arrayNoFaceDesc[m_random.nextInt(m_arrayNoFaceDesc.length)];
			m_tvDesc.setText(sDesc);
			m_imgInGallery = img;
			// The share picture and text show this result, not an earlier search's.
			m_fFaceScore = 0;
			m_sDesc = sDesc;
		} else {
			img.setVisibility(View.GONE);
			gallery.setVisibility(View.VISIBLE);
			gallery.setAdapter(mImageAdapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Gallery positions map straight onto productList, since the adapter only
					// truncates and never reorders.
					Product product = productList.get(position);
					startFaceDetailActivity(product);
				}
			});
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Product p = (Product) mImageAdapter.getItem(pos);
					m_fFaceScore = p.getFaceScore();
					// Two decimals plus a percent sign: a score of 72.456 shows as "72.46%".
					m_tvFaceScore.setText(String.format("%.2f%%", p.getFaceScore()));
					// Over 85 is high, over 60 up to 85 is middle, anything else is low; 72.5 and
					// exactly 85 both land in middle.
					if (m_fFaceScore > 85) {
						m_sDesc = m_arrayHighSimDesc[m_random.nextInt(m_arrayHighSimDesc.length)];
					} else if (m_fFaceScore > 60) {
						m_sDesc = m_arrayMiddleSimDesc[m_random.nextInt(m_arrayMiddleSimDesc.length)];
					} else {
						m_sDesc = m_arrayLowSimDesc[m_random.nextInt(m_arrayLowSimDesc.length)];
					}
					m_tvDesc.setText(m_sDesc);
					// With a null view the previous m_imgInGallery is kept, so screenCut reuses
					// the last recorded image.
					if (view != null) {
						m_imgInGallery = (ImageView) view.findViewById(R.id.face_gallary_image);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Both passes walk from the end so a removal never shifts an entry still to be checked. The
	 * first drops any product whose title contains an old_title entry; the second keeps only
	 * titles containing some pk_allow_titles entry, so an empty allow list removes everything.
	 */
	private void buildProductList(String jsonContent) {
		JsonUtil jsonUtil = new JsonUtil(jsonContent);

		productList = jsonUtil.readJsonContent();

		// remove old style product
		String[] old_titles = getResources().getStringArray(R.array.old_title);
		for (int i = productList.size() - 1; i >= 0; i--) {
			for (int j = 0; j < old_titles.length; j++) {
				if (productList.get(i).getTitle().contains(old_titles[j])) {
					productList.remove(i);
					break;
				}
			}
		}

		// 只保留标题命中 pk_allow_titles 的商品
		String[] pk_allow_titles = getResources().getStringArray(R.array.pk_allow_titles);
		for (int i = productList.size() - 1; i >= 0; i--) {
			boolean bShouldRemove = true;
			for (int j = 0; j < pk_allow_titles.length; j++) {
				if (productList.get(i).getTitle().contains(pk_allow_titles[j])) {
					bShouldRemove = false;
					break;
				}
			}
			if (bShouldRemove) {
				productList.remove(i);
			}
		}
	}

	private void startFaceDetailActivity(Product product) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("product", product);
		intent.putExtras(b);
		// MarkParent is called before the detail activity starts.
		MarkParent();
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		// Runs on every stop, so gallery images are fetched again by the loader after the user
		// returns.
		imageLoader.clearMemoryCache();
		Log.d("System", "clearMemoryCache");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with initSDK in onCreate; the share buttons call initSDK again before sharing.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	private String getShareContent() {
		String s;		
		// Above 50 the score fills the share template (72.46 goes in as a double); at 50 or below
		// the fixed text is used. This cut-off differs from the 85/60 description thresholds.
		if (m_fFaceScore > 50)
		{
			String sHighSimilarShareContent = getString(R.string.share_content_highsimilar);
			s = String.format(sHighSimilarShareContent, m_fFaceScore);			
		} 
		else 
		{
			s = getString(R.string.share_content_normal);
		}
		return s;
	}
	
	/**
	 * Each callback packs its outcome into an MSG_ACTION_CALLBACK message for handlerShareSDK,
	 * with the action in arg2 and the platform, or on error the Throwable, in obj.
	 */
	private PlatformActionListener mShareListener = new PlatformActionListener()
	{

		@Override
		public void onCancel(Platform platform, int action) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CALLBACK;
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = platform;
			handlerShareSDK.sendMessage(msg);			
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CALLBACK;
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = platform;
			handlerShareSDK.sendMessage(msg);
			
			MobclickAgent.onEvent(mThis, "platform", platform.getName());
			// Analytics records the platform name joined to the platform's stored user id with
			// "+".
			MobclickAgent.onEvent(mThis, "user_info", platform.getName() + "+" + platform.getDb().getUserId());

			
			Log.d(TAG, "onComplete: " + platform.getName() + "+" + platform.getDb().getUserId());
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CALLBACK;
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = t;
			handlerShareSDK.sendMessage(msg);
			
			
			ShareSDK.logDemoEvent(4, platform);
			
		}
		
	};
	

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, so
	 * notifications and toasts are shown on that thread.
	 */
	private Handler handlerShareSDK = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TOAST: {
				String text = String.valueOf(msg.obj);
				Toast.makeText(mThis, text, Toast.LENGTH_SHORT).show();
			}
				break;
			case MSG_ACTION_CALLBACK: {
				
				switch (msg.arg1) {
				case 1: { // 成功
					showNotification(2000, getApplicationContext().getString(R.string.share_completed));
				}
					break;
				case 2: { // 失败
				

					// The error kind is matched by the exception's simple class name; for example
					// a WechatClientNotExistException shows the WeChat-unavailable text.
					String expName = msg.obj.getClass().getSimpleName();
					if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)) {
						showNotification(2000, getApplicationContext().getString(R.string.wechat_client_inavailable));
					} else if ("GooglePlusClientNotExistException".equals(expName)) {
						showNotification(2000, getApplicationContext().getString(R.string.google_plus_client_inavailable));
					} else if ("QQClientNotExistException".equals(expName)) {
						showNotification(2000, getApplicationContext().getString(R.string.qq_client_inavailable));
					} else {
						showNotification(2000, getApplicationContext().getString(R.string.share_failed));
					}
				
			
				}
					break;
				case 3: { // 取消
					showNotification(2000, getApplicationContext().getString(R.string.share_canceled));
				}
					break;
				}
			}
				break;
			case MSG_CANCEL_NOTIFY: {
				NotificationManager nm = (NotificationManager) msg.obj;
				if (nm != null) {
					nm.cancel(msg.arg1);
				}
			}
				break;
			}
		}
	};

	/**
	 * Uses one fixed id, so cancelling first and then notifying makes each share message replace
	 * the last. A positive cancelTime queues MSG_CANCEL_NOTIFY to remove it after that many
	 * milliseconds (callers pass 2000). Any exception is printed and swallowed so a share callback
	 * cannot crash the activity.
	 */
	private void showNotification(long cancelTime, String text) {
		try {
			Context app = getApplicationContext();
			NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
			final int id = 165191050;
			nm.cancel(id);

			long when = System.currentTimeMillis();
			// An empty Intent gives the notification a content intent without opening any
			// particular screen.
			PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), 0);
			String notifyTitle = getString(R.string.share_face_title);
			Notification notification = new Notification.Builder(app).setSmallIcon(R.drawable.logo)
					.setTicker(text).setWhen(when).setContentTitle(notifyTitle).setContentText(text)
					.setContentIntent(pi).build();
			// Assignment replaces any flags the builder set, leaving only FLAG_AUTO_CANCEL.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);

			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = nm;
				msg.arg1 = id;
				handlerShareSDK.sendMessageDelayed(msg, cancelTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Every button calls screenCut so m_uriSharePhoto points at a freshly rendered image before
	 * sharing. The Weibo, QZone and Renren buttons go through OnekeyShare in silent mode, the
	 * WeChat button shares through the Wechat platform object, and the Moments button starts
	 * WeChat's timeline screen directly.
	 */
	private void SetShareBtn() {
		
		ImageButton btnWeibo = (ImageButton) findViewById(R.id.btnWeibo);
		btnWeibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				ShareSDK.initSDK(getApplicationContext());
				screenCut();
				OnekeyShare oks = new OnekeyShare();
				oks.setTitleUrl(VelbeliaConfig.getHttpHostName() + "/app");
				oks.setText(getShareContent());
				oks.setImagePath(m_uriSharePhoto);
				oks.setSilent(true);
				oks.setPlatform("SinaWeibo");			
				oks.setCallback(mShareListener);			
				oks.show(SearchFaceActivity.this);
			}
		});
		
		ImageButton btnWeChat = (ImageButton) findViewById(R.id.btnWechat);
		btnWeChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				ShareSDK.initSDK(getApplicationContext());
				screenCut();
				Platform pf = ShareSDK.getPlatform(mThis, "Wechat");
				pf.setPlatformActionListener(mShareListener);
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title = getString(R.string.pk_modal);
				sp.text = SearchFaceActivity.this.getShareContent();
				sp.shareType = 1;
				sp.shareType = 2;
				sp.imagePath = m_uriSharePhoto;
				pf.share(sp);
			}
		});
		
		ImageButton btnWeChatMoment = (ImageButton) findViewById(R.id.btnWechatMoments);
		btnWeChatMoment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenCut();
				Intent intent = new Intent(); 
				try {
					// An explicit component inside the WeChat app; if it cannot be started, the
					// exception goes to reportError.
					ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");    
					intent.setComponent(comp);   
					intent.setAction("android.intent.action.SEND");
					intent.setType("image/*");
					intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(m_uriSharePhoto)));
					startActivity(intent);
				} catch (Exception e) {
					reportError(e);
				}	
			}
			
		});

		ImageButton btnQzone = (ImageButton) findViewById(R.id.btnQZone);
		btnQzone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				ShareSDK.initSDK(getApplicationContext());			

				screenCut();
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.logo, getString(R.string.app_name));
				oks.setTitle(getString(R.string.pk_modal));
				oks.setTitleUrl(VelbeliaConfig.getHttpHostName() + "/app");
				oks.setText(SearchFaceActivity.this.getShareContent());

				oks.setImagePath(m_uriSharePhoto);
				oks.setSite(getString(R.string.app_name));
				oks.setSiteUrl(VelbeliaConfig.getHttpHostName() + "/app");
				oks.setCallback(mShareListener);				
				oks.setSilent(true);
				oks.setPlatform("QZone");			
				oks.show(mThis);
			}
		});

		ImageButton btnRenren = (ImageButton) findViewById(R.id.btnRen);
		btnRenren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenCut();
				ShareSDK.initSDK(getApplicationContext());
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.logo, getString(R.string.app_name));
				oks.setTitle(getString(R.string.pk_modal));
				oks.setTitleUrl(VelbeliaConfig.getHttpHostName() + "/app");// 标题的超链接
				oks.setText(SearchFaceActivity.this.getShareContent());
				oks.setImagePath(m_uriSharePhoto);
				oks.setComment(getString(R.string.share_comment));// 我对此分享内容的评论
				oks.setSilent(true);
				oks.setCallback(mShareListener);				
				oks.setPlatform("Renren");				
				oks.show(mThis);
			}
		});

	}
	
	protected interface onBuildShareImageListener {
		void onComplete();

		void onError();
	}
	
	/**
	 * Appends the current millisecond time to type, or returns the time alone when type is null:
	 * "img" gives "img" followed by the millis.
	 */
	public String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public void screenCut() {

		// A new output path is taken on every call. If the photo fails to decode below, the method
		// returns with this path set but nothing written.
		m_uriSharePhoto = ImageController.getOutputMediaFilePath("pk_share");

		LinearLayout layoutShare;
		
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
			// Inflated with no parent, so the layout has no size until it is measured and laid out
			// by hand below.
			layoutShare = (LinearLayout) getLayoutInflater().inflate(R.layout.share_face_layout, null, false);
		} else {
			layoutShare = (LinearLayout) getLayoutInflater().inflate(R.layout.share_face_layout_male, null, false);
		}
		
		ImageView imgYou = (ImageView)layoutShare.findViewById(R.id.face_imageView);
		ImageView imgModal = (ImageView)layoutShare.findViewById(R.id.imgModal);
		TextView tvScore = (TextView)layoutShare.findViewById(R.id.tvFaceScore);
		TextView tvDesc = (TextView)layoutShare.findViewById(R.id.tvDesc);
		
		try {
			Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(picPath, 400);
			imgYou.setImageBitmap(bitmap);
			// The match image is the drawable of whichever gallery item, or placeholder, was last
			// recorded in m_imgInGallery; before the gallery has selected an item there is none.
			if (m_imgInGallery != null)
				imgModal.setImageDrawable(m_imgInGallery.getDrawable());
		} catch (FileNotFoundException e) {
			return;
		}
		
		tvScore.setText(String.format("%.2f%%", m_fFaceScore));
		tvDesc.setText(m_sDesc);
		
		// An exact 640 by 1160 pixel spec fixes the detached layout's size; layout must follow
		// measure, or draw would render nothing.
		layoutShare.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1160, View.MeasureSpec.EXACTLY));
        int width = layoutShare.getMeasuredWidth();
        int height = layoutShare.getMeasuredHeight();
        
        layoutShare.layout(0, 0, width, height);
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        FileOutputStream fos = null;
        try {        	
            Canvas c = new Canvas(bitmap);                 
            layoutShare.draw(c);
            //保存到文件
            fos = new FileOutputStream(new File(m_uriSharePhoto)); 
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);           
            fos.close();
        } catch (Exception e) {
        	return;
        } finally {
			// The finally block closes the stream again through MiscUtil and recycles the bitmap,
			// which is only needed until the PNG is written, on success and on failure.
			MiscUtil.close(fos);			
			bitmap.recycle();
		}	 
        
	}
}
