/*
 * Runs the photo-driven searches end to end under Robolectric: each test paints a whole picture in
 * one colour through AppHost.picture, builds the first screen, then follows each intent a screen
 * starts, fetched with AppHost.started, into the next screen. The helpers chain: searchClothes
 * hands a picture path to the upload screen, and results builds the screen that upload started and
 * waits for its grid. grid and adapter read the product grid of that screen, and faceMatch reaches
 * the face screen through the home tab and a gallery pick. setUp binds the service and registers
 * AppHost.Media before every test, so capture and pick results can resolve to a picture file.
 * Background work is awaited by polling AppHost.waitFor under a timeout.
 */
package cn.velbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.object.Product;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-17: clothes photo search, shared image, picture results, crop, face match and its share. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
	/**
	 * Opaque ARGB colours for whole test pictures: a red upload must rank RED_IDS first, and the
	 * blue crop must give products 47, 8 and 20.
	 */
	static final int RED = 0xffd03030, BLUE = 0xff3050c0;
	/** The catalogue's red products (female), closest to a red picture. */
	static final List<Integer> RED_IDS = Arrays.asList(1, 2, 25, 28, 32, 40);

	@Before
	public void setUp() throws Exception {
		AppHost.bindSpiceService();
		// Registers AppHost.Media as the provider for MediaStore.AUTHORITY, so MediaStore content
		// URIs the app resolves reach the test provider; faceMatch points AppHost.Media.file at
		// its picture before handing back AppHost.Media.URI.
		Robolectric.setupContentProvider(AppHost.Media.class, MediaStore.AUTHORITY);
	}

	static File picture(String name, int colour) throws Exception {
		// Pictures go in the public Pictures directory, the place a camera or gallery picture
		// would be.
		return AppHost.picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name), colour);
	}

	static ProductGridView grid(Activity screen) {
		// Every results screen is read through this grid; the id is shared by the text and picture
		// result layouts.
		return (ProductGridView) screen.findViewById(R.id.header_grid_view);
	}

	static ProductGridAdapter adapter(Activity screen) {
		// The grid carries header tiles, so its adapter is a WrapperListAdapter; unwrapping it
		// gives the product adapter, whose count includes the two tiles (2 + 47 = 49 in the paging
		// test).
		return (ProductGridAdapter) ((WrapperListAdapter) grid(screen).getAdapter()).getWrappedAdapter();
	}

	/** Opens the results screen as the upload started it and waits for its products. */
	static SearchPictureResultActivity results(Intent intent) throws Exception {
		// setup() drives the screen through create, start and resume, which is when it sends its
		// search.
		final SearchPictureResultActivity screen = Robolectric.buildActivity(SearchPictureResultActivity.class, intent).setup().get();
		// At least one product id must appear within 20 s, or the test fails here rather than on a
		// later, less clear assertion.
		assertTrue("results shown", AppHost.waitFor(() -> AppHost.ids(grid(screen)).size() > 0, 20000));
		return screen;
	}

	/** Uploads a picture as a taken or picked photo and opens its results. */
	static SearchPictureResultActivity searchClothes(File photo) throws Exception {
		// The path goes in as a plain file path under "image_uri", not a content URI; the upload
		// screen starts the results screen itself, so only the intent it started is read back.
		Robolectric.buildActivity(PreSearchClothesActivity.class, new Intent().putExtra("image_uri", photo.getPath())).setup();
		return results(AppHost.started(SearchPictureResultActivity.class));
	}

	static boolean waitForImage(final ImageView view) throws Exception {
		// A null drawable means the image has not loaded yet; the wait ends as soon as one is set.
		return AppHost.waitFor(() -> view.getDrawable() != null, 20000);
	}

	@Test
	public void clothesPhotoTakenFromCategoryIsUploadedAndFindsRedProducts() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(MainTabActivity.TAB_INDEX_CATEGORY);
		// The photo button sits on the category tab's own activity, so it is looked up through the
		// current tab rather than the tabs screen.
		AppHost.currentTab(tabHost).findViewById(R.id.category_photo_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("搜衣服", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
		dialog.findViewById(R.id.layoutTakePhoto).performClick();
		// The take-photo choice starts the camera for a result from the tabs activity, not from
		// the tab.
		Intent camera = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture result carries an empty intent, so the red picture is written to
		// AppHost.Media.file first, where the app expects the capture to be.
		AppHost.picture(new File(AppHost.Media.file), RED);
		shadowOf(tabs).receiveResult(camera, Activity.RESULT_OK, new Intent());

		// The tabs screen only started the upload screen; building it from that intent makes it
		// upload the picture.
		Robolectric.buildActivity(PreSearchClothesActivity.class, AppHost.started(PreSearchClothesActivity.class)).setup();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Intent found = AppHost.started(SearchPictureResultActivity.class);
		assertEquals("上传图片", shadowOf(progress).getTitle().toString());
		assertEquals(100, progress.getMax());
		// By the time setup returns, the upload has ended and started the results screen, so its
		// progress dialog (max 100) is already dismissed.
		assertFalse(progress.isShowing());
		assertEquals(RED_IDS, AppHost.ids(grid(results(found))).subList(0, 6));
	}

	@Test
	public void sharedImageIsUploadedAndFindsRedProducts() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("shared.jpg", RED)));
		Context app = RuntimeEnvironment.getApplication();
		// The manifest must route an image/jpeg ACTION_SEND to the upload screen, or sharing from
		// other apps would not reach it.
		assertEquals(PreSearchClothesActivity.class.getName(),
				app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		Robolectric.buildActivity(PreSearchClothesActivity.class, send).setup();
		assertEquals(RED_IDS, AppHost.ids(grid(results(AppHost.started(SearchPictureResultActivity.class)))).subList(0, 6));
	}

	@Test
	public void pictureResultsShowTilesProductsReSearchAndPages() throws Exception {
		SearchPictureResultActivity screen = searchClothes(picture("red.jpg", RED));
		ProductGridView grid = grid(screen);
		List<String> texts = AppHost.visibleTexts(grid);
		// Entries 3 and 4 of the visible texts are the labels of the crop tile and of the
		// same-style tile, checked against their exact strings.
		assertEquals("点击剪裁", texts.get(3));
		assertEquals("同款 5件", texts.get(4));
		assertTrue("masked photo", waitForImage((ImageView) grid.findViewById(R.id.ori_imageView)));
		assertEquals(RED_IDS, AppHost.ids(grid(screen)).subList(0, 6));
		// The first page holds 30 products; the rest come only when the grid is dragged to its
		// end.
		assertEquals(30, AppHost.ids(grid(screen)).size());
		View colour = grid.findViewById(R.id.radioColorPrefer);

		// Drags at most ten times, stopping once the count leaves 30; each pass pauses 300 ms for
		// the page to load. The catalogue has 47, so page two adds 17.
		for (int i = 0; i < 10 && AppHost.ids(grid(screen)).size() == 30; i++) {
			AppHost.dragUp(grid);
			AppHost.waitFor(() -> false, 300);
		}
		assertEquals("second page", 47, AppHost.ids(grid(screen)).size());
		assertEquals("tiles and products in the grid", 2 + 47, adapter(screen).getCount());

		((TextView) screen.findViewById(R.id.editInActionBar)).setText("甜美 粉色");
		colour.performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid(screen)).equals(Arrays.asList(10, 35, 47)), 20000));
		((TextView) screen.findViewById(R.id.editInActionBar)).setText("T恤");
		screen.findViewById(R.id.btnTxtSearchInActionBar).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid(screen)).size() == 4, 20000));
		// The text search is compared as a set: each id must be one of the four, and the order is
		// not checked.
		for (int id : AppHost.ids(grid(screen)))
			assertTrue(Arrays.asList(33, 3, 22, 41).contains(id));
	}

	@Test
	public void croppedPictureIsUploadedAgainWithItsKeyword() throws Exception {
		SearchPictureResultActivity screen = searchClothes(picture("red.jpg", RED));
		ProductGridView grid = grid(screen);
		// a typed keyword and a picked feature go on with the crop
		((TextView) screen.findViewById(R.id.editInActionBar)).setText("外套");
		// Picking the colour preference re-runs the search, so the wait also needs the photo tile
		// back before it is clicked.
		grid.findViewById(R.id.radioColorPrefer).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid(screen)).size() > 0 && grid.findViewById(R.id.ori_imageView) != null, 20000));
		View tile = (View) grid.findViewById(R.id.ori_imageView).getParent();
		// The photo tile is the first item after the header views, so its position is
		// getHeaderViewsCount().
		grid.performItemClick(tile, grid.getHeaderViewsCount(), 0);
		CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, AppHost.started(CropPictureActivity.class)).setup().get();
		assertTrue("original", waitForImage((ImageView) crop.findViewById(R.id.crop_before)));
		assertTrue("masked", waitForImage((ImageView) crop.findViewById(R.id.crop_after)));

		crop.findViewById(R.id.crop_iv_button).performClick();
		// With no app answering the crop action, the tap only shows this toast and starts nothing.
		assertEquals("没有找到可以裁剪图片的应用", ShadowToast.getTextOfLatestToast());
		ComponentName cropApp = new ComponentName("com.android.camera", "com.android.camera.CropImage");
		shadowOf(crop.getPackageManager()).addActivityIfNotPresent(cropApp);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(crop.getPackageManager()).addIntentFilterForActivity(cropApp, filter);
		crop.findViewById(R.id.crop_iv_button).performClick();
		Intent cropping = shadowOf(crop).getNextStartedActivityForResult().intent;
		// the crop after the toast crops the picture, not the output that was never written
		assertTrue(new File(cropping.getData().getPath()).exists());
		Uri output = cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop result is read from EXTRA_OUTPUT, so a blue picture is written there before the
		// result is returned; a blue upload is what turns the list into 47, 8, 20.
		AppHost.picture(new File(output.getPath()), BLUE);
		shadowOf(crop).receiveResult(cropping, Activity.RESULT_OK, new Intent());
		SearchPictureResultActivity cropped = results(AppHost.started(SearchPictureResultActivity.class));
		assertEquals(Arrays.asList(47, 8, 20), AppHost.ids(grid(cropped)));
		// The keyword typed before the crop must reach the new results screen unchanged.
		assertEquals("外套", ((TextView) cropped.findViewById(R.id.editInActionBar)).getText().toString());
	}

	/** The face screen, opened from the home face button with a red photo picked from the gallery;
	 * a button other than 0 is tapped before the match arrives. */
	static SearchFaceActivity faceMatch(int tapBeforeMatch) throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Activity home = AppHost.currentTab((TabHost) tabs.findViewById(android.R.id.tabhost));
		// The face button only appears once the home tab has loaded, hence the wait before
		// clicking it.
		assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.main_ib_face) != null, 20000));
		home.findViewById(R.id.main_ib_face).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutPickPhoto).performClick();
		Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Points the test provider at the red picture, so the URI returned in the pick result
		// resolves to it.
		AppHost.Media.file = picture("face.jpg", RED).getPath();
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AppHost.Media.URI));
		final SearchFaceActivity face = Robolectric.buildActivity(SearchFaceActivity.class, AppHost.started(SearchFaceActivity.class)).setup().get();
		final Gallery gallery = (Gallery) face.findViewById(R.id.imgModal);
		// tapBeforeMatch is a view id; 0 means no tap, and any other id is clicked before the
		// match has arrived.
		if (tapBeforeMatch != 0)
			face.findViewById(tapBeforeMatch).performClick();
		// The match has arrived once the gallery has an adapter and a selected view.
		assertTrue("matches", AppHost.waitFor(() -> gallery.getAdapter() != null && gallery.getSelectedView() != null, 20000));
		return face;
	}

	@Test
	public void faceMatchShowsFiveProductsWithScoreAndDescription() throws Exception {
		SearchFaceActivity face = faceMatch(0);
		Gallery gallery = (Gallery) face.findViewById(R.id.imgModal);
		assertEquals(5, gallery.getAdapter().getCount());
		// Product 1 is the closest match to the red picture and is selected first, with a score
		// shown as 100.00%.
		assertEquals(1, ((Product) gallery.getSelectedItem()).getId());
		assertEquals("100.00%", ((TextView) face.findViewById(R.id.tvFaceScore)).getText().toString());
		// The description is one of the high-similarity strings; only membership is checked, so
		// which entry shows does not matter.
		assertTrue(Arrays.asList(face.getResources().getStringArray(R.array.high_similarity_desc))
				.contains(((TextView) face.findViewById(R.id.tvDesc)).getText().toString()));
	}

	@Test
	public void faceResultIsRenderedSharedAndNotified() throws Exception {
		// a tap before the match shares nothing
		SearchFaceActivity face = faceMatch(R.id.btnWechat);
		// The tap made before the match shares nothing, so this tap alone must leave one file in
		// pk_share.
		face.findViewById(R.id.btnWechat).performClick();
		File[] shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pk_share").listFiles();
		assertEquals(1, shared.length);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the width and height (640 x 1160) without loading the
		// pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shared[0].getPath(), bounds);
		assertEquals(640, bounds.outWidth);
		assertEquals(1160, bounds.outHeight);
		NotificationManager nm = (NotificationManager) face.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification comes after the share ends, so it is awaited for up to 5 s rather than
		// checked at once.
		assertTrue(AppHost.waitFor(() -> shadowOf(nm).size() == 1, 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("分享成功", n.extras.getString(Notification.EXTRA_TEXT));
	}

	/* ---------- rules the jobs rest on ---------- */

	/** Back on the progress dialog before the upload has gone out (on the host an upload to the
	 * stand-in ends before a test can press back). */
	@Test
	public void cancellingTheUploadOpensNoResults() throws Exception {
		ActivityController<PreSearchClothesActivity> upload = Robolectric.buildActivity(PreSearchClothesActivity.class,
				new Intent().putExtra("image_uri", picture("red.jpg", RED).getPath())).create();
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		assertFalse(progress.isShowing());
		upload.start().resume();
		// Gives background work 3 s to run, so a late start of the results screen would be caught.
		AppHost.waitFor(() -> false, 3000);
		// Drains every started intent and fails on any that names the results screen.
		for (Intent i; (i = shadowOf(upload.get()).getNextStartedActivity()) != null;)
			assertFalse(i.toString(), SearchPictureResultActivity.class.getName().equals(i.getComponent().getClassName()));
	}

	@Test
	public void missingPictureOrUploadIdEndsTheScreenWithAToast() throws Exception {
		// A path in the cache directory that nothing writes, so no picture exists there.
		File notAPicture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.jpg");
		PreSearchClothesActivity upload = Robolectric.buildActivity(PreSearchClothesActivity.class,
				new Intent().putExtra("image_uri", notAPicture.getPath())).setup().get();
		assertTrue(upload.isFinishing());
		// The toast text is the missing path itself, and no progress dialog was ever shown.
		assertEquals(notAPicture.getPath(), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// Resets the toast record, so the next assertion reads the results screen's toast and not
		// the upload screen's.
		ShadowToast.reset();
		SearchPictureResultActivity results = Robolectric.buildActivity(SearchPictureResultActivity.class,
				new Intent().putExtra("picPath", notAPicture.getPath())).setup().get();
		assertTrue(results.isFinishing());
		assertEquals(results.getString(R.string.error_unknow), ShadowToast.getTextOfLatestToast());
	}

	/** The face search drops old-style products (old_title); with none left the placeholder and 0% show. */
	@Test
	public void faceSearchWithOnlyOldStyleProductsShowsThePlaceholder() throws Exception {
		SearchFaceActivity face = faceMatch(0);
		String reply = faceReply("清仓");
		// The reply for this keyword must contain product 31, an old-style product, for the drop
		// to be tested at all.
		assertTrue(reply.contains("\"id\":31"));
		// Feeds the reply straight into the listener of the screen that showed the 100% match,
		// replacing that result.
		face.new TextRequestListener(face).onRequestSuccess(reply);
		assertEquals(View.VISIBLE, face.findViewById(R.id.faceimageView).getVisibility());
		assertEquals(View.GONE, face.findViewById(R.id.imgModal).getVisibility());
		assertEquals("0%", ((TextView) face.findViewById(R.id.tvFaceScore)).getText().toString());
		assertTrue(Arrays.asList(face.getResources().getStringArray(R.array.no_face_desc))
				.contains(((TextView) face.findViewById(R.id.tvDesc)).getText().toString()));
		// its share tells of this result, not of the 100% match before it
		face.findViewById(R.id.btnWechat).performClick();
		List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("ShareSDK");
		// The last share log line must carry the normal share text between " / " separators, as
		// built for a no-match result.
		assertTrue(shares.get(shares.size() - 1).msg.contains(" / " + face.getString(R.string.share_content_normal) + " / "));

		// a tap as the products show, before the gallery has picked one, still shares
		SearchFaceActivity early = Robolectric.buildActivity(SearchFaceActivity.class, face.getIntent()).setup().get();
		// The click right after onRequestSuccess lands before the gallery has selected a product.
		early.new TextRequestListener(early).onRequestSuccess(faceReply("连衣裙"));
		early.findViewById(R.id.btnWechat).performClick();
		// More share log lines than before shows that this early tap still shared.
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").size() > shares.size());
	}

	private static String faceReply(String keyword) throws Exception {
		// The keyword is URL-encoded as UTF-8, and the request asks for the face feature in JSON
		// form.
		try (InputStream in = new URL("http://shop-search.example/s?keyword=" + java.net.URLEncoder.encode(keyword, "UTF-8")
				+ "&feature=face&type=json").openStream()) {
			// readAllBytes reads the whole reply before decoding it as UTF-8, so a multibyte
			// character cannot be split.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
