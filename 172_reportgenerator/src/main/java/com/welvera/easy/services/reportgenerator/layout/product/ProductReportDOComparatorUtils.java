/*
 * Defines the product orderings used in reports and picks one from a layout strategy. The default
 * ordering compares the input flag through compareBoolean, then the names through
 * compareNumberedNames. The topology, usage and reference orderings each compare one string field
 * first and fall back to the default ordering on ties. When either of those fields is null,
 * compareNullParameters alone decides.
 */
package com.welvera.easy.services.reportgenerator.layout.product;

import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.layout.ReportDOComparatorUtils;

import java.util.Comparator;

public class ProductReportDOComparatorUtils {

	private ProductReportDOComparatorUtils() {

	}

	public static final Comparator<ProductReportDO> DEFAULT_PRODUCT_COMPARATOR = new Comparator<ProductReportDO>() {

		@Override
		public int compare(ProductReportDO o1, ProductReportDO o2) {
			// The input flag takes precedence, and name order only separates products whose flags
			// are equal.
			int result = ReportDOComparatorUtils.compareBoolean(o1.isInput(), o2.isInput());
			if (result == 0) {
				result = ReportDOComparatorUtils.compareNumberedNames(o1.getName(), o2.getName());
			}
			return result;
		}

	};

	public static final Comparator<ProductReportDO> TOPOLOGY_PRODUCT_COMPARATOR = new Comparator<ProductReportDO>() {

		@Override
		public int compare(ProductReportDO o1, ProductReportDO o2) {
			// String.compareTo needs both values non-null. If either is missing,
			// compareNullParameters decides, and the default ordering is not consulted even when
			// both are null.
			if (o1.getTranslatedLocation() != null && o2.getTranslatedLocation() != null) {
				int result = o1.getTranslatedLocation().compareTo(o2.getTranslatedLocation());
				if (result == 0) {
					// Equal locations fall back to the default ordering, so products in one
					// location stay grouped by input flag and then by name.
					return DEFAULT_PRODUCT_COMPARATOR.compare(o1, o2);
				} else {
					return result;
				}
			} else {
				return ReportDOComparatorUtils.compareNullParameters(o1.getTranslatedLocation(), o2.getTranslatedLocation());
			}
		}

	};

	public static final Comparator<ProductReportDO> USE_PRODUCT_COMPARATOR = new Comparator<ProductReportDO>() {

		@Override
		public int compare(ProductReportDO o1, ProductReportDO o2) {
			if (o1.getConcatenatedTranslatedUses() != null && o2.getConcatenatedTranslatedUses() != null) {
				int result = o1.getConcatenatedTranslatedUses().compareTo(o2.getConcatenatedTranslatedUses());
				if (result == 0) {
					return DEFAULT_PRODUCT_COMPARATOR.compare(o1, o2);
				} else {
					return result;
				}
			} else {
				return ReportDOComparatorUtils.compareNullParameters(o1.getConcatenatedTranslatedUses(), o2.getConcatenatedTranslatedUses());
			}
		}

	};

	public static final Comparator<ProductReportDO> PRODUCT_REFERENCE_COMPARATOR = new Comparator<ProductReportDO>() {

		@Override
		public int compare(ProductReportDO o1, ProductReportDO o2) {
			if (o1.getCommercialReference() != null && o2.getCommercialReference() != null) {
				int result = o1.getCommercialReference().compareTo(o2.getCommercialReference());
				if (result == 0) {
					return DEFAULT_PRODUCT_COMPARATOR.compare(o1, o2);
				} else {
					return result;
				}
			} else {
				return ReportDOComparatorUtils.compareNullParameters(o1.getCommercialReference(), o2.getCommercialReference());
			}
		}

	};

	/**
	 * Maps TOPOLOGY, USAGE and REFERENCE to their comparators. A null strategy and any other enum
	 * value both get the default comparator.
	 */
	public static final Comparator<ProductReportDO> getProductComparator(ReportLayoutStrategy reportLayoutStrategy) {
		Comparator<ProductReportDO> comparator = DEFAULT_PRODUCT_COMPARATOR;
		// This check is required because a switch on a null enum reference throws
		// NullPointerException.
		if (reportLayoutStrategy != null) {
			switch (reportLayoutStrategy) {
			case TOPOLOGY:
				comparator = ProductReportDOComparatorUtils.TOPOLOGY_PRODUCT_COMPARATOR;
				break;
			case USAGE:
				comparator = ProductReportDOComparatorUtils.USE_PRODUCT_COMPARATOR;
				break;
			case REFERENCE:
				comparator = ProductReportDOComparatorUtils.PRODUCT_REFERENCE_COMPARATOR;
				break;
			default:
				comparator = ProductReportDOComparatorUtils.DEFAULT_PRODUCT_COMPARATOR;
				break;
			}
		}
		return comparator;
	}

}
