/*
 * Hosts the four main screens as activity-backed tabs and switches between them from an options
 * menu rather than from the tab strip, which is hidden. Selecting a menu item sets the current tab
 * and invalidates the menu. onPrepareOptionsMenu then resets every tab item's icon from the
 * current tab and the stored gender. The TAB_INDEX constants must match the order in which
 * onCreate adds the tabs: home, category, visit, more. Finishing from any other tab first returns
 * to home, and only a finish from home closes the activity.
 */
package cn.velbelia;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.update.UmengUpdateAgent;

@SuppressWarnings("deprecation")
public class MainTabActivity extends VelbeliaBaseFragmentActivity {

	// 底部标签的索引
	static final int TAB_INDEX_HOME = 0;
	static final int TAB_INDEX_CATEGORY = 1;
	static final int TAB_INDEX_VISIT = 2;
	static final int TAB_INDEX_SETTING = 3;
	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 1001: 女
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
			// The theme is chosen after super.onCreate but before setContentView, so the layout
			// inflates with it. Only 1001 gets VelbeliaTheme; every other value gets the male theme.
			setTheme(R.style.VelbeliaTheme);
		} else {
			setTheme(R.style.VelbeliaThemeMale);
		}

		setContentView(R.layout.tab_activity);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// Single mode pauses the tab that is left and resumes the one that comes back, so each
		// tab's onResume runs every time it shows. dispatchResume must run before setup so the
		// tab activities can be resumed.
		LocalActivityManager activityManager = new LocalActivityManager(this,
				true);
		activityManager.dispatchResume();

		// setup with an activity manager is required before adding tabs whose content is an
		// Intent; without it addTab throws.
		mTabHost.setup(activityManager);

		mTabHost.addTab(mTabHost
				.newTabSpec("home")
				.setIndicator(getString(R.string.home))
				.setContent(new Intent(this, MainActivity.class)));
		// 分类
		mTabHost.addTab(mTabHost
				.newTabSpec("category")
				.setIndicator(getString(R.string.category))
				.setContent(new Intent(this, CategoryActivity.class)));
		// 逛
		mTabHost.addTab(mTabHost
				.newTabSpec("visit")
				.setIndicator(getString(R.string.visit))
				.setContent(new Intent(this, GuangActivity.class)));
		// 更多
		mTabHost.addTab(mTabHost
				.newTabSpec("more")
				.setIndicator(getString(R.string.more))
				.setContent(new Intent(this, SettingActivity.class)));

		// The built-in tab strip is hidden, so tabs are reached only through the menu items
		// handled below.
		findViewById(android.R.id.tabs).setVisibility(View.GONE);

		// The flag defaults to true, and the restart in MainActivity.changeGender passes no extra,
		// so a gender switch also runs the update check.
		boolean check = getIntent().getBooleanExtra("checkUpdate", true);
		if (check) {
			com.umeng.common.Log.LOG = true;
			UmengUpdateAgent.update(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tab_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after each invalidateOptionsMenu, so every menu item is refreshed against the tab
		// now shown.
		for (int i = 0; i < menu.size(); i++) {
			refreshTabIcon(menu.getItem(i), mTabHost.getCurrentTab());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items outside tab_group are left untouched. The current tab's item gets the active icon for
	 * the gender, and every other tab item gets the plain one. For example, with tab 2 shown and
	 * Female set, the visit item gets woman_active_guang, while home, category and more get
	 * icon_home, icon_category and icon_more.
	 */
	private void refreshTabIcon(final MenuItem item, final int currentTab) {
		final int groupId = item.getGroupId();

		if (groupId == R.id.tab_group) { // 如果是底部选项卡分组
			final int id = item.getItemId();
			switch (id) {
			case R.id.tab_menu_home:
				item.setIcon(currentTab == TAB_INDEX_HOME ? 
						(VelbeliaConfig.getGender() == VelbeliaConfig.Female ?
								R.drawable.woman_active_home : R.drawable.man_active_home)
						: R.drawable.icon_home);
				break;
			case R.id.tab_menu_category:
				item.setIcon(currentTab == TAB_INDEX_CATEGORY ? 
						(VelbeliaConfig.getGender() == VelbeliaConfig.Female ?
								R.drawable.woman_active_category : R.drawable.man_active_category)
								: R.drawable.icon_category);
				break;
			case R.id.tab_menu_visit:
				item.setIcon(currentTab == TAB_INDEX_VISIT ?
						(VelbeliaConfig.getGender() == VelbeliaConfig.Female ?
								R.drawable.woman_active_guang : R.drawable.man_active_guang)
								: R.drawable.icon_guang);
				break;
			case R.id.tab_menu_setting:
				item.setIcon(currentTab == TAB_INDEX_SETTING ? 
						(VelbeliaConfig.getGender() == VelbeliaConfig.Female ?
								R.drawable.woman_active_more : R.drawable.man_active_more)
								: R.drawable.icon_more);
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int groupId = item.getGroupId();
		if (groupId == R.id.tab_group) { // 如果是底部选项卡分组
			final int id = item.getItemId();
			switch (id) {
			case R.id.tab_menu_home:
				mTabHost.setCurrentTab(TAB_INDEX_HOME);
				break;
			case R.id.tab_menu_category:
				mTabHost.setCurrentTab(TAB_INDEX_CATEGORY);
				break;
			case R.id.tab_menu_visit:
				mTabHost.setCurrentTab(TAB_INDEX_VISIT);
				break;
			case R.id.tab_menu_setting:
				mTabHost.setCurrentTab(TAB_INDEX_SETTING);
				break;
			default:
				break;
			}
			// Forces onPrepareOptionsMenu to run again so the icons follow the new tab.
			invalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		// From any tab but home, finishing only switches back to home and refreshes the icons; the
		// activity closes only when home is already shown.
		if (mTabHost.getCurrentTab() == TAB_INDEX_HOME) {
			super.finish();
			return;
		}
		mTabHost.setCurrentTab(TAB_INDEX_HOME);
		invalidateOptionsMenu();

	}

}
