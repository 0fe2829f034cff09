package cn.velbelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import cn.velbelia.lib.ProductGridView;
import cn.velbelia.object.Product;
import cn.velbelia.service.VelbeliaSpiceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric doesn't do by itself: it hands the real VelbeliaSpiceService's
 * binder to bindService, as Android would, runs the main looper while background work ends, and
 * plays the phone's media provider.
 */
public class AppHost {

	public static void bindSpiceService() throws Exception {
		waitForServer();
		// a phone's storage is mounted; otherwise the app falls back to the machine's own /data
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		VelbeliaSpiceService service = Robolectric.buildService(VelbeliaSpiceService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VelbeliaSpiceService.class), service.onBind(new Intent()));
	}

	/** The build starts the search server stand-in just before the tests: wait until it listens. */
	private static void waitForServer() throws Exception {
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				if (i == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** The activity shown in the current tab. */
	public static Activity currentTab(TabHost tabHost) {
		LocalActivityManager manager = ReflectionHelpers.getField(tabHost, "mLocalActivityManager");
		return manager.getActivity(tabHost.getCurrentTabTag());
	}

	/** Starts a screen with the extras its caller puts. */
	public static <T extends Activity> T start(Class<T> clazz, Intent intent) {
		return Robolectric.buildActivity(clazz, intent.setClass(RuntimeEnvironment.getApplication(), clazz)).setup().get();
	}

	/** The next activity the app asked to start, or null. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity the app starts of the given class, waiting for it; others are passed over. */
	public static Intent started(Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		assertTrue(cls.getSimpleName() + " started", waitFor(() -> {
			for (Intent i; found[0] == null && (i = next()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		}, 20000));
		return found[0];
	}

	/** Taps the cell at position, as the grid or list shows it. */
	public static void click(AdapterView<?> grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The number of products a product grid shows, without its header and footer rows. */
	public static int products(ProductGridView grid) {
		return grid.getAdapter().getCount() - grid.getHeaderViewsCount() - grid.getFooterViewsCount();
	}

	/** The ids of the products a grid holds, in order. */
	public static List<Integer> ids(ProductGridView grid) {
		ListAdapter adapter = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		List<Product> products = new ArrayList<Product>();
		for (Object item; (item = adapter.getItem(products.size())) instanceof Product;)
			products.add((Product) item);
		return ids(products);
	}

	public static List<Integer> ids(List<Product> products) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Product p : products)
			ids.add(p.getId());
		return ids;
	}

	/** A one-colour JPEG picture, as a camera or a crop app writes it. */
	public static File picture(File file, int colour) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** A finger drags the view up over most of its height. */
	public static void dragUp(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, from = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from - i * (from - 10) / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10, 0));
	}

	/** Runs the main looper until the condition holds; false after timeoutMs. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** The texts of the visible TextViews under view, in tree order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The phone's media provider for one picture: Android scans a file Uri handed to the camera
	 * into a media Uri, and a media Uri's row holds the columns asked for; without a list, all of
	 * them: _id, its name, then its file in _data. */
	public static class Media extends ContentProvider {
		static String file;
		static final Uri URI = Uri.parse("content://media/external/images/media/1");
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			file = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, URI);
			return out;
		}
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			String[] names = columns != null ? columns
					: new String[] { "_id", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA };
			MatrixCursor cursor = new MatrixCursor(names);
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String name : names) {
				row.add(name.equals("_id") ? 1 : name.equals(MediaStore.Images.Media.DATA) ? file : new File(file).getName());
			}
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}
}
