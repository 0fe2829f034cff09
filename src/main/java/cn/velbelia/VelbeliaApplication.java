package cn.velbelia;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.velbelia.util.VelbeliaConfig;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;

/**
 * The application: sets up VelbeliaConfig and the ImageLoader, caches the gender, keeps the stack
 * of parent screens for up navigation and the global Bundle for large product arrays.
 */
public class VelbeliaApplication extends Application {

	private static VelbeliaApplication sInstance = null;

	/* negative until VelbeliaConfig loads it */
	private int mGender = -1;
	private Bundle mGlobalVars = new Bundle();
	private LinkedList<ClassWithData> mParents = new LinkedList<ClassWithData>();

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		VelbeliaConfig.init(this);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static VelbeliaApplication getInstance() {
		return sInstance;
	}

	/** Nothing in this version closes the screens together, so none are kept. */
	public void addActivity(Activity activity) {
	}

	public int GetGender() {
		return mGender;
	}

	public void SetGender(int nGender) {
		mGender = nGender;
	}

	public Bundle getGlobalVars() {
		return mGlobalVars;
	}

	public void pushParentActivity(Class<?> clazz, Bundle extras) {
		mParents.push(new ClassWithData(clazz, extras));
	}

	/**
	 * Returns null when the stack is empty.
	 */
	public ClassWithData popParentActivity() {
		return mParents.isEmpty() ? null : mParents.pop();
	}

	public static class ClassWithData {
		private Class<?> mClazz;
		private Bundle mExtras;

		public ClassWithData(Class<?> clazz, Bundle extras) {
			mClazz = clazz;
			mExtras = extras;
		}

		public Class<?> getClazz() {
			return mClazz;
		}

		public Bundle getExtras() {
			return mExtras;
		}
	}
}
