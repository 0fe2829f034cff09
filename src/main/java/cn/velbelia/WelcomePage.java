/*
 * Shows the welcome screens. A ViewPager with a line indicator pages through four
 * WelcomePageFragment pages, which WelcomeFragmentAdapter builds. A broadcast receiver finishes
 * the activity when an "ExitApp" broadcast arrives. The receiver is registered in onResume and
 * unregistered in onDestroy.
 */
package cn.velbelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class WelcomePage extends FragmentActivity{
	ViewPager mPager;
	PageIndicator mIndicator;
	ArrayList<Fragment> m_pagerList;
	WelcomeFragmentAdapter m_Adapter = null;
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收到广播，销毁Activity
			WelcomePage.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.welcome_page_layout);
		
		m_Adapter = new WelcomeFragmentAdapter(getSupportFragmentManager());
		
		mPager = (ViewPager)findViewById(R.id.welcome_pager);
		mPager.setOffscreenPageLimit(0);
		mPager.setAdapter(m_Adapter);
		
		mIndicator = (LinePageIndicator) findViewById(R.id.welcome_indicator);
		mIndicator.setViewPager(mPager);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume to the Umeng analytics agent.
		MobclickAgent.onResume(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, filter); 
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	public class WelcomeFragmentAdapter extends FragmentPagerAdapter
	{

		public WelcomeFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// A new fragment is made for each position asked for, and the position goes into its
			// arguments.
			return new WelcomePageFragment(position);
		}

		@Override
		public int getCount() {
			// The count is fixed at four, matching the positions 0 to 3 that WelcomePageFragment
			// draws.
			return 4;
		}
	}
}
