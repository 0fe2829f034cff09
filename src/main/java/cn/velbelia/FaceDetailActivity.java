/*
 * Shows a photo from a Uri next to a product thumbnail, and opens ProductDetailActivity when the
 * thumbnail is tapped. onCreate reads the product fields and the "image_uri" Uri from the
 * launching Intent, decodes the photo from that Uri's path, and loads the thumbnail from imageUrl
 * through the shared ImageLoader. startProductDetailActivity reads the same string fields again,
 * so they are all set before the thumbnail's click listener exists.
 */
package cn.velbelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.velbelia.object.Product;
import cn.velbelia.util.ImageUtil;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.FileNotFoundException;

public class FaceDetailActivity extends SherlockActivity{
	public static int THEME = R.style.Theme_Sherlock_Light;
	/**
	 * Static, so one Uri is shared by every instance, and each onCreate that reads an "image_uri"
	 * extra overwrites it.
	 */
	public static Uri m_uriPhoto = null;
	private ImageView iv_face=null;
	private ImageView iv_product=null;
	private String imageUrl = null;
	public String picPath = null;
	private String title = null;
	private String groupId = null;
	private String url = null;
	private String seller = null;
	private String price = null;
	private String location = null;
	private String shopRank = null;
	private String isTmall = null;
	private String commentCount = null;
	private String salesData = null;
	// 	包含设置内容的类
	DisplayImageOptions options;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		VelbeliaApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.face_detail_layout);
        // The ImageLoader singleton is given a default configuration built from this context
        // before displayImage is called below.
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        Intent intent = getIntent();
		if (intent != null) {
			title = getIntent().getStringExtra("title");
			groupId = getIntent().getStringExtra("groupId");
			url = getIntent().getStringExtra("url");
			seller = getIntent().getStringExtra("seller");
			location = getIntent().getStringExtra("location");
			isTmall = getIntent().getStringExtra("isTmall");
			shopRank = getIntent().getStringExtra("shopRank");
			commentCount = getIntent().getStringExtra("commentCount");
			salesData = getIntent().getStringExtra("salesData");
			price = getIntent().getStringExtra("price");
			imageUrl = intent.getStringExtra("imageUrl");
			// "image_uri" is read straight from the extras Bundle and cast, so the caller must
			// have stored it as a Uri or the cast throws ClassCastException.
			m_uriPhoto = (Uri)intent.getExtras().get("image_uri");

		}
		System.out.println("imageUrl" + imageUrl);
		picPath = m_uriPhoto.getPath();
		System.out.println("picPath"+picPath);
		BitmapFactory.Options opts1 = new BitmapFactory.Options();
		opts1.inSampleSize = 2;

		Bitmap bitmap = null;
		try {
			// If the file is missing, the exception is only printed and bitmap stays null, so
			// the ImageView shows no photo.
			bitmap = ImageUtil.getBitmapFromFileEdgeLimited(m_uriPhoto.getPath(),300);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		iv_face = (ImageView)findViewById(R.id.face_detail_imageView);
		iv_face.setImageBitmap(bitmap);
		// FIT_CENTER scales the decoded photo to fit inside the view while keeping its aspect
		// ratio.
		iv_face.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_product=(ImageView) findViewById(R.id.face_detail_imageview_product);
		imageLoader.displayImage(imageUrl, iv_product, options);
		// The product screen is opened only from a tap on the thumbnail, by which time every field
		// read from the Intent is set.
		iv_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProductDetailActivity();

			}
		});
	}

	/**
	 * The extras this screen received are put into one Product, sent under "product". The numeric
	 * ones arrive as strings.
	 */
	private void startProductDetailActivity() {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		Product p = new Product();
		p.setImgUrl(imageUrl);
		p.setSeller(seller);
		p.setLocation(location);
		p.setUrl(url);
		p.setTitle(title);
		p.setPrice(price);
		// Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" gives
		// true while "yes" or null gives false.
		p.setTmall(Boolean.parseBoolean(isTmall));
		// Integer.parseInt needs a decimal integer string: "12" gives 12, but null or "" throws
		// NumberFormatException and the detail screen is not started. The same holds for the
		// comment count and sales data below.
		p.setShopRank(Integer.parseInt(shopRank));
		p.setGroupId(groupId);
		p.setCommentCount(Integer.parseInt(commentCount));
		p.setSalesData(Integer.parseInt(salesData));
		Bundle extras = new Bundle();
		extras.putParcelable("product", p);
		intent.putExtras(extras);
		startActivity(intent);
	}
}
