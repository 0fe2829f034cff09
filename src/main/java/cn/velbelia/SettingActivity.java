/*
 * Builds the "more" screen: a list of promoted apps whose header holds the settings rows for
 * following a Weibo account, sharing the app, feedback, checking for updates and rating in the
 * market. The promoted apps come from the "ad_apps_json" online config parameter, which is parsed
 * into AdApp rows, and each row's download button hands the apk to SimpleDownloadManager. Follow
 * results arrive on VelbeliaPlatformActionListener, which posts them as messages to handler so a
 * toast can be shown. A "grade_red_point_new" flag in shared preferences keeps a red dot on the
 * rating row until the row is first tapped.
 */
package cn.velbelia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.AdApp;
import cn.velbelia.util.JsonUtilForAdApp;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingActivity extends VelbeliaBaseFragmentActivity {
	public static final String PREFS_NAME = "MyPrefsFile";	

	private static final String VELBELIA_SINAWEIBO = "YOUR_SINAWEIBO_UID";
	
	private SimpleDownloadManager mDownloadMgr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Refreshes the online config parameters that AdAppAdapter reads for its "ad_apps_json"
		// list.
		MobclickAgent.updateOnlineConfig(this);
		
		setContentView(R.layout.setting);
	
		// 广告应用列表
		final ListView adView = (ListView) findViewById(R.id.ad_apps);
		mDownloadMgr = new SimpleDownloadManager(this);
		View header = LayoutInflater.from(this).inflate(R.layout.setting_list, null);
		// The header is added before setAdapter, which older platform versions require for
		// ListView headers.
		adView.addHeaderView(header);
		adView.setAdapter(new AdAppAdapter(this));
		
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The flag defaults to true, so the dot shows on first run and stays until the rating row
		// writes false.
		if(settings.getBoolean("grade_red_point_new", true)) {
			findViewById(R.id.grade_red_point).setVisibility(View.VISIBLE);
		}
		
		// 绑定微博页面
		findViewById(R.id.weibo).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View clickedView) {
				// 加关注
				ShareSDK.initSDK(getApplicationContext());
				Platform plat = ShareSDK.getPlatform(getApplicationContext(), "SinaWeibo");
				plat.setPlatformActionListener(new VelbeliaPlatformActionListener());  
				// The result comes back through VelbeliaPlatformActionListener. That listener posts
				// to handler, so the toast is shown from handler's thread whatever thread the
				// callback used.
				plat.followFriend(VELBELIA_SINAWEIBO);
			}
		});
		
		// 分享 
		findViewById(R.id.share_app).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View clickedView) {	
				// ShareAppActivity shows the grid of share targets for the app.
				Intent intent = new Intent(getApplicationContext(), ShareAppActivity.class);
				startActivity(intent);
			}
		});
		
		// 意见回馈
		findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View clickedView) {
				Intent i = new Intent(getApplicationContext(),UmConversationActivity.class);
				startActivity(i);
			}
		});
		
		// 更新
		findViewById(R.id.renew).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View clickedView) {
				Log.LOG = true;
				UmengUpdateAgent.update(getApplicationContext());
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener(){  
        			  @Override  
        			  public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {  
        			      switch (updateStatus) {  
        			        case 0: // has update  
        			        	UmengUpdateAgent.showUpdateDialog(getApplicationContext(), updateInfo);  
        			          break;  
        			        case 1: // has no update  
        			          	Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_newest), Toast.LENGTH_SHORT).show();  
        			          break;  
        			        case 2: // none wifi  
        			          	Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_wifi), Toast.LENGTH_SHORT).show();  
        			          break;  
        			        case 3: // time out  
        			          	Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_timeout), Toast.LENGTH_SHORT).show();
        			          break;  
        			      }  
        			  }  
        			});  		
			}
		});
		
		// 评分
		findViewById(R.id.grade).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View clickedView) {
				// Hides the dot at once and stores false so it stays hidden on later visits;
				// commit writes the preference synchronously before the market is opened.
				findViewById(R.id.grade_red_point).setVisibility(View.GONE);				
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("grade_red_point_new", false);
				editor.commit();
				intentToMarket(getApplicationContext(), getApplicationContext().getPackageName());
			}
		});
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mDownloadMgr.getReceiver());
		super.onStop();
	}

	@Override
	protected void onResume() {
		// This requires that the activity is embedded in a parent VelbeliaBaseFragmentActivity,
		// since getParent() is null otherwise. The parent owns the action bar, so the title is set
		// again on every resume.
		VelbeliaBaseFragmentActivity parent_activity = (VelbeliaBaseFragmentActivity)this.getParent();
		ActionBar actionbar = parent_activity.getSupportActionBar();
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((TextView)customNav.findViewById(R.id.actionbar_title)).setText(R.string.more);
		actionbar.setCustomView(customNav);
		actionbar.setDisplayShowTitleEnabled(false); 
		actionbar.setDisplayUseLogoEnabled(false); 
        actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
	
		super.onResume();
	}
	
	private boolean intentToMarket(Context context, String packageName) {
		boolean started = false;
		try {
			Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
			started = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, getResources().getString(R.string.installMacket), Toast.LENGTH_SHORT).show();
		}
		
		return started;
	}
	
	/**
	 * Backs the promoted-app list below the header. The list is parsed once in the constructor, so
	 * a later change to the config shows only when a new adapter is built.
	 */
	private class AdAppAdapter extends BaseAdapter {
		private List<AdApp> mAdAppList = new ArrayList<AdApp>();
		private Context mCtx;

		public AdAppAdapter(Context c) {
			mCtx = c;
			// The JSON string from online config goes to JsonUtilForAdApp, and the result of
			// readJsonContent replaces the empty default list.
			String sAdAppList = MobclickAgent.getConfigParams(mCtx, "ad_apps_json");
			
			JsonUtilForAdApp jsonUtil = new JsonUtilForAdApp(sAdAppList);
			mAdAppList = jsonUtil.readJsonContent();
		}

		public int getCount() {
            return mAdAppList.size();
        }

        public Object getItem(int position) {
            return mAdAppList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	final AdApp appData = mAdAppList.get(position);

            ViewHolder holder;
            
            // Rows are inflated and their views looked up once, then kept in a ViewHolder tag so
            // recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.ad_app_item, null);
                
                holder = new ViewHolder();
                holder.appNameView = (TextView)convertView.findViewById(R.id.app_name);
                holder.appIconView = (ImageView)convertView.findViewById(R.id.app_icon);
                holder.appDescView = (TextView)convertView.findViewById(R.id.app_desc);
                holder.appCountView = (TextView)convertView.findViewById(R.id.app_count);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder)convertView.getTag();
            }

            // Set on every bind, so a recycled row downloads the app it shows now.
            Button bAppDown = (Button)convertView.findViewById(R.id.btn_down);
            bAppDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
                    // The apk is saved under the app's name plus ".apk", and the download is
                    // counted as an "ad_app_down" event carrying that name.
                    String filename = appData.getName()+".apk";
                    mDownloadMgr.downLoad(view, appData.getApk(), filename, true);
                    
                    MobclickAgent.onEvent(mCtx, "ad_app_down", appData.getName());
				}
			});
            
            holder.appNameView.setText(appData.getName());
            holder.appDescView.setText(appData.getDesc());
            // The count is followed by the resource text, so a count of 120 shows "120" and then
            // the ad_app_count_info string.
            holder.appCountView.setText(appData.getCount()+mCtx.getString(R.string.ad_app_count_info));
            
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The shared ImageLoader instance fetches the icon from its URL into this row's image
            // view.
            imageLoader.displayImage(appData.getIcon(), holder.appIconView);
            
            return convertView;
        }
        
        private class ViewHolder {
        	public TextView appNameView;
        	public ImageView appIconView;
        	public TextView appDescView;
        	public TextView appCountView;
        }
	}

	/**
	 * Turns a follow result into a toast. VelbeliaPlatformActionListener sets arg1 to 1, 2 or 3
	 * for success, error or cancel. For any other arg1 the toast shows the action name that
	 * actionToString gives for arg2.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String text = actionToString(msg.arg2);
			switch (msg.arg1) {
			case 1: 
				text = getResources().getString(R.string.follow_suc); 
				break;
			case 2:
				text = getResources().getString(R.string.follow_error); 
				break;
			case 3: 
				text = getResources().getString(R.string.follow_cancel); 
				break;
			}
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		};
	};

	class VelbeliaPlatformActionListener implements PlatformActionListener {
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			//接收数据
			Message msg = new Message();
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = plat;
			handler.sendMessage(msg);
		}

		public void onCancel(Platform plat, int action) {
			//取消
			Message msg = new Message();
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = plat;
			handler.sendMessage(msg);
		}

		public void onError(Platform plat, int action, Throwable t) {
			//错误
			t.printStackTrace();
			Message msg = new Message();
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = plat;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Names the platform action codes that the handler can show as fallback text; codes 1, 2 and 5
	 * to 9 have names, and every other code gives "UNKNOWN".
	 */
	public static String actionToString(int action) {
		switch (action) {
		case 1: return "ACTION_AUTHORIZING";
		case 2: return "ACTION_GETTING_FRIEND_LIST";
		case 5: return "ACTION_SENDING_DIRECT_MESSAGE";
		case 6: return "ACTION_FOLLOWING_USER";
		case 7: return "ACTION_TIMELINE";
		case 8: return "ACTION_USER_INFOR";
		case 9: return "ACTION_SHARE";
		}
		return "UNKNOWN";
	}
}
