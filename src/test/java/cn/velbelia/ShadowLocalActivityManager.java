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
 * activities that a TabHost starts are built here, with their parent and window container set, as
 * Android would; in single mode the tab that is left pauses and the one that comes back resumes. Its
 * TabHost and TabSpec, which Robolectric replaces with ones that show no content, run as Android's.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private Activity mParent;
	private boolean mSingleMode;
	private String mResumed;
	private Map<String, ActivityController<Activity>> mActivities = new HashMap<String, ActivityController<Activity>>();

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		mParent = parent;
		mSingleMode = singleMode;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		if (mSingleMode && mResumed != null && !mResumed.equals(id)) {
			mActivities.get(mResumed).pause();
		}
		ActivityController<Activity> controller = mActivities.get(id);
		if (controller == null) {
			@SuppressWarnings("unchecked")
			ActivityController<Activity> created = Robolectric.buildActivity(
					(Class<Activity>) ReflectionHelpers.loadClass(mParent.getClassLoader(),
							intent.getComponent().getClassName()), intent);
			controller = created;
			Activity activity = controller.get();
			Shadows.shadowOf(activity).setParent(mParent);
			ReflectionHelpers.setField(Activity.class, activity, "mParent", mParent);
			activity.getWindow().setContainer(mParent.getWindow());
			controller.create().start().postCreate(null).resume();
			mActivities.put(id, controller);
		} else if (mSingleMode && !id.equals(mResumed)) {
			controller.resume();
		}
		mResumed = id;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<Activity> controller = mActivities.get(id);
		return controller == null ? null : controller.get();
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
