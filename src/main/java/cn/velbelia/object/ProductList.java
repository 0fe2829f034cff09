/*
 * Wraps a single list of products, read and replaced whole.
 */
package cn.velbelia.object;

import java.util.List;

public class ProductList {
	private List<Product> results;
	public List<Product> getResults() {
		return results;
	}
	public void setResults(List<Product> productList) {
		results = productList;
	}
}
