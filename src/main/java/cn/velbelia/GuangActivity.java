/*
 * Shows product lists in a ViewPager whose pages stay in step with tabs on the parent activity's
 * action bar: selecting a tab moves the pager, and swiping the pager selects the tab. With
 * VelbeliaConfig.Female there are two tabs, whose pages have types TYPE_MLS and TYPE_MGJ;
 * otherwise one tab is added and the pages use TYPE_NPJ. The starting tab comes from the intent's
 * "tab" extra, and onResume sets the title, navigation mode and hidden home icon again each time
 * the screen returns.
 */
package cn.velbelia;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

/**
 * Tabbed product lists shown in the parent's action bar. The tabs and pages depend on
 * VelbeliaConfig.getGender().
 */
public class GuangActivity extends VelbeliaBaseFragmentActivity {

	private ViewPager 			mViewPager;

	/**
	 * Only selection matters; unselect and reselect do nothing. tab.getPosition() matches the
	 * pager index because tabs are added in the same order in which getItem assigns page types.
	 */
	private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mViewPager.setCurrentItem(tab.getPosition());
		}
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guang_pager_layout);

		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// ViewPager raises limits below 1 to 1, so one page on each side of the current one is
		// still kept.
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		VelbeliaBaseFragmentActivity parentActivity = (VelbeliaBaseFragmentActivity)getParent();
		final ActionBar actionbar = parentActivity.getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionbar.setSelectedNavigationItem(position);
			}
		});
		
		// set up tab
		if(VelbeliaConfig.getGender() == VelbeliaConfig.Female)
		{
			ActionBar.Tab tab = actionbar.newTab().setText(R.string.mlstk).setTabListener(mTabListener);
			actionbar.addTab(tab);
			tab = actionbar.newTab().setText(R.string.mgjtk).setTabListener(mTabListener);
			actionbar.addTab(tab);
		}else 
		{
			ActionBar.Tab tab = actionbar.newTab().setText(R.string.hot).setTabListener(mTabListener);
			actionbar.addTab(tab);
		}
		
		// Defaults to the first tab when the intent has no "tab" value; a value of 1 opens the
		// second tab, which exists only in the two-tab layout.
		actionbar.setSelectedNavigationItem(getIntent().getIntExtra("tab", 0));
		
	}

	@Override
	protected void onResume() {

		VelbeliaBaseFragmentActivity parent_activity = (VelbeliaBaseFragmentActivity)getParent();
		final ActionBar actionbar = parent_activity.getSupportActionBar();
				
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);        
		TextView t=(TextView) customNav.findViewById(R.id.actionbar_title); 
		t.setText(R.string.visit);

		actionbar.setCustomView(customNav); 
		actionbar.setTitle(R.string.visit);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(false);
		actionbar.setLogo(null); 
		// Tab mode is set only for Female, the two-tab layout; other genders get standard mode, so
		// no tab strip appears for the single tab.
		if(VelbeliaConfig.getGender() == VelbeliaConfig.Female)
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		else
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		// On Honeycomb and later the native action bar's home view is android.R.id.home; older
		// versions use ActionBarSherlock's abs__home view. Both the icon and its parent view are
		// hidden.
		View homeIcon = parent_activity.findViewById(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.id.home : R.id.abs__home);  
		if(homeIcon != null){  
		    View homeparent = (View) homeIcon.getParent();  
		    homeparent.setVisibility(View.GONE);   
		    homeIcon.setVisibility(View.GONE);  
		}
		
		super.onResume();
	}

	/**
	 * A FragmentPagerAdapter that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// -1 marks a position with no list type, and such a position gets an empty
			// SherlockFragment. For Female, position 0 gives TYPE_MLS and position 1 gives
			// TYPE_MGJ.
			int nType = -1;

			if(VelbeliaConfig.getGender() == VelbeliaConfig.Female)
			{
				if(position == 0) 
					nType = VelbeliaConfig.TYPE_MLS;
				else if(position == 1) 
					nType = VelbeliaConfig.TYPE_MGJ;
			}else
			{
				nType = VelbeliaConfig.TYPE_NPJ;				
			}

			Fragment fragment = null;

			if(nType != -1)
				fragment = new ProductListFragment(GuangActivity.this, nType);
			else 
				fragment = new SherlockFragment();

			return fragment;
		}

		@Override
		public int getCount() {
			// Only the Male gender gets a single page; any other value gives two.
			return (VelbeliaConfig.getGender() == VelbeliaConfig.Male) ? 1:2;
		}
	}	
}
