/*
 * Sorts product reference strings into three energy manager kinds. Each constant holds a fixed
 * list of references, and fromProductRef returns the first constant whose list contains the given
 * string, or null if none does.
 */
package com.welvera.easy.services.catalog.utils;

import java.util.Arrays;
import java.util.List;

/**Enumeration to determine the meta type of an energy manager product
 */
public enum EnergyManagerProductMetaType {
	/**
	 * Declaration order sets each constant's ordinal. EnergyManagerUtils.Link uses the ordinal to
	 * choose which endpoint comes first, so reordering the constants changes where links are
	 * stored.
	 */
	MASTER_ENERGY_MANAGER(new String[] {"000920931000"}), 
	SLAVE_ENERGY_MANAGER(new String[] {"000920941000"}), 
	BA_ENERGY_MANAGER(new String[] {"000920921000"}); 

	private List<String> productsRef;

	EnergyManagerProductMetaType(String[] productsRef) {
		// Arrays.asList returns a fixed-size list backed by the array.
		this.productsRef = Arrays.asList(productsRef);
	}

	public static EnergyManagerProductMetaType fromProductRef(final String productRef) {
		for (EnergyManagerProductMetaType e : values()) {
			if (e.productsRef.contains(productRef)) {
				return e;
			}
		}
		return null;
	}
}
