/*
 * Parses products from a top-level "mlsItems" array whose elements use another layout than
 * JsonUtil's default. readJsonContent in the base class still drives the walk and calls this
 * readProduct for each element. It reads price, title and image url from a nested "ginfo" object
 * and the item's id string from "twitter_id".
 */
package cn.velbelia.util;

import cn.velbelia.object.Image;
import cn.velbelia.object.Product;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsonUtilForMLS extends JsonUtil {

	public JsonUtilForMLS(String json_cnt) {
		super(json_cnt);
	}

	// get the mlsItem objects
	protected List<String> whichProductLists() {
		List<String> productList = new ArrayList<String>(2);
		productList.add("mlsItems");
		return productList;
	}

	// override the readProduct method:Parse the json object from meilishuo
	public Product readProduct(JsonReader reader) throws IOException {
		// Only price, title, imgUrl and mlsId are filled; the others keep these defaults, e.g. id
		// stays -1.
		int id = -1;
		String url = null;
		String price = null;
		Image mainImage = null;
		String title = null;
		int salesData = 0;
		int shopRank = 0;
		String seller = null;
		String location = null;
		String preId = null;
		String imgUrl = null;
		int commentCount = 0;
		boolean isTmall = false;
		String groupId = null;
		String mlsId = null;
		String tbId = null;
		String specialPrice = null;
	
		reader.beginObject();
		// There is no per-field catch as in JsonUtil, so a value of the wrong type throws
		// IllegalStateException out of this method, and readJsonContent then returns null.
		while (reader.hasNext()) {
			String topName = reader.nextName();
			if (topName.equals("ginfo")) {
				// the Product info
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("twitter_id"))
						// the id is taken from the top-level twitter_id
						reader.skipValue();
					else if (name.equals("goods_price"))
						price = reader.nextString();
					else if (name.equals("goods_title"))
						title = reader.nextString();
					else if (name.equals("goods_pic_url"))
						imgUrl = reader.nextString();
					else
						reader.skipValue();
				}
				reader.endObject();
			} else if (topName.equals("show_pic"))
				imgUrl = reader.nextString();
			else if (topName.equals("twitter_id")) 
				mlsId = reader.nextString();
			else
				reader.skipValue();
		}
		reader.endObject();
		return new Product(id, url, title, price, mainImage, null, preId,
				salesData, shopRank, seller, location, commentCount, isTmall,
				groupId, imgUrl, mlsId, 0.0, tbId,specialPrice);
	}

}
