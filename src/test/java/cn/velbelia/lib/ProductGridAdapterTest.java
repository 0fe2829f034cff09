/*
 * Drives ProductGridAdapter against live paged replies and checks how a page is fetched, how it is
 * appended, and how a reply is judged. Each test builds one VelbeliaBaseFragmentActivity and gives
 * the adapter that screen and its spice manager. Each test then points the adapter at a URL with
 * resetPageUrl. The asserts read the adapter's count and items, the cell views, the latest toast
 * and whether the screen finishes. A test starts only after setUp has bound the spice service.
 */
package cn.velbelia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.velbelia.AppHost;
import cn.velbelia.R;
import cn.velbelia.object.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Paging of the product grids and the replies that are not applied. */
@RunWith(RobolectricTestRunner.class)
public class ProductGridAdapterTest {

	private VelbeliaBaseFragmentActivity screen;
	private ProductGridAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// The spice service is bound before the screen is built, so the screen's spice manager can
		// run requests.
		AppHost.bindSpiceService();
		screen = Robolectric.buildActivity(VelbeliaBaseFragmentActivity.class).setup().get();
		adapter = new ProductGridAdapter(screen, screen.getSpiceManager());
	}

	/**
	 * Reads the Product id behind a grid position, so the order of appended pages can be checked.
	 */
	private int id(int position) {
		return ((Product) adapter.getItem(position)).getId();
	}

	@Test
	public void pagesAreAskedBySizeAndNumberAndAppendOnceEach() throws Exception {
		adapter.setPageSize(10);
		adapter.resetPageUrl("http://shop-search.example/look?type=json");
		// the grid asks for more while the first page still loads
		adapter.loadNextPage();
		// The first page is ten items, because setPageSize(10) went before resetPageUrl.
		assertTrue(AppHost.waitFor(() -> adapter.getCount() >= 10, 20000));
		// A condition that is never true just waits 300 ms. A second copy of the first page,
		// caused by the early loadNextPage, would have time to arrive, and the exact count of 10
		// below would then fail.
		AppHost.waitFor(() -> false, 300);
		assertEquals(10, adapter.getCount());
		assertEquals(1, id(0));
		assertEquals(10, id(9));

		adapter.loadNextPage();
		assertTrue(AppHost.waitFor(() -> adapter.getCount() == 20, 20000));
		// Page two follows page one in order: ids 11 to 20 at positions 10 to 19.
		assertEquals(11, id(10));
		assertEquals(20, id(19));
	}

	@Test
	public void aRecycledCellShowsOnlyItsOwnPriceAndSales() throws Exception {
		adapter.setPageSize(2);
		// The cache key is the base URL with "&count=2&p=1" appended, as the adapter asks for page
		// 1 at size 2. The reply is served from mCache, and its second product has no price or
		// sales.
		ReflectionHelpers.<LruCache<String, String>>getStaticField(ProductGridAdapter.class, "mCache").put(
				"http://shop-search.example/cells?type=json&count=2&p=1", "{\"items\":[{\"id\":1,\"price\":\"99\",\"salesData\":5},{\"id\":2}]}");
		adapter.resetPageUrl("http://shop-search.example/cells?type=json");
		assertTrue(AppHost.waitFor(() -> adapter.getCount() == 2, 5000));
		GridView grid = new GridView(screen);
		View cell = adapter.getView(0, null, grid);
		assertEquals("¥99", ((TextView) cell.findViewById(R.id.price)).getText().toString());
		// The same cell view is reused for the product without price or sales. Its price and sales
		// texts must be cleared rather than keep "¥99" and 5.
		adapter.getView(1, cell, grid);
		assertEquals("", ((TextView) cell.findViewById(R.id.price)).getText().toString());
		assertEquals("", ((TextView) cell.findViewById(R.id.sales_data)).getText().toString());
	}

	@Test
	public void anErrorReplyIsNotApplied() throws Exception {
		// The reply for an unknown id is an error: the error_unknow toast shows, nothing is added,
		// and the screen stays open.
		adapter.resetPageUrl("http://shop-search.example/s?type=json&id=nosuch");
		assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		AppHost.waitFor(() -> false, 300);
		assertEquals(screen.getString(R.string.error_unknow), ShadowToast.getTextOfLatestToast());
		assertEquals(0, adapter.getCount());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void anEmptyFirstPageIsReportedAsAnError() throws Exception {
		// An empty first page closes the screen with the error_backend_unkonw toast instead.
		adapter.resetPageUrl("http://shop-search.example/s?type=json&keyword=xyz");
		assertTrue(AppHost.waitFor(() -> screen.isFinishing(), 20000));
		assertEquals(screen.getString(R.string.error_backend_unkonw), ShadowToast.getTextOfLatestToast());
		assertEquals(0, adapter.getCount());
	}
}
