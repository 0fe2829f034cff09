/*
 * Checks where VelbeliaBaseFragmentActivity gets its data bundle and where up navigation leads.
 * Screen catches the intent that up navigation would start. The up helper clicks the home item and
 * reads that intent back. Screens mark themselves as parents with MarkParent, in order. Up then
 * walks back through those marks, newest first, and ends at MainTabActivity.
 */
package cn.velbelia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import cn.velbelia.AppHost;
import cn.velbelia.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen's data bundle (mAllData) and up navigation over the application's parent stack. */
@RunWith(RobolectricTestRunner.class)
public class VelbeliaBaseFragmentActivityTest {

	/** A screen whose up navigation is kept: Robolectric's system side doesn't carry it out. */
	public static class Screen extends VelbeliaBaseFragmentActivity {
		/**
		 * The last intent passed to navigateUpTo; it stays null until up is clicked.
		 */
		Intent mUp;

		@Override
		public boolean navigateUpTo(Intent upIntent) {
			mUp = upIntent;
			// Returning true reports the navigation as done, so nothing else is started.
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.bindSpiceService();
	}

	/**
	 * Returns an unstarted controller, so each test chooses between setup() and setup(saved).
	 */
	private static ActivityController<Screen> screen(Intent intent) {
		return Robolectric.buildActivity(Screen.class, intent);
	}

	private static Intent keyword(String keyword) {
		return new Intent().putExtra("keyword", keyword);
	}

	@Test
	public void dataComesFromSavedStateThenTheAllDataBundleThenTheExtras() {
		// With only extras, the extras become the data bundle. With no extras, the data bundle is
		// empty rather than null.
		assertEquals("a", screen(keyword("a")).setup().get().getAllData().getString("keyword"));
		assertTrue(screen(new Intent()).setup().get().getAllData().isEmpty());

		Bundle data = new Bundle();
		data.putString("keyword", "b");
		// An ALL_DATA bundle wins over the plain extras: "b", not "a".
		ActivityController<Screen> withBundle = screen(keyword("a").putExtra(VelbeliaBaseFragmentActivity.ALL_DATA, data)).setup();
		assertEquals("b", withBundle.get().getAllData().getString("keyword"));

		Bundle saved = new Bundle();
		withBundle.saveInstanceState(saved);
		// Saved state wins over the intent: "b", not "c".
		assertEquals("b", screen(keyword("c")).setup(saved).get().getAllData().getString("keyword"));
	}

	private static Intent up(Screen screen) {
		// A click on android.R.id.home starts up navigation, which lands in Screen.navigateUpTo.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		return screen.mUp;
	}

	@Test
	public void upGoesToTheLastMarkedParentWithItsDataThenToTheMainTabs() {
		screen(keyword("first")).setup().get().MarkParent();
		screen(keyword("list")).setup().get().MarkParent();
		Robolectric.buildActivity(VelbeliaBaseFragmentActivity.class, keyword("detail")).setup().get().MarkParent();
		// Marks are "first" and "list" on Screen, then "detail" on VelbeliaBaseFragmentActivity.
		// The screen built last is not marked.
		Screen screen = screen(new Intent()).setup().get();

		Intent up = up(screen);
		assertEquals(VelbeliaBaseFragmentActivity.class.getName(), up.getComponent().getClassName());
		assertEquals("detail", up.getBundleExtra(VelbeliaBaseFragmentActivity.ALL_DATA).getString("keyword"));
		// a screen marked again replaces its own entry
		up = up(screen);
		// "first" is gone, so the second up reaches "list". Each up uses one mark, and after the
		// last one comes the main tabs.
		assertEquals(Screen.class.getName(), up.getComponent().getClassName());
		assertEquals("list", up.getBundleExtra(VelbeliaBaseFragmentActivity.ALL_DATA).getString("keyword"));
		assertEquals(MainTabActivity.class.getName(), up(screen).getComponent().getClassName());
	}
}
