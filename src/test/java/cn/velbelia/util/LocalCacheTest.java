/*
 * Checks when a cached feed is fresh enough to show, and how its files are removed and written.
 * staleAfter writes a feed's jsonContent file, backdates its modification time and asks
 * check4Update; true means a new download is needed. The second test removes and reads back cache
 * files, then saves the images of a fetched feed.
 */
package cn.velbelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.velbelia.AppHost;
import cn.velbelia.object.Product;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** When a cached feed is fresh enough to show, and how the cache files are removed and written. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {

	/**
	 * One minute in milliseconds, the unit for backdating files.
	 */
	private static final long MINUTE = 60 * 1000;

	/**
	 * Writes "{}" for the kind, sets its file's time to minutes ago, and returns check4Update for
	 * it.
	 */
	private static boolean staleAfter(String kind, long minutes) {
		LocalCache.saveJson("{}", kind);
		new File(Environment.getExternalStorageDirectory(), "velbelia/download/" + kind + "/jsonContent")
				.setLastModified(System.currentTimeMillis() - minutes * MINUTE);
		return LocalCache.check4Update(kind);
	}

	@Test
	public void freshnessOfTheCachedFeeds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A feed with no cache file always needs an update.
		assertTrue(LocalCache.check4Update("mls"));
		assertFalse(staleAfter("mls", 4));
		// mls and mgj are fresh at 4 minutes old and stale at 6; look is fresh at 9 and stale at
		// 11.
		assertTrue(staleAfter("mls", 6));
		assertFalse(staleAfter("mgj", 4));
		assertTrue(staleAfter("mgj", 6));
		assertFalse(staleAfter("look", 9));
		assertTrue(staleAfter("look", 11));
		// npj is stale even when just written, and a null kind always needs an update.
		assertTrue(staleAfter("npj", 0));
		assertTrue(LocalCache.check4Update(null));
		staleAfter("look", 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// A fresh look file counts as stale once external storage is removed.
		assertTrue(LocalCache.check4Update("look"));
	}

	@Test
	public void removingAndWritingCacheFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocalCache.saveJson("{}", "mgj");
		// removeCacheFile returns how many files it deleted: 1 at first, then 0.
		assertEquals(1, LocalCache.removeCacheFile("mgj"));
		assertEquals(0, LocalCache.removeCacheFile("mgj"));
		// A removed cache reads back as "" and needs an update.
		assertEquals("", LocalCache.ReadJsonFile("mgj"));
		assertTrue(LocalCache.check4Update("mgj"));

		AppHost.bindSpiceService(); // waits for the search server stand-in
		List<Product> look = new JsonUtil(HttpUtil.getJsonByUrl(VelbeliaConfig.getHttpHostName()
				+ "/look?count=2&p=1")).readJsonContent();
		LocalCache.downloadImages(look, "look");
		// downloadImages saves each product's image as velbelia/look/<index>.jpg, and each file
		// must decode as a bitmap.
		for (int i = 0; i < 2; i++) {
			File saved = new File(Environment.getExternalStorageDirectory(), "velbelia/look/" + i + ".jpg");
			assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
		}
	}
}
