/*
 * Orders products by ascending shop rank, with Tmall counted as 1000 and JD as 100; when both
 * flags are set, Tmall wins.
 */
package cn.velbelia.util;

import cn.velbelia.object.Product;

import java.util.Comparator;

public class RankComparator implements Comparator<Product> {

	@Override
	public int compare(Product p1, Product p2) {
		int p1S = p1.getShopRank(), p2S = p2.getShopRank();

		if (p1.getIsTmall()) {
			p1S = 1000;
		} else if (p1.getIsJD()) {
			p1S = 100;
		}

		if (p2.getIsTmall()) {
			p2S = 1000;
		} else if (p2.getIsJD()) {
			p2S = 100;
		}

		return p1S - p2S;
	}

}
