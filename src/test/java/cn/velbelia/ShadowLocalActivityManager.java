package cn.velbelia;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's ActivityThread can't launch embedded activities, so the tab
 * activities that a TabHost starts are built here, with their parent set, as Android would. Its
 * TabHost and TabSpec, which Robolectric replaces with ones that show no content, run as Android's.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private Activity mParent;
	private Map<String, Activity> mActivities = new HashMap<String, Activity>();

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		mParent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Activity activity = mActivities.get(id);
		if (activity == null) {
			@SuppressWarnings("unchecked")
			ActivityController<Activity> controller = Robolectric.buildActivity(
					(Class<Activity>) ReflectionHelpers.loadClass(mParent.getClassLoader(),
							intent.getComponent().getClassName()), intent);
			activity = controller.get();
			Shadows.shadowOf(activity).setParent(mParent);
			ReflectionHelpers.setField(Activity.class, activity, "mParent", mParent);
			controller.create().start().postCreate(null).resume();
			mActivities.put(id, activity);
		}
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return mActivities.get(id);
	}

	@Implementation
	protected void dispatchResume() {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
