package cn.velbelia.util;

import cn.velbelia.object.Product;

import java.util.Comparator;

/**
 * sort the list of products based on the price from low to high
 * 
 *
 */
public class PriceUpComparator implements Comparator<Product> {

	@Override
	public int compare(Product p1, Product p2) {
		// Ascending price. The sign of the difference after the int cast decides the order.
		return (int) (p1.getPriceNum() - p2.getPriceNum());
	}
	
}
