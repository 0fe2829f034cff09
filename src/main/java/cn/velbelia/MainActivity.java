/*
 * Shows the home tab: a product list fragment whose header holds two photo buttons, and a custom
 * action bar that switches the gender setting. It runs as tab content inside MainTabActivity, so
 * onResume reaches the hosting activity through getParent and rebuilds that parent's action bar
 * each time this tab is resumed. Changing gender restarts MainTabActivity so that its theme and
 * icons are chosen again.
 */
package cn.velbelia;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import cn.velbelia.ctrl.PhotoOpenDialog;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends VelbeliaBaseFragmentActivity {
	public static String TAG = "MainActivity";

	public static int THEME = R.style.Theme_Sherlock_Light;

	private ProductListFragment mHotListFragment;

	private ImageButton mIBGenderSwitch;
	private ImageButton mIBFace = null;
	private ImageButton mIBCloth = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The no-title feature must be requested before any content view is set; requesting it
		// after setContentView throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		MobclickAgent.updateOnlineConfig(this);
		setContentView(R.layout.main_layout);

		// The update check runs unless the data from getAllData holds checkUpdate set to false; a
		// missing key counts as true.
		boolean check = getAllData().getBoolean("checkUpdate", true);

		if (check) {
			com.umeng.common.Log.LOG = true;
			UmengUpdateAgent.update(this);
		}

		// 2004: 热门商品列表
		mHotListFragment = new ProductListFragment(this,
				VelbeliaConfig.TYPE_LOOK, getHeader());
		FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// replace swaps out whatever fragment layoutRoot already holds, so a recreated activity
		// does not stack a second list.
		ft.replace(R.id.layoutRoot, mHotListFragment);
		ft.commit();
	}

	/**
	 * Inflates the list header without a parent and wires its two buttons to open the photo
	 * chooser for clothing or face. The caller hands the view to ProductListFragment.
	 */
	protected View getHeader() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.main_layout_header, null);

		mIBCloth = (ImageButton) view.findViewById(R.id.main_ib_cloth);
		mIBCloth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePhotoActivity(PhotoOpenDialog.CLOTH);
			}

		});
		mIBFace = (ImageButton) view.findViewById(R.id.main_ib_face);
		mIBFace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePhotoActivity(PhotoOpenDialog.FACE);
			}

		});
		view.setClickable(true);
		return view;
	}

	@Override
	protected void onResume() {
		// 自定义的控件实例
		LayoutInflater inflater = LayoutInflater.from(this);
		View customNav = inflater.inflate(R.layout.actionbar_home, null);
		mIBGenderSwitch = (ImageButton) customNav
				.findViewById(R.id.main_changegender_button);
		mIBGenderSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeGender();
			}
		});

		// getParent is the tab host activity, so the custom view goes on the action bar the user
		// actually sees. Started outside a tab host, getParent has no activity to return and the
		// next line fails.
		VelbeliaBaseFragmentActivity parent = (VelbeliaBaseFragmentActivity) getParent();
		ActionBar actionBar = parent.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setCustomView(customNav);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(null);
		// From Honeycomb on, the home view has the platform id; on older versions
		// ActionBarSherlock draws its own view with abs__home. Both the icon and its container are
		// hidden so no gap is left.
		int layoutId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? android.R.id.home
				: R.id.abs__home;
		View homeIcon = parent.findViewById(layoutId);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		homeIcon.setVisibility(View.GONE);

		super.onResume();
	}

	/**
	 * Only an exact Male value becomes Female; any other stored value becomes Male. The tab
	 * activity is then finished and started again with animations suppressed, so its onCreate
	 * reads the new gender and picks the matching theme.
	 */
	private void changeGender() {

		// 1001: 女, 1002: 男
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Male) {
			VelbeliaConfig.setGender(VelbeliaConfig.Female);
		} else {
			VelbeliaConfig.setGender(VelbeliaConfig.Male);
		}

		Intent intent = new Intent(getApplicationContext(),
				MainTabActivity.class);

		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);

	}

}
