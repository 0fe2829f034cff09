/*
 * Checks which JSON lists each reader class takes and what a missing or mistyped value leaves.
 * JsonUtil, JsonUtilForDupItem and JsonUtilForMLS all read the same REPLY, and each returns only
 * its own list. Other cases feed mistyped, truncated or differently shaped replies. The asserts
 * check for defaults, null, or an empty AdApp list.
 */
package cn.velbelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.velbelia.object.AdApp;
import cn.velbelia.object.Product;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which keys and lists each JSON reader takes, and what a mistyped value leaves. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

	/**
	 * Single quotes are turned into double quotes to make JSON. Unknown keys such as "x", "z",
	 * "q", "w" and "other" hold nested arrays and objects, which every reader has to step over.
	 */
	private static final String REPLY = ("{'total':3,'hots':[{'id':2,'keyword':'k','npjId':'n2'}],"
			+ "'dupItems':[{'id':9,'mgjId':'m9'}],'other':[[{'id':7}],{'items':[]}],"
			+ "'items':[{'id':1,'title':'t','mgjId':'m1','mlsId':'s1','faceScore':87.5,'x':{'y':[1]},"
			+ "'mainImage':{'id':10,'url':'u10','smallUrl':'s10','z':0},'thumbImage':[{'id':11},{'id':12}]},{}],"
			+ "'mlsItems':[{'twitter_id':'165','ginfo':{'twitter_id':'1','goods_title':'g','goods_price':'183',"
			+ "'goods_pic_url':'gp','q':[]},'show_pic':'sp','w':1}]}").replace('\'', '"');

	@Test
	public void eachReaderTakesItsOwnLists() {
		List<Product> products = new JsonUtil(REPLY).readJsonContent();
		// One product comes from "hots" and two from "items"; "dupItems", "other" and "mlsItems"
		// are not read.
		assertEquals(3, products.size());
		// "hots" and "items" in document order; "keyword" is a title, the three feed ids one field
		Product hot = products.get(0), item = products.get(1), empty = products.get(2);
		assertEquals(2, hot.getId());
		assertEquals("k", hot.getTitle());
		assertEquals("n2", hot.getMlsId());
		assertEquals("s1", item.getMlsId());
		assertEquals(87.5, item.getFaceScore(), 0);
		// The small image URL is the mainImage's smallUrl.
		assertEquals("s10", item.getSmallImgUrl());
		assertEquals(2, item.getThumbImgs().size());
		assertEquals(12, item.getThumbImgs().get(1).getId());
		// An empty object still gives a product, with id -1 and null title and thumbnails.
		assertEquals(-1, empty.getId());
		assertNull(empty.getTitle());
		assertNull(empty.getThumbImgs());

		List<Product> dups = new JsonUtilForDupItem(REPLY).readJsonContent();
		assertEquals(1, dups.size());
		// The mgjId of a duplicate item is read into the mls id.
		assertEquals("m9", dups.get(0).getMlsId());

		List<Product> mls = new JsonUtilForMLS(REPLY).readJsonContent();
		assertEquals(1, mls.size());
		Product feed = mls.get(0);
		assertEquals(-1, feed.getId());
		// "165" comes from the outer twitter_id, not from ginfo's "1". The title and price come
		// from ginfo, and the image comes from show_pic, not goods_pic_url.
		assertEquals("165", feed.getMlsId());
		assertEquals("g", feed.getTitle());
		assertEquals("183", feed.getPrice());
		assertEquals("sp", feed.getImgUrl());
	}

	@Test
	public void mistypedValuesKeepTheirDefaults() {
		Product p = new JsonUtil(("{'items':[{'id':'abc','salesData':12.5,'isTmall':'yes',"
				+ "'mainImage':'none','price':'9.90','shopRank':7}]}").replace('\'', '"')).readJsonContent().get(0);
		// Each mistyped value keeps its default. A string id gives -1, 12.5 sales give 0, "yes"
		// gives false, and a string mainImage gives null. Keys after them, such as price and
		// shopRank, are still read.
		assertEquals(-1, p.getId());
		assertEquals(0, p.getSalesData());
		assertFalse(p.getIsTmall());
		assertNull(p.getMainImage());
		assertEquals("9", p.getPrice());
		assertEquals(7, p.getShopRank());
		// a mistyped image id leaves the reader in step for the product's other keys and the next one
		List<Product> two = new JsonUtil(("{'items':[{'mainImage':{'id':'x','smallUrl':'s'},'title':'t'},{'id':2}]}")
				.replace('\'', '"')).readJsonContent();
		// The bad image id "x" does not stop smallUrl, title or the next product from being read.
		assertEquals("t", two.get(0).getTitle());
		assertEquals("s", two.get(0).getSmallImgUrl());
		assertEquals(2, two.get(1).getId());

		// The "apps" key inside "n" is not taken as the list. A count of "many" falls back to 123,
		// and a missing name becomes "".
		List<AdApp> apps = new JsonUtilForAdApp(("{'n':{'apps':1},'apps':[{'name':'A','count':'many',"
				+ "'apk':'http://x/a.apk'},{'count':5}]}").replace('\'', '"')).readJsonContent();
		assertEquals(2, apps.size());
		assertEquals(123, apps.get(0).getCount());
		assertEquals("http://x/a.apk", apps.get(0).getApk());
		assertEquals("", apps.get(1).getName());
		assertEquals(5, apps.get(1).getCount());
	}

	@Test
	public void unreadableRepliesGiveNullOrNoApps() {
		// Empty or truncated text gives null from JsonUtil but an empty list from
		// JsonUtilForAdApp.
		assertNull(new JsonUtil("").readJsonContent());
		assertNull(new JsonUtil("{\"items\":[{\"id\":1},").readJsonContent());
		assertEquals(0, new JsonUtilForAdApp("").readJsonContent().size());
		assertEquals(0, new JsonUtilForAdApp("{\"apps\":[{\"name\":\"A\"},").readJsonContent().size());
		// replies of another shape
		assertNull(new JsonUtil("[]").readJsonContent());
		// An "items" key that holds null makes the whole reply null.
		assertNull(new JsonUtil("{\"items\":null}").readJsonContent());
		assertEquals(0, new JsonUtilForAdApp("{\"apps\":{}}").readJsonContent().size());
	}
}
