/*
 * Shows a grid of share targets and shares the app to the one tapped. Entry i of the icon array is
 * paired with entry i of the "share_apps" string array. A tap is dispatched by that icon's
 * resource id: to the QQ SDK, to ShareSDK for WeChat, Moments and Sina Weibo, or to email and SMS
 * intents. QQ sharing first writes the logo to external storage and keeps a Tencent instance, so
 * onActivityResult can pass results back to BaseUiListener.
 */
package cn.velbelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.util.VelbeliaConfig;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ShareAppActivity extends VelbeliaBaseFragmentActivity {

	private String APP_ID = "YOUR_QQ_APP_ID";
	private Tencent mTencent;
	private String[] m_appsName;
	/**
	 * The order sets both the grid order and which share path each position takes, and the
	 * "share_apps" array needs at least this many entries.
	 */
	private int[] m_appsIcon = {
		R.drawable.icon_app_qq,
		R.drawable.icon_app_wx,
		R.drawable.icon_app_pyq,
		R.drawable.icon_app_sina,
		R.drawable.icon_app_email,
		R.drawable.icon_app_mes
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_appsName = getResources().getStringArray(R.array.share_apps);
		System.out.println("ShareAppActivity"+m_appsName[0]);
		setContentView(R.layout.share_app_layout);

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<m_appsIcon.length;i++)  
        {  
            HashMap<String, Object> map = new HashMap<String, Object>();      
            map.put("ItemImage", m_appsIcon[i]);
            map.put("ItemText", m_appsName[i]);      
            lstImageItem.add(map);      
        }
		
		// SimpleAdapter binds "ItemImage" to the image view and "ItemText" to the text view of
		// each share_app_item.
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem, R.layout.share_app_item, new String[] { "ItemImage","ItemText" }, new int[] { R.id.shareapp_item_image,R.id.shareapp_item_text } );
		
		GridView gridview = (GridView) findViewById(R.id.shareapp_apps_grid);
		gridview.setSelector(getResources().getDrawable(R.drawable.transparent_bg));
		gridview.setAdapter(saImageItems); 
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startShare(position);
			}
		});
		
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// mTencent exists only after the first QQ tap, so results that arrive before then are
		// ignored.
		if(mTencent != null)
			mTencent.onActivityResult(requestCode, resultCode, data);			
	}
	
	/**
	 * Receives the outcome of the QQ share; each case only prints a line.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}
		
		protected void doComplete(JSONObject values) {
			System.out.println("QQ share complete");
		}

		@Override
		public void onError(UiError e) {
			System.out.println("QQ share error");
		}

		@Override
		public void onCancel() {
			System.out.println("QQ share cancel");
			
		}
	}
	
	/**
	 * Decodes the logo drawable and writes it as a quality-100 JPEG to velbelia/bmp/logo.jpg on
	 * external storage, creating the folder if needed, so the QQ share has a local picture path.
	 * Each call overwrites the same file, and the path is returned even if the write failed.
	 */
	private String preparePic(){
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        String dirpath = Environment.getExternalStorageDirectory() + "/velbelia/bmp";
        File dirFile = new File(dirpath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        
        String path = dirFile + "/logo.jpg";
        File f = new File(path);
        try {
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        System.out.println("path of logo "+path);
        return path;
	}
	
	private void startShare(int position){
		int iconId = m_appsIcon[position];
		
		// The switch works on the tapped icon's drawable id rather than on the position, so each
		// share path stays tied to its icon if m_appsIcon is reordered.
		switch (iconId) {
		case R.drawable.icon_app_qq:
			String picAdd = preparePic();
			System.out.println("picAdd"+ picAdd);
			mTencent = Tencent.createInstance(APP_ID, getApplicationContext());
			//提供多种方式实现分享到QQ
			Bundle bundle = new Bundle();
			bundle.putString("targetUrl", "http://share-app.example/app");
			bundle.putString("title", getString(R.string.act_label_shareapp));
			bundle.putString("summary", getString(R.string.main_share_text));
			bundle.putString("pics", picAdd);
			bundle.putString("appName", getString(R.string.app_name));
			mTencent.shareToQQ(ShareAppActivity.this, bundle, new BaseUiListener()); 
			break;

		case R.drawable.icon_app_wx:
			// ShareSDK is initialised before every platform lookup in these branches.
			ShareSDK.initSDK(getApplicationContext());
			Platform pf= ShareSDK.getPlatform(mThis, "Wechat");  
			Wechat.ShareParams sp = new Wechat.ShareParams();  
			sp.text = getString(R.string.main_share_text);
			sp.shareType = 1;  
			pf.share(sp); 
			break;

		case R.drawable.icon_app_pyq:

			ShareSDK.initSDK(getApplicationContext());
			Platform pfs= ShareSDK.getPlatform(mThis, "WechatMoments");  
			WechatMoments.ShareParams sps = new WechatMoments.ShareParams();  
			sps.text = getString(R.string.main_share_text);
			sps.shareType = 1;
			pfs.share(sps);
			break;

		case R.drawable.icon_app_sina:
			ShareSDK.initSDK(getApplicationContext());

			OnekeyShare oks = new OnekeyShare();
			oks.setTitleUrl(VelbeliaConfig.getHttpHostName()+"/app");
			oks.setText(getString(R.string.main_share_text));
			oks.setSilent(true);
			// 启动分享GUI
			oks.setPlatform("SinaWeibo");
			oks.show(this);
			break;

		case R.drawable.icon_app_email:
			// 附加文本内容
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the choice to mail apps; recipient and subject are
			// empty, so only the body is filled in.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,"");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"");
			String emailContent = getString(R.string.main_share_text);
			emailIntent.putExtra(Intent.EXTRA_TEXT,emailContent);
			startActivity(emailIntent);

			break;
		case R.drawable.icon_app_mes:
			// An "smsto:" URI with no number opens the SMS composer with its body prefilled from
			// "sms_body" and the recipient left to the user.
			Uri smsToUri = Uri.parse("smsto:");
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			String sendContent = getString(R.string.main_share_text);
			smsIntent.putExtra("sms_body", sendContent);
			startActivity(smsIntent);
			break;
		default:
			break;
		}
	}
	
}
