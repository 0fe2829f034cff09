/*
 * Reuses JsonUtil's parsing unchanged but takes products only from the top-level "dupItems" array;
 * "items" and "hots" are skipped.
 */
package cn.velbelia.util;

import java.util.ArrayList;
import java.util.List;

public class JsonUtilForDupItem extends JsonUtil {

	public JsonUtilForDupItem(String json_cnt) {
		super(json_cnt);

	}
	
	// get the dupItems
	protected List<String> whichProductLists() {
		List<String> productList = new ArrayList<String>(2);
		productList.add("dupItems");
		return productList;
	}

}
