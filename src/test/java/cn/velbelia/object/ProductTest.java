/*
 * Checks Product's derived values: shown price, image URL fallbacks and the go and page URLs built
 * from its ids. Each case sets fields through setters and then reads the getters.
 */
package cn.velbelia.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Product that the search, detail, compare and gallery screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

	/**
	 * Builds a product with only a price and a special price set.
	 */
	private static Product product(String price, String specialPrice) {
		Product p = new Product();
		p.setPrice(price);
		p.setSpecialPrice(specialPrice);
		return p;
	}

	@Test
	public void priceTakesSpecialPriceAboveOneAndDropsTheFraction() {
		// A special price above 1 replaces the price, and the fraction is cut: "88.00" gives "88"
		// and 88.0.
		assertEquals("88", product("120.50", "88.00").getPrice());
		assertEquals(88.0, product("120.50", "88.00").getPriceNum(), 0);
		// A special price of 0.5 is not above 1, so "120.50" is used and shown as "120".
		assertEquals("120", product("120.50", "0.5").getPrice());
		assertEquals("99", product("99", "").getPrice());
		// With no price at all, the text is "" and the number is 0.
		assertEquals("", product(null, null).getPrice());
		assertEquals(0.0, product(null, null).getPriceNum(), 0);
	}

	@Test
	public void imageUrlsFallBackFromMainImageToImgUrlToUrl() {
		Product p = new Product();
		p.setUrl("http://item.jd.com/6.html");
		p.setImgUrl("http://h/img.png");
		p.setImage(new Image(7, "http://h/m.png", "http://h/t.png", "http://h/s.png", "http://h/b.png", null));
		assertEquals("http://h/m.png", p.getImgUrl());
		assertEquals("http://h/s.png", p.getSmallImgUrl());
		assertEquals("http://h/b.png", p.getBigImgUrl());
		// useBackupImgUrl switches to the second URL passed to Image, "t.png".
		p.useBackupImgUrl();
		assertEquals("http://h/t.png", p.getImgUrl());

		p.setImage(new Image(7, ""));
		// When the image has an empty URL, the product's own imgUrl is used for the main and small
		// URLs. The big URL has no fallback and stays null.
		assertEquals("http://h/img.png", p.getImgUrl());
		assertEquals("http://h/img.png", p.getSmallImgUrl());
		assertNull(p.getBigImgUrl());
		p.setImgUrl(null);
		// With no imgUrl either, the product page URL stands in for both.
		assertEquals("http://item.jd.com/6.html", p.getImgUrl());
		assertEquals("http://item.jd.com/6.html", p.getSmallImgUrl());
	}

	@Test
	public void goAndPageUrlsFollowIdsAndSourceType() {
		Product p = new Product();
		p.setTitle("红 裙");
		p.setMlsId("1650032");
		p.setPreId("pre032");
		p.setTbId("38510032416");
		p.setGroupId("g101");
		p.setUrl("http://item.jd.com/6.html");
		// Every page URL ends in this tail, whose keyword is the title URL-encoded, with the space
		// as "+".
		String host = "http://shop-search.example", tail = "&detail=1&type=json&thumb=1&mobile=android&keyword=%E7%BA%A2+%E8%A3%99";
		// When a tbId is set, the go URL carries it.
		assertEquals(host + "/go?id=38510032416", p.getGoUrl());
		// The type code picks the id that is used. 2002 and 2003 put mlsId into two different
		// detail URLs, 2004 uses preId and 2005 wraps tbId. 2001, and also 0, use groupId as
		// imageId.
		assertEquals(host + "/s?detailUrl=http://www.mogujie.com/note/1650032" + tail, p.getPageUrl(2002));
		assertEquals(host + "/s?detailUrl=http://www.meilishuo.com/share/1650032" + tail, p.getPageUrl(2003));
		assertEquals(host + "/s?id=pre032" + tail, p.getPageUrl(2004));
		assertEquals(host + "/s?detailUrl=http://item.taobao.com/item.htm?id=38510032416" + tail, p.getPageUrl(2005));
		assertEquals(host + "/s?imageId=g101" + tail, p.getPageUrl(2001));

		p.setTbId(null);
		// Without a tbId, the go URL carries the product URL instead.
		assertEquals(host + "/go?url=http://item.jd.com/6.html", p.getGoUrl());
		assertEquals(host + "/s?imageId=g101" + tail, p.getPageUrl(0));
	}
}
