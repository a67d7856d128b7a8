package com.welvera.easy.services.reportgenerator.data;

import com.welvera.easy.product.model.Product;
import com.hg.osgi.fwk.services.reportgenerator.ReportDO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A product as the report shows it: the product, its catalog reference and description, its
 * location, the uses of its channels and its translated device parameters.
 */
public class ProductReportDO implements ReportDO {

	private final Product product;
	private String commercialReference;
	private String translatedDescription;
	private String translatedLocation;
	private String completeTranslatedLocationsPath;
	private boolean input;
	private final List<UseReportDO> translatedUses = new ArrayList<UseReportDO>();
	private final Map<String, String> translatedParameters = new LinkedHashMap<String, String>();

	/**
	 * @param product the reported product
	 */
	public ProductReportDO(Product product) {
		// The product must not be null, because getName and getShortReadOnlyName read it on every
		// call.
		this.product = product;
	}

	public Product getProduct() {
		return product;
	}

	public String getName() {
		return product.getName();
	}

	public String getShortReadOnlyName() {
		return product.getShortReadonlyName();
	}

	public String getCommercialReference() {
		return commercialReference;
	}

	public void setCommercialReference(String commercialReference) {
		this.commercialReference = commercialReference;
	}

	public String getTranslatedDescription() {
		return translatedDescription;
	}

	public void setTranslatedProductDescription(String translatedDescription) {
		this.translatedDescription = translatedDescription;
	}

	public String getTranslatedLocation() {
		return translatedLocation;
	}

	public void setTranslatedLocation(String translatedLocation) {
		this.translatedLocation = translatedLocation;
	}

	public String getCompleteTranslatedLocationsPath() {
		return completeTranslatedLocationsPath;
	}

	public void setCompleteTranslatedLocationsPath(String completeTranslatedLocationsPath) {
		this.completeTranslatedLocationsPath = completeTranslatedLocationsPath;
	}

	/** @return whether one of the product's channels is an input */
	public boolean isInput() {
		return input;
	}

	public void setInput(boolean input) {
		this.input = input;
	}

	/** @param use the use of one more channel of the product (null is ignored) */
	public void addTranslatedUse(UseReportDO use) {
		// Null uses are dropped, so the concatenation below never meets one.
		if (use != null) {
			translatedUses.add(use);
		}
	}

	/** @return the uses of the product's channels, in the order they were added */
	public List<UseReportDO> getTranslatedUse() {
		// This is the live list, so a caller's changes show in the report.
		return translatedUses;
	}

	/**
	 * @return the distinct names of the displayable uses, sorted and joined with ", ", or null when
	 *         there is none
	 */
	public String getConcatenatedTranslatedUses() {
		// TreeSet removes duplicates and sorts by String order, which is case-sensitive. Uses
		// "Light", "Blind", "Light" give "Blind, Light".
		java.util.TreeSet<String> names = new java.util.TreeSet<String>();
		for (UseReportDO use : translatedUses) {
			// Uses that are not displayable, or have no name, are skipped. If every use is skipped
			// the result is null, not an empty string.
			if (use.isDiplayableUse() && use.getTranslatedUse() != null) {
				names.add(use.getTranslatedUse());
			}
		}
		if (names.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			// The separator goes before every name except the first, so there is no trailing ", ".
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * @param name translated parameter name
	 * @param value translated value
	 */
	public void addParameter(String name, String value) {
		// Adding a name again replaces its value but keeps its first position in the report.
		translatedParameters.put(name, value);
	}

	/** @return the translated device parameters, in the order they were added */
	public Map<String, String> getTranslatedProductParameters() {
		return translatedParameters;
	}
}
