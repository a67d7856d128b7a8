package com.welvera.easy.product.filter;

import com.welvera.easy.product.model.Product;

import java.util.Comparator;

/**
 * Orders products by individual address, comparing only the RF mixte products that have an
 * individual address with each other: those come first, in address order; all other products
 * come after them and compare as equal among themselves, so a stable sort keeps their order.
 */
public class RfMixteAndIAProductComparator implements Comparator<Product> {

	@Override
	public int compare(Product o1, Product o2) {
		// Both sides are tested so that mixed pairs give opposite signs: an RF mixte product with
		// an address against any other product gives -1, and the reverse gives 1.
		final boolean first = isRfMixteWithAddress(o1);
		final boolean second = isRfMixteWithAddress(o2);
		if (first && second) {
			// Both addresses are non-null here, as isRfMixteWithAddress checked them.
			return o1.getIndividualAddress().compareTo(o2.getIndividualAddress());
		}
		if (first) {
			return -1;
		}
		return second ? 1 : 0;
	}

	private static boolean isRfMixteWithAddress(Product product) {
		return product.isRfMixte() && product.getIndividualAddress() != null;
	}
}
