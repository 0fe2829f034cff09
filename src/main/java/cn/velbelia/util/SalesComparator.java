package cn.velbelia.util;

import cn.velbelia.object.Product;

import java.util.Comparator;

/**
 * sort the list of products based on the total sales data
 * 
 */

public class SalesComparator implements Comparator<Product> {

	@Override
	public int compare(Product p1, Product p2) {
		// p2 minus p1 gives descending order, highest sales first.
		return p2.getSalesData() - p1.getSalesData() ;
	}

}
