/*
 * Splash screen that picks a layout, waits a second, checks whether a periodic update check is due
 * and then needs a network. With neither Wi-Fi nor mobile data it opens Wi-Fi settings and resumes
 * in onActivityResult; otherwise it schedules the jump to the main tab screen. A first-start flag
 * in shared preferences is cleared on the first pass through either path. All timed steps go
 * through one Handler, and the update decision travels to the next screen as an intent extra.
 */
package cn.velbelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import cn.velbelia.util.VelbeliaConfig;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartPageActivity extends Activity {

	private static final long SPLASH_DELAY_MILLIS = 500;
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private static final int INIT = 250;

	boolean isFirstIn = false;

	// 用于判断是否是需要判断更新
	private String defaultTime = "2014-3-20 00:00:00";
	/**
	 * Milliseconds in one day, used to turn a time difference into whole days.
	 */
	private int oneday = 86400000;
	private static final String LASTUPDATETIME = "last_time";// 时间key
	/**
	 * Set by checkDate and passed on by goHome; it stays false if checkDate throws before
	 * assigning it.
	 */
	private boolean checkUpdate = false;

	private static final String SHAREDPREFERENCES_NAME = "firstx_pref";

	/**
	 * Built without a looper argument, so it runs messages on the thread that creates the
	 * activity, the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT:
				init();
				break;
			// A first start back from the network settings goes home too, as init's first start does.
			case GO_GUIDE:
			case GO_HOME:
				goHome();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 得到是否是第一次启动
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// The preference file name doubles as the key, and init writes that same key through the
		// literal "firstx_pref".
		isFirstIn = preferences.getBoolean(SHAREDPREFERENCES_NAME, true);

		if (!isFirstIn) {
			setContentView(R.layout.start_page_layout);
		} else {
			int nGender=VelbeliaConfig.getGender();
			// On a first start the layout follows the configured gender; later starts always use
			// the default layout.
			if(nGender==VelbeliaConfig.Female){
				setContentView(R.layout.start_page_layout);
			}else{
				setContentView(R.layout.start_page_layout_man);
			}
		}
		// init waits 1000 ms, then adds SPLASH_DELAY_MILLIS, so with a network the splash shows
		// for about 1.5 s.
		mHandler.sendEmptyMessageDelayed(INIT, 1000);

	}

	// 为了保持 统计停留时长和打开及切入后台行为，每个需要统计的Activity都要添加以下代码：
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public boolean isWifiConnect() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null when the device has no network of that type, which counts as
		// not connected.
		return mWifi != null && mWifi.isConnected();
	}

	public boolean isMobileConnect() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mMobile != null && mMobile.isConnected();
	}

	// 逻辑中间件
	private void init() {
		try {
			checkDate();// 定时监测更新
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isMobile = isMobileConnect();
		boolean isWifi = isWifiConnect();
		// Settings are opened for a result, and the flow continues in onActivityResult however the
		// user leaves them.
		if (!isWifi && !isMobile) {
			Toast toast = Toast.makeText(StartPageActivity.this,
					getString(R.string.error_network), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivityForResult(intent, 0);
		} else {
			// 得到是否是第一次启动
			SharedPreferences preferences = getSharedPreferences(
					SHAREDPREFERENCES_NAME, MODE_PRIVATE);
			isFirstIn = preferences.getBoolean("firstx_pref", true);
			if (!isFirstIn) {
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
			} else {
				// 保存状态至首选项
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("firstx_pref", false);
				// commit writes synchronously, so the cleared flag is stored before the delayed
				// message leaves the splash.
				editor.commit();
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
			}
		}
	}

	/**
	 * 距上次记录时间满3天时记录当前时间，并标记需要检查更新
	 * 
	 * @throws Exception
	 */
	private void checkDate() throws Exception {
		SharedPreferences preftime = getSharedPreferences(LASTUPDATETIME, MODE_PRIVATE);
		String lastTime = preftime.getString(LASTUPDATETIME, defaultTime);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date d1 = formatter.parse(lastTime);
		Date d2 = new Date(System.currentTimeMillis());
		// Integer division truncates: a gap of 2 days 23 hours gives 2, so no check is due, while
		// exactly 3 days gives 3. With nothing stored, the default time is parsed instead, so a
		// first run counts as due.
		long days = ((d2.getTime() - d1.getTime()) / (oneday));

		// The stored time is reset only when a check is due, so the next one comes at least three
		// days later.
		if (days >= 3) {
			String newstring = formatter.format(d2);
			SharedPreferences.Editor editor = preftime.edit();
			editor.putString(LASTUPDATETIME, newstring);
			editor.commit();
			checkUpdate = true;
		} else {
			checkUpdate = false;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 得到是否是第一次启动
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// This runs for any result code, and the network state is not checked again.
		isFirstIn = preferences.getBoolean(SHAREDPREFERENCES_NAME, true);

		// 第一次启动时记录状态并发送 GO_GUIDE
		if (!isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			// 保存状态至首选项
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(SHAREDPREFERENCES_NAME, false);
			editor.commit();
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void goHome() {
		Intent intent = new Intent(StartPageActivity.this, MainTabActivity.class);
		intent.putExtra("checkUpdate", checkUpdate);
		startActivity(intent);
		// finish removes the splash, so Back from the main screen does not return to it.
		finish();

	}

}
