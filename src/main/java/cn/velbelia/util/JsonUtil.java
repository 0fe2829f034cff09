package cn.velbelia.util;

import android.util.Log;

import cn.velbelia.object.Image;
import cn.velbelia.object.Product;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Help you parse a certain json file
 */

public class JsonUtil {

	protected String jsonContent = null;
	protected JsonReader reader = null;
	private static final String TAG = null;

	public JsonUtil(String json_cnt) {
		jsonContent = json_cnt;
	}

	/**
	 * Parses the products of the lists named by whichProductLists();
	 * returns null if the json cannot be read or isn't shaped as expected.
	 */
	public List<Product> readJsonContent() {
		// Stays null when the outer read fails or a value has another shape than expected; read
		// errors inside one list are logged and parsing goes on.
		List<Product> products = null;

		try {
			products = new ArrayList<Product>();
			// Kept in a field, so one instance should parse one document at a time.
			reader = new JsonReader(new StringReader(jsonContent));
			// Subclasses choose which top-level keys are read by overriding whichProductLists.
			readSpecified(reader, whichProductLists(), products);
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "json parse" + e.getMessage() + " " + jsonContent);
			products = null;
		}
		return products;
	}

	/**
	 * we assume that the json file contains ItemObject and Its name is "items"
	 * 
	 * @param reader
	 * @param whichProductList
	 * @param products
	 * @throws IOException
	 */
	private void readSpecified(JsonReader reader, List<String> whichProductList,
			List<Product> products) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String name = reader.nextName();

				// Products from every matching key are appended in document order, e.g. all of
				// "items" and then all of "hots".
				if (whichProductList.contains(name)) {
					products.addAll(extractProducts(reader));
				} else {
					// skipValue consumes the whole value, nested arrays included, so the next
					// nextName lines up with the next key.
					reader.skipValue();
				}
			} catch (IOException e) {
				Log.e(TAG, "json readSpecified: " + e.getMessage() + " " + jsonContent);
			}
		}
		reader.endObject();
	}

	
	/**
	 * return the Item list which will be extracted from the json reader
	 * @return
	 */
	protected List<String> whichProductLists() {
		// Returns a fresh list on each call; subclasses replace it to target other keys.
		List<String> productList = new ArrayList<String>(2);
		productList.add("items");
		productList.add("hots");
		return productList;
	}
	
	/**
	 * read Product objects from Json Reader
	 * 
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	private List<Product> extractProducts(JsonReader reader) throws IOException {

		List<Product> products = new ArrayList<Product>();
		reader.beginArray();
		while (reader.hasNext()) {
			products.add(readProduct(reader));
		}
		reader.endArray();
		
		
		return products;
	}

	/**
	 * read image objects from Json Reader
	 */
	private List<Image> extractImages(JsonReader reader) throws IOException {

		List<Image> images = new ArrayList<Image>();
		reader.beginArray();
		while (reader.hasNext()) {
			images.add(readImage(reader));
		}
		reader.endArray();
		return images;
	}

	/**
	 * Any key that is missing leaves its default: id -1, counts 0, isTmall false, faceScore 0.0,
	 * strings and images null.
	 */
	protected Product readProduct(JsonReader reader) throws IOException {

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
		double faceScore = 0.0;
		String tbId = null;
		String specialPrice = null;

		List<Image> thumbImgs = null;

		reader.beginObject();
		while (reader.hasNext()) {

			try {
				// Some keys share one field: "title" and "keyword" both set title, and "mlsId",
				// "mgjId" and "npjId" all set mlsId. The last one in the object wins.
				String name = reader.nextName();
				if (name.equals("id")) {
					id = reader.nextInt();
				} else if (name.equals("url")) {
					url = reader.nextString();
				} else if (name.equals("price")) {
					price = reader.nextString();
				} else if (name.equals("mainImage")) {
					mainImage = readImage(reader);
				} else if (name.equals("thumbImage")) {
					thumbImgs = extractImages(reader);
				} else if (name.equals("title")) {
					title = reader.nextString();
				} else if (name.equals("keyword")) {
					title = reader.nextString();
				} else if (name.equals("salesData")) {
					salesData = reader.nextInt();
				} else if (name.equals("shopRank")) {
					shopRank = reader.nextInt();
				} else if (name.equals("commentCount")) {
					commentCount = reader.nextInt();
				} else if (name.equals("seller")) {
					seller = reader.nextString();
				} else if (name.equals("location")) {
					location = reader.nextString();
				} else if (name.equals("isTmall")) {
					isTmall = reader.nextBoolean();
				} else if (name.equals("groupId")) {
					groupId = reader.nextString();
				} else if (name.equals("prepareId")) {
					preId = reader.nextString();
				} else if (name.equals("imgUrl"))
					imgUrl = reader.nextString();
				else if (name.equals("mlsId"))
					mlsId = reader.nextString();
				else if (name.equals("mgjId"))
					mlsId = reader.nextString();
				else if (name.equals("faceScore"))
					faceScore = reader.nextDouble();
				else if (name.equals("tbId"))
					tbId = reader.nextString();
				else if (name.equals("npjId"))
					mlsId = reader.nextString();
				else if (name.equals("specialPrice"))
					specialPrice = reader.nextString();
				else {
					reader.skipValue();
				}
			} catch (Exception e) {
				// A value of the wrong type is skipped, so that field keeps its default and the
				// rest of the object is still read.
				reader.skipValue();
			}
		}
		reader.endObject();
		return new Product(id, url, title, price, mainImage, thumbImgs, preId,
				salesData, shopRank, seller, location, commentCount, isTmall,
				groupId, imgUrl, mlsId, faceScore, tbId,specialPrice);
	}

	/**
	 * A mistyped value is skipped, as in readProduct, so the reader stays in step. Missing or
	 * mistyped keys stay null, and id stays -1.
	 */
	protected Image readImage(JsonReader reader) throws IOException {

		int id = -1;
		String url = null;
		String smallUrl = null;
		String thumbUrl = null;
		String bigUrl = null;
		String largeUrl = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			try {
				if (name.equals("id")) {
					id = reader.nextInt();
				} else if (name.equals("url")) {
					url = reader.nextString();
				} else if (name.equals("thumbUrl")) {
					thumbUrl = reader.nextString();
				} else if (name.equals("smallUrl")) {
					smallUrl = reader.nextString();
				} else if (name.equals("bigUrl")) {
					bigUrl = reader.nextString();
				} else if (name.equals("largeUrl")) {
					largeUrl = reader.nextString();
				} else {
					reader.skipValue();
				}
			} catch (NumberFormatException | IllegalStateException e) {
				reader.skipValue();
			}
		}
		reader.endObject();
		return new Image(id, url, thumbUrl, smallUrl, bigUrl, largeUrl);
	}
}
