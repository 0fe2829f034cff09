/*
 * Holds app-wide settings behind static methods: fixed cache durations, the user's gender and the
 * server host chosen from it. Gender is kept in the application object and persisted in default
 * SharedPreferences. init must therefore be called with a Context before getGender, setGender or
 * getHttpHostName.
 */
package cn.velbelia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.velbelia.VelbeliaApplication;

public class VelbeliaConfig {
	public VelbeliaConfig() {		
	}
	
	public static void init(Context ctx)
	{
		setS_m_ctx(ctx);
	}

	/**
	 * 24 hours, i.e. 86,400,000 ms.
	 */
	public static long getProductDetailCacheDuration() {

		return 24 * 60 * 60 * 1000;

	}

	public static long getProductListCacheDuration() { 

		return 60 * 60 * 1000;
	}

	private static Context s_m_ctx = null;
	
	public static final int Female = 1001, Male = 1002;
	public static int getGender()
	{
		VelbeliaApplication app = (VelbeliaApplication)s_m_ctx.getApplicationContext();
		int nGender = app.GetGender();
		// A negative value means the application holds no gender yet. It is then loaded once from
		// preferences, defaulting to Female, and any other stored number also becomes Female.
		if (nGender < 0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getS_m_ctx());
			nGender = pref.getInt("gender", Female);
			if (nGender != Female && nGender != Male)
				nGender = Female;
			app.SetGender(nGender);
		}
		return nGender;
	}
	public static void setGender(int nGender)
	{
		VelbeliaApplication app = (VelbeliaApplication)s_m_ctx.getApplicationContext();
		
		if (nGender != Female && nGender != Male)
			nGender = Female;

		app.SetGender(nGender);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getS_m_ctx());
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("gender", nGender);
		// commit writes synchronously on the calling thread.
		editor.commit();		
	}
	
	public static String getHttpHostName()
	{
		if (getGender() == Male)
		{
			return "http://man.shop-search.example";
		}
		else
		{
			return "http://shop-search.example";
		}
	}

	public static Context getS_m_ctx() {
		return s_m_ctx;
	}

	public static void setS_m_ctx(Context s_m_ctx) {
		VelbeliaConfig.s_m_ctx = s_m_ctx;
	}
	
	public static final int TYPE_COMM = 2001;			
	public static final int TYPE_MGJ = 2002;				// mgj 
	public static final int TYPE_MLS = 2003;						// mls
	public static final int TYPE_LOOK = 2004;	
	public static final int TYPE_NPJ = 2005;	
	
}
