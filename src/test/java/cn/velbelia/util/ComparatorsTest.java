package cn.velbelia.util;

import static org.junit.Assert.assertEquals;

import cn.velbelia.object.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The orders of the same-style lists: price up, shop rank (Tmall, then JD last), sales down. */
@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

	private static final List<Product> PRODUCTS = new JsonUtil(("{'items':["
			+ "{'id':1,'price':'120.50','specialPrice':'88.00','shopRank':25,'salesData':40,'url':'http://item.jd.com/1.html'},"
			+ "{'id':2,'price':'99.90','shopRank':6,'salesData':0},"
			+ "{'id':3,'price':'','shopRank':9,'salesData':745,'isTmall':true,'url':'http://item.jd.com/3.html'},"
			+ "{'id':4,'price':'100.90','specialPrice':'0.5','shopRank':12,'salesData':41}]}").replace('\'', '"'))
			.readJsonContent();

	private static List<Integer> sorted(Comparator<Product> c) {
		List<Product> list = new ArrayList<Product>(PRODUCTS);
		Collections.sort(list, c);
		List<Integer> ids = new ArrayList<Integer>();
		for (Product p : list)
			ids.add(p.getId());
		return ids;
	}

	@Test
	public void ordersOfTheSameStyleList() {
		// no price counts as 0; a special price above 1 is the price; cents are cut
		assertEquals(List.of(3, 1, 2, 4), sorted(new PriceUpComparator()));
		// shop rank up, a JD shop as 100, a Tmall shop (even on a JD url) as 1000
		assertEquals(List.of(2, 4, 1, 3), sorted(new RankComparator()));
		assertEquals(List.of(3, 4, 1, 2), sorted(new SalesComparator()));
	}
}
