/*
 * Robolectric tests that drive the More-tab settings screen, app sharing, feedback, the newer
 * error screen, the welcome guide and a set of static helpers the way a user or caller would. Each
 * test builds its activity, performs clicks or calls, then checks the intents recorded through
 * AppHost.next(), toasts, download requests, preferences or cache keys. Work that finishes off the
 * main thread, such as cache writes, is awaited with AppHost.waitFor or the done helper rather
 * than assumed complete. The only state the tests share is the application field; the spice
 * binding is redone before every test.
 */
package cn.velbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.velbelia.ctrl.VelbeliaSearchView;
import cn.velbelia.lib.ImageAdapterVelbeliaPicActivity;
import cn.velbelia.object.Product;
import cn.velbelia.util.HttpUtil;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.LocalCache;
import cn.velbelia.util.UrlUtil;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.widget.SearchView;
import com.octo.android.robospice.SpiceManager;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18-22 and 31 of shared/JOBS.md, each started the way a user (or a caller) starts it. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	/**
	 * The Robolectric application: the source of resource strings for the expected toasts and
	 * texts, and the context for intents and cache files.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Redone before every test, since each test builds its own activities and some of them,
		// the error screen among them, use a SpiceManager.
		AppHost.bindSpiceService();
	}

	/**
	 * Clicks the view with the given id on the activity. The wait that follows has a condition
	 * that is already true and a zero limit, so it returns at once and only stands between the
	 * click and the caller's checks.
	 */
	private void clickOn(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		AppHost.waitFor(() -> true, 0);
	}

	/**
	 * Fails the test if the future is not done within 10000 ms, so the get() that follows cannot
	 * block.
	 */
	private static <T> T done(Future<T> future) throws Exception {
		assertTrue(AppHost.waitFor(future::isDone, 10000));
		return future.get();
	}

	@Test
	public void settingsOnTheMoreTab() throws Exception {
		// The "checkUpdate" extra is false so that building the tab activity does not also run its
		// update check.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("checkUpdate", false)).setup().get();
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.tab_menu_setting));
		// Selecting the menu item switches tabs; this call stands between the switch and the
		// lookup of the current tab's activity.
		AppHost.waitFor(() -> true, 0);
		Activity more = AppHost.currentTab((TabHost) tabs.findViewById(android.R.id.tabhost));
		assertTrue(more instanceof SettingActivity);
		assertTrue(AppHost.visibleTexts(tabs.getWindow().getDecorView()).contains("更多"));
		View redPoint = more.findViewById(R.id.grade_red_point);
		// The grade red point shows at first and is checked again after the grade click, where it
		// must be GONE.
		assertEquals(View.VISIBLE, redPoint.getVisibility());
		// the settings header, then the apps of the online settings file
		ListView ads = (ListView) more.findViewById(R.id.ad_apps);
		assertEquals(4, ads.getAdapter().getCount());
		assertTrue(AppHost.visibleTexts(ads).containsAll(List.of("穿搭日记", "每天一套搭配灵感", "12800人已下载")));
		ads.findViewById(R.id.btn_down).performClick();
		// The first press of the download button is request 0 of the shadow DownloadManager. The
		// recycled-row press below becomes request 1.
		DownloadManager.Request request = shadowOf((DownloadManager) more.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals("http://shop-search.example/apk/outfit.apk", shadowOf(request).getUri().toString());
		// The destination is the public Downloads directory plus a VelbeliaDownload subfolder,
		// with the file named after the app's title plus ".apk".
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/VelbeliaDownload"), "穿搭日记.apk"),
				new File(shadowOf(request).getDestination().getPath()));
		// a row that the list recycles downloads the app it shows now
		ListAdapter apps = ads.getAdapter();
		// Row 1's view is handed in as convertView for position 3, so the adapter must rebind the
		// button to the item at position 3. The second request must therefore carry that app's APK
		// rather than the first one's.
		apps.getView(3, apps.getView(1, null, ads), ads).findViewById(R.id.btn_down).performClick();
		request = shadowOf((DownloadManager) more.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(1);
		assertEquals("http://shop-search.example/apk/closet.apk", shadowOf(request).getUri().toString());
		while (AppHost.next() != null) ;

		clickOn(more, R.id.weibo);
		assertEquals(app.getString(R.string.follow_suc), ShadowToast.getTextOfLatestToast());
		clickOn(more, R.id.share_app);
		assertEquals(ShareAppActivity.class.getName(), AppHost.next().getComponent().getClassName());
		clickOn(more, R.id.feedback);
		assertEquals(UmConversationActivity.class.getName(), AppHost.next().getComponent().getClassName());
		clickOn(more, R.id.renew);
		assertEquals(app.getString(R.string.update_newest), ShadowToast.getTextOfLatestToast());
		clickOn(more, R.id.grade);
		assertEquals("market://details?id=cn.velbelia", AppHost.next().getDataString());
		assertEquals(View.GONE, redPoint.getVisibility());
		// getBoolean defaults to true, so the assertion holds only if the grade click really wrote
		// false under "grade_red_point_new".
		assertFalse(more.getSharedPreferences(SettingActivity.PREFS_NAME, 0)
				.getBoolean("grade_red_point_new", true));
	}

	@Test
	public void shareTheApp() throws Exception {
		ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class,
				new Intent(app, ShareAppActivity.class)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) share.findViewById(R.id.shareapp_apps_grid);
		// The grid offers six share targets. All six are clicked, and afterwards the logo file
		// must exist with data in it.
		assertEquals(6, grid.getAdapter().getCount());
		String text = app.getString(R.string.main_share_text);
		for (int i = 0; i < 6; i++) {
			grid.performItemClick(null, i, i);
		}
		assertTrue(new File(Environment.getExternalStorageDirectory(), "velbelia/bmp/logo.jpg").length() > 0);
		// The first two intents started by the six clicks are, in order, the SMS one and the mail
		// one. Both must carry the main_share_text string.
		Intent sms = AppHost.next(), mail = AppHost.next();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(text, sms.getStringExtra("sms_body"));
		assertEquals("message/rfc822", mail.getType());
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sendFeedback() throws Exception {
		UmConversationActivity talk = Robolectric.buildActivity(UmConversationActivity.class,
				new Intent(app, UmConversationActivity.class)).setup().get();
		ListView list = (ListView) talk.findViewById(R.id.conversation_list);
		EditText reply = (EditText) talk.findViewById(R.id.conversation_reply);
		// Text made only of spaces counts as empty: a toast appears and the conversation list
		// stays at 0 items.
		reply.setText("  ");
		clickOn(talk, R.id.conversation_send);
		assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		reply.setText("尺码偏小 ");
		clickOn(talk, R.id.conversation_send);
		// The trailing space of the typed text is gone in the list item, so the text is trimmed
		// before it is added. The reply box is then cleared to "".
		assertEquals("尺码偏小", list.getAdapter().getItem(0));
		assertEquals("", reply.getText().toString());
	}

	@Test
	public void errorScreenClearsTheCache() throws Exception {
		ReportErrorActivity error = Robolectric.buildActivity(ReportErrorActivity.class,
				new Intent(app, ReportErrorActivity.class).putExtra("error",
						app.getString(R.string.error_backend_unkonw))).setup().get();
		assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_backend_unkonw)));
		SpiceManager spice = error.getSpiceManager();
		// a feed page as the home tab caches it, under its URL
		String page = "http://shop-search.example/look?type=json&count=30&p=1";
		// Fills the cache the way the home feed would, so the button press below has one key, the
		// page URL, to remove.
		done(spice.putDataInCache(page, "{\"items\":[]}"));
		assertEquals(Collections.singletonList(page), done(spice.getAllCacheKeys(String.class)));
		ViewGroup content = (ViewGroup) error.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(MainTabActivity.class.getName(), AppHost.next().getComponent().getClassName());
		// the removal runs on the spice manager's thread pool
		assertTrue(AppHost.waitFor(() -> done(spice.getAllCacheKeys(String.class)).isEmpty(), 5000));
	}

	@Test
	public void welcomeGuide() throws Exception {
		ActivityController<WelcomePage> controller = Robolectric.buildActivity(WelcomePage.class).setup();
		WelcomePage welcome = controller.get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
		LinePageIndicator lines = (LinePageIndicator) welcome.findViewById(R.id.welcome_indicator);
		// The guide has four pages; only the last, index 3, shows its start button.
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			lines.setCurrentItem(page);
			AppHost.waitFor(() -> true, 0);
			// getFragments() is indexed by page number here, which relies on the pager having
			// added page fragments in order as the indicator moved forward.
			View start = welcome.getSupportFragmentManager().getFragments().get(page).getView()
					.findViewById(R.id.welcomestart);
			// The start button is pressed only on the last page, and that press must open
			// MainTabActivity.
			assertEquals(page == 3, start.getVisibility() == View.VISIBLE);
			if (page == 3)
				start.performClick();
		}
		assertEquals(MainTabActivity.class.getName(), AppHost.next().getComponent().getClassName());

		// turned, the guide makes its pages again, the last one with its button
		controller.recreate();
		// After recreate not every restored fragment need have a view, so null views are skipped.
		// Any one page with the button visible is enough.
		boolean startShown = false;
		for (Fragment page : controller.get().getSupportFragmentManager().getFragments())
			startShown |= page.getView() != null && page.getView().findViewById(R.id.welcomestart).getVisibility() == View.VISIBLE;
		assertTrue(startShown);
	}

	@Test
	public void helpersForCallers() throws Exception {
		String server = VelbeliaConfig.getHttpHostName();
		// Asks the test server for the first feed page with count=30 and parses it; exactly 30
		// products must come back.
		List<Product> look = new JsonUtil(HttpUtil.getJsonByUrl(server + "/look?count=30&p=1")).readJsonContent();
		assertEquals(30, look.size());
		File photo = AppHost.picture(new File(app.getCacheDir(), "red.jpg"), PhotoJobsTest.RED);
		// Uploads a red picture with skipCut "0". decodeJId must turn the reply into 16 lowercase
		// hex digits, which the similar search then uses as its id.
		String id = HttpUtil.decodeJId(HttpUtil.prepareImage(photo.getPath(), Collections.singletonMap("skipCut", "0")));
		assertTrue(id, id.matches("[0-9a-f]{16}"));
		List<Product> similar = new JsonUtil(HttpUtil.getJsonByUrl(server + "/s?id=" + id)).readJsonContent();
		assertEquals(1, similar.get(0).getId());
		String mls = HttpUtil.getJsonByUrl(UrlUtil.getUrlByName(UrlUtil.mls_detail) + "1650032");
		assertEquals(1, new JsonUtil(mls).readJsonContent().get(0).getId());

		LocalCache.saveJson("{\"items\":\n[]}", "look");
		// The newline written into the saved JSON is gone when it is read back, so saveJson or
		// ReadJsonFile drops line breaks.
		assertEquals("{\"items\":[]}", LocalCache.ReadJsonFile("look"));

		Activity host = Robolectric.buildActivity(UmConversationActivity.class).setup().get();
		ImageAdapterVelbeliaPicActivity rows = new ImageAdapterVelbeliaPicActivity(host, look.subList(0, 4));
		// Four products at three per row give two rows: 3 in row 0 and 1 in row 1. Row 1's single
		// cell must show "¥" followed by the price of look.get(3).
		assertEquals(2, rows.getCount());
		ViewGroup row = (ViewGroup) rows.getView(1, null, new ListView(host));
		assertEquals(1, row.getChildCount());
		// The first argument is only the failure message: the row's visible texts.
		assertEquals(AppHost.visibleTexts(row).toString(), "¥" + look.get(3).getPrice(),
				((TextView) row.getChildAt(0).findViewById(R.id.price)).getText().toString());
		// a short row that the list recycles for a full one gets all three cells, and back
		assertEquals(3, ((ViewGroup) rows.getView(0, row, new ListView(host))).getChildCount());
		// Reusing the one-cell row as convertView for row 0 must grow it to 3 cells, and reusing
		// it again for row 1 must shrink it back to 1.
		assertEquals(1, ((ViewGroup) rows.getView(1, row, new ListView(host))).getChildCount());

		VelbeliaSearchView search = new VelbeliaSearchView(host);
		final List<String> queries = new ArrayList<String>();
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				return queries.add(query);
			}

			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		// The view is expanded before its text is set and its search button pressed. That press
		// must reach onQueryTextSubmit exactly once with the typed text.
		search.onActionViewExpanded();
		search.setText("T恤");
		((ImageButton) search.findViewById(R.id.btnTxtSearchInActionBar)).performClick();
		assertEquals(Collections.singletonList("T恤"), queries);
	}
}
