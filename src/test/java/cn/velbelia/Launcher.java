/*
 * Runs one Robolectric method that follows the real launch path. It binds the spice service,
 * builds the launcher activity, lets two seconds of main-looper time pass, and then builds the
 * activity the splash asked for from that intent. It waits up to twenty seconds for the home grid
 * to fill before printing.
 */
package cn.velbelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import cn.velbelia.lib.ProductGridView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches StartPageActivity in Robolectric, goes on to
 * MainTabActivity and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		AppHost.bindSpiceService();
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// idleFor moves the looper clock forward, so the delayed switch from the splash runs
		// without real waiting. If nothing has been started by then, next is null and the next
		// line throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = AppHost.next();
		System.out.println("splash done, starting " + next.getComponent().getClassName());

		final MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		final TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
		final MainActivity home = (MainActivity) AppHost.currentTab(tabHost);
		final ProductGridView grid = (ProductGridView) home.findViewById(R.id.header_grid_view);
		assertTrue("home feed loaded", AppHost.waitFor(() -> AppHost.products(grid) > 0, 20000));

		System.out.println("tab shown: " + tabHost.getCurrentTabTag());
		System.out.println("screen texts: " + AppHost.visibleTexts(tabs.getWindow().getDecorView()));
		System.out.println("products loaded: " + AppHost.products(grid));
	}
}
