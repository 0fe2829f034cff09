/*
 * Drives MainTabActivity and its embedded tab activities against the server the spice service
 * reaches. Results are checked through views, started intents and toasts. openTabs keeps each
 * controller in opened so tearDown can close it; tabs and tabHost always point at the last one
 * built. Asynchronous results are awaited with AppHost.waitFor, which runs the main looper.
 * Started activities are read one at a time from the application's queue with AppHost.next, so
 * each test takes the intents in the order the app issued them.
 */
package cn.velbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.ActionBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-6 of shared/JOBS.md: launch, main tabs, hot list, gender switch, categories, visit feeds. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	/**
	 * The Robolectric application, used here for system services such as connectivity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainTabActivity tabs;
	private TabHost tabHost;
	/**
	 * Every controller that openTabs builds, including the tabs restarted by the gender test.
	 */
	private final List<ActivityController<MainTabActivity>> opened = new ArrayList<ActivityController<MainTabActivity>>();

	@Before
	public void setUp() throws Exception {
		AppHost.bindSpiceService();
	}

	/** Takes the tabs' windows down, so no later frame measures their views under another gender. */
	@After
	public void tearDown() {
		for (ActivityController<MainTabActivity> opened : this.opened) {
			opened.pause().stop().destroy();
		}
	}

	private void openTabs(Intent intent) {
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent);
		opened.add(controller);
		// setup runs create, start, postCreate, resume and visible, so the home tab is already
		// shown when this returns.
		tabs = controller.setup().get();
		tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
	}

	/** Taps a tab item of the action bar menu; returns the activity the tab shows. */
	@SuppressWarnings("unchecked")
	private <T> T tapTab(int itemId) {
		tabs.findViewById(itemId).performClick();
		// Idling lets the work the click posted finish before the current tab is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) AppHost.currentTab(tabHost);
	}

	private int tabIcon(int itemId) {
		// The menu item view is reached by reflection for its MenuItem. The shadow of the item's
		// icon tells which drawable resource the icon was made from.
		MenuItem item = ReflectionHelpers.callInstanceMethod(tabs.findViewById(itemId), "getItemData");
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	private static Product product(ProductGridView grid, int index) {
		// Adapter positions count the header rows first, so index 0 is the first product after the
		// headers.
		return (Product) grid.getAdapter().getItem(grid.getHeaderViewsCount() + index);
	}

	private static void assertDetail(Intent detail, int type, int productId) {
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// A missing type extra reads as 0, which fails against any nonzero expected type.
		assertEquals(type, detail.getIntExtra("type", 0));
		assertEquals(productId, ((Product) detail.getParcelableExtra("product")).getId());
	}

	@Test
	public void launchShowsTheSplashOfTheGenderThenTheMainTabs() throws Exception {
		// Set before the launcher activity is built, so the splash is made for the male gender.
		VelbeliaConfig.setGender(VelbeliaConfig.Male);
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// start_page_layout_man: the blue splash
		View splash = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0xFFE3F2FD, ((ColorDrawable) splash.getBackground()).getColor());
		// Nothing starts while the splash delay is still pending on the looper.
		assertNull(AppHost.next());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent home = AppHost.next();
		assertEquals(MainTabActivity.class.getName(), home.getComponent().getClassName());
		// The splash finishes itself, so back from the tabs does not return to it.
		assertTrue(start.isFinishing());
		// the startup step ran: the last update check is more than three days old, so the tabs check
		assertTrue(home.getBooleanExtra("checkUpdate", false));

		// a first start offline opens the network settings, and back from them the tabs
		start.getSharedPreferences("firstx_pref", 0).edit().clear().commit();
		// Every network reported by the connectivity manager is marked disconnected, so the app
		// sees itself offline.
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		StartPageActivity offline = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The settings screen is started for a result. Answering RESULT_CANCELED and idling lets
		// the app go on to the tabs, which AppHost.started waits for among the started intents.
		Intent settings = shadowOf(offline).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		shadowOf(offline).receiveResult(settings, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppHost.started(MainTabActivity.class);
	}

	@Test
	public void tabMenuSwitchesTabsWithGenderIconsAndBackReturnsHome() {
		openTabs(new Intent());
		// An empty intent opens the tabs on the home tab, and the woman icons show the gender is
		// female.
		assertEquals("home", tabHost.getCurrentTabTag());
		assertEquals(R.drawable.woman_active_home, tabIcon(R.id.tab_menu_home));

		CategoryActivity category = tapTab(R.id.tab_menu_category);
		assertEquals(R.drawable.woman_active_category, tabIcon(R.id.tab_menu_category));
		assertEquals(R.drawable.icon_home, tabIcon(R.id.tab_menu_home));
		// The gender button is present only while home is shown; on the category tab it cannot be
		// found.
		assertNull(tabs.findViewById(R.id.main_changegender_button));
		// each tab sets up the one bar each time it shows; an embedded tab has none of its own
		assertTrue(!category.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
		tapTab(R.id.tab_menu_home);
		assertTrue(tabs.findViewById(R.id.main_changegender_button).isShown());
		assertTrue(tapTab(R.id.tab_menu_visit) instanceof GuangActivity);
		// Back from the visit tab returns home. The bar then leaves the visit tab's bar tabs for
		// standard navigation, and the gender button shows again.
		tabs.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, tabs.getSupportActionBar().getNavigationMode());
		assertTrue(tabs.findViewById(R.id.main_changegender_button).isShown());
		assertTrue(tapTab(R.id.tab_menu_setting) instanceof SettingActivity);
		assertEquals(R.drawable.woman_active_more, tabIcon(R.id.tab_menu_setting));

		// Back from settings goes to home rather than closing the tabs. Only the current tab's
		// icon is the gendered active one.
		tabs.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("home", tabHost.getCurrentTabTag());
		assertEquals(R.drawable.woman_active_home, tabIcon(R.id.tab_menu_home));
		assertEquals(R.drawable.icon_more, tabIcon(R.id.tab_menu_setting));
		assertTrue(!tabs.isFinishing());
	}

	@Test
	public void hotListShowsTheLookFeedPagesOnScrollAndOpensADetail() throws Exception {
		openTabs(new Intent());
		MainActivity home = (MainActivity) AppHost.currentTab(tabHost);
		ProductGridView grid = (ProductGridView) home.findViewById(R.id.header_grid_view);
		// The extra half second of looper time, whose result is ignored, lets a second request for
		// page 1 land, so the exact count of 30 catches a double load.
		assertTrue(AppHost.waitFor(() -> AppHost.products(grid) >= 30, 20000));
		AppHost.waitFor(() -> false, 500);
		// page 1 once: products 1..30 of the female feed, in order
		assertEquals(30, AppHost.products(grid));
		assertEquals(1, product(grid, 0).getId());
		assertEquals(30, product(grid, 29).getId());

		// The click goes to the adapter position just after the header rows, which is the first
		// product.
		AppHost.click(grid, grid.getHeaderViewsCount());
		assertDetail(AppHost.next(), VelbeliaConfig.TYPE_LOOK, 1);

		// Each drag pulls the grid past its end. Up to 15 tries with 200 ms of looper time each
		// give the next page time to arrive, and the loop stops once a 31st product shows.
		for (int i = 0; i < 15 && AppHost.products(grid) < 31; i++) {
			AppHost.dragUp(grid);
			AppHost.waitFor(() -> false, 200);
		}
		// The next page adds one product, id 31, after the first 30.
		assertEquals(31, AppHost.products(grid));
		assertEquals(31, product(grid, 30).getId());
	}

	/** Offline, each feed that fails opens one error screen. */
	@Test
	public void offlineEachFailedFeedOpensOneErrorScreen() throws Exception {
		// Every network is marked disconnected, so each feed request fails.
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// pages the grids fetched in other tests stay in their memory cache
		ReflectionHelpers.<LruCache<?, ?>>getStaticField(ProductGridAdapter.class, "mCache").evictAll();
		openTabs(new Intent());
		// Offline, the home feed fails and opens exactly one error screen.
		assertEquals(1, errorScreens(1));
		tapTab(R.id.tab_menu_visit);
		// The female visit tab loads two feeds. Each fails once, so two more screens open, and
		// home's failure does not open another.
		assertEquals(2, errorScreens(2));
	}

	/** The error screens the app opens, counted until the expected number opened and a second more. */
	private int errorScreens(int expected) throws Exception {
		// An array, so the lambda can change the count.
		int[] screens = { 0 };
		Callable<Boolean> count = () -> {
			// Takes every started intent from the queue and counts only the error screens, passing
			// over all others.
			for (Intent next; (next = AppHost.next()) != null; )
				if (next.getComponent().getClassName().equals(ReportErrorActivity.class.getName()))
					screens[0]++;
			return screens[0] >= expected;
		};
		AppHost.waitFor(count, 10000);
		// After the expected count is reached, one more second lets any extra screen open, and the
		// last call counts it. A duplicate therefore makes the result exceed expected.
		AppHost.waitFor(() -> false, 1000);
		count.call();
		return screens[0];
	}

	@Test
	public void genderButtonFlipsGenderAndRestartsTheTabsMale() throws Exception {
		openTabs(new Intent());
		MainActivity home = (MainActivity) AppHost.currentTab(tabHost);
		// Each tab sets up the bar when it shows, so visiting every tab first checks that the
		// button still works afterwards.
		visitEveryTabAndComeHome();
		// The default female gender flips to male.
		tabs.findViewById(R.id.main_changegender_button).performClick();

		assertEquals(VelbeliaConfig.Male, VelbeliaConfig.getGender());
		// The switch finishes the home tab activity and asks for a fresh MainTabActivity instead
		// of changing the screens in place.
		assertTrue(home.isFinishing());
		Intent restart = AppHost.next();
		assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());

		// The restart intent builds a second tabs activity, whose theme now gives the male action
		// bar style.
		openTabs(restart);
		TypedValue barStyle = new TypedValue();
		tabs.getTheme().resolveAttribute(android.R.attr.actionBarStyle, barStyle, true);
		assertEquals(R.style.VelbeliaActionBarMale, barStyle.resourceId);
		assertEquals(R.drawable.man_active_home, tabIcon(R.id.tab_menu_home));
		ProductGridView grid = (ProductGridView) AppHost.currentTab(tabHost).findViewById(R.id.header_grid_view);
		// The male home feed has 15 products, the first with id 48, whose image URLs are on the
		// male host.
		assertTrue(AppHost.waitFor(() -> AppHost.products(grid) == 15, 20000));
		assertEquals(48, product(grid, 0).getId());
		assertTrue(product(grid, 0).getSmallImgUrl().startsWith("http://man.shop-search.example/"));

		visitEveryTabAndComeHome();
		// Flipping again returns to female and restarts the tabs again, so the switch works both
		// ways.
		tabs.findViewById(R.id.main_changegender_button).performClick();
		assertEquals(VelbeliaConfig.Female, VelbeliaConfig.getGender());
		assertEquals(MainTabActivity.class.getName(), AppHost.next().getComponent().getClassName());
	}

	private void visitEveryTabAndComeHome() {
		tapTab(R.id.tab_menu_category);
		tapTab(R.id.tab_menu_visit);
		tapTab(R.id.tab_menu_setting);
		tapTab(R.id.tab_menu_home);
	}

	@Test
	public void categoriesShowBundledArraysAndOpenTextSearch() {
		openTabs(new Intent());
		CategoryActivity category = tapTab(R.id.tab_menu_category);
		Resources res = category.getResources();
		String[] names = res.getStringArray(R.array.default_categorys_names);
		String[] cells = res.getStringArray(R.array.default_categorys);

		RadioGroup radios = (RadioGroup) category.findViewById(R.id.category_radiogroup);
		// The radio group holds one button per bundled category name.
		assertEquals(names.length, radios.getChildCount());
		assertEquals(names[1], ((RadioButton) radios.getChildAt(1)).getText().toString());
		// Tapping the second button fills the grid from the bundled cells array. Its first visible
		// text is the first cell.
		radios.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) category.findViewById(R.id.gridView1);
		assertEquals(cells.length, grid.getAdapter().getCount());
		assertEquals(cells[0], AppHost.visibleTexts(grid).get(0));

		// Tapping cell 1 starts a text search with that cell's text as its keyword.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent search = AppHost.next();
		assertEquals(SearchTextActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(cells[1], search.getStringExtra("keyword"));

		EditText keyword = (EditText) category.findViewById(R.id.category_edittext);
		keyword.setText("甜美 粉色");
		// The search action on the edit text searches the typed words as they are, space included.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("甜美 粉色", AppHost.next().getStringExtra("keyword"));

		keyword.setText("");
		// Empty text starts nothing and instead shows the search hint as a toast.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(AppHost.next());
		assertEquals(res.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());

		// back from the search, the screen starts again with one set of buttons, the first checked
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		// These calls take the screen from pause back to resume, as returning from the search
		// activity does. The buttons must not be added a second time.
		system.callActivityOnPause(category);
		system.callActivityOnStop(category);
		system.callActivityOnRestart(category);
		system.callActivityOnStart(category);
		system.callActivityOnResume(category);
		assertEquals(names.length, radios.getChildCount());
		assertEquals(0, radios.getCheckedRadioButtonId());
		radios.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the second button again shows the same cells as before.
		assertEquals(cells[0], AppHost.visibleTexts(grid).get(0));
	}

	/** The product grids of the visit pager, by page. */
	private static List<ProductGridView> pages(GuangActivity visit) {
		// Pager children are ordered by attachment, not by page. Each grid is therefore inserted
		// before the first one whose parent lies further right, giving page order by left edge.
		ViewPager pager = (ViewPager) visit.findViewById(R.id.pager);
		List<ProductGridView> grids = new ArrayList<ProductGridView>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ProductGridView grid = (ProductGridView) pager.getChildAt(i).findViewById(R.id.header_grid_view);
			int at = 0;
			while (at < grids.size() && ((View) grids.get(at).getParent()).getLeft() < pager.getChildAt(i).getLeft()) {
				at++;
			}
			grids.add(at, grid);
		}
		return grids;
	}

	@Test
	public void visitShowsMlsAndMgjTabsForFemaleAndProductsOpenDetail() throws Exception {
		openTabs(new Intent());
		GuangActivity visit = tapTab(R.id.tab_menu_visit);
		ActionBar bar = tabs.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals(visit.getString(R.string.mlstk), bar.getTabAt(0).getText());
		assertEquals(visit.getString(R.string.mgjtk), bar.getTabAt(1).getText());
		List<ProductGridView> grids = pages(visit);
		assertEquals(2, grids.size());
		// Each female page loads 8 products. The first page's products carry an mls id string; the
		// second page's have numeric ids and open a detail of TYPE_MGJ.
		assertTrue(AppHost.waitFor(() -> AppHost.products(grids.get(0)) == 8 && AppHost.products(grids.get(1)) == 8, 20000));
		assertEquals("1650032", product(grids.get(0), 0).getMlsId());
		assertEquals(40, product(grids.get(1), 0).getId());
		AppHost.click(grids.get(1), grids.get(1).getHeaderViewsCount());
		assertDetail(AppHost.next(), VelbeliaConfig.TYPE_MGJ, 40);
	}

	@Test
	public void visitShowsOneNpjTabForMale() throws Exception {
		// Set before the tabs open, so the visit tab is built for male: one bar tab titled with
		// the hot string, and one page of 10 products starting at id 63.
		VelbeliaConfig.setGender(VelbeliaConfig.Male);
		openTabs(new Intent());
		GuangActivity visit = tapTab(R.id.tab_menu_visit);
		ActionBar bar = tabs.getSupportActionBar();
		assertEquals(1, bar.getTabCount());
		assertEquals(visit.getString(R.string.hot), bar.getTabAt(0).getText());
		List<ProductGridView> male = pages(visit);
		assertEquals(1, male.size());
		assertTrue(AppHost.waitFor(() -> AppHost.products(male.get(0)) == 10, 20000));
		assertEquals(63, product(male.get(0), 0).getId());
	}
}
