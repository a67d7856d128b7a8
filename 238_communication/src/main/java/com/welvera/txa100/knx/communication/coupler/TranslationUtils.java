/*
 * Classifies translation entries by the serial number inside each ExtendedGroupAddress: one whose
 * serial number equals the coupler's counts as TP-to-RF, any other counts as RF-to-TP. Both
 * lookups take the entries CollectionUtils.getMappings returns for a TP group address, skip
 * anything that is not an ExtendedGroupAddress, and apply the matching predicate.
 */
package com.welvera.txa100.knx.communication.coupler;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TranslationUtils {
	private TranslationUtils() {
		//utils class
	}

	/**
	 * Gets the TP to RF translation (only 1 available)
	 * @param currentTranslations
	 * @param tpGroupAddress
	 * @param couplerSn
	 *
	 * @return
	 */
	public static ExtendedGroupAddress getTpToRfTranslation(Map<ExtendedGroupAddress, GroupAddress> currentTranslations, GroupAddress tpGroupAddress, SerialNumber couplerSn) {
		// Returns the first match in iteration order; a null or empty mapping result, or no
		// candidate carrying the coupler's serial number, ends in null.
		Collection<GroupAddress> tpToRfTranslations = CollectionUtils.getMappings(currentTranslations, tpGroupAddress);
		if (!CollectionUtils.isNullOrEmpty(tpToRfTranslations)) {
			for (GroupAddress tpToRf : tpToRfTranslations) {
				if (tpToRf instanceof ExtendedGroupAddress) {
					ExtendedGroupAddress extendedTpToRf = (ExtendedGroupAddress) tpToRf;
					if(isTpRfAddress(extendedTpToRf, couplerSn)) {
						return extendedTpToRf;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the RF to TP translations
	 *
	 * @param currentTranslations
	 * @param tpGroupAddress
	 * @param couplerSn
	 * @return
	 */
	public static Collection<ExtendedGroupAddress> getRfToTpTranslations(Map<ExtendedGroupAddress, GroupAddress> currentTranslations, GroupAddress tpGroupAddress, SerialNumber couplerSn) {
		// Never returns null: when nothing matches, the caller gets an empty list.
		Collection<ExtendedGroupAddress> rfToTpTranslations = new ArrayList<>();

		Collection<GroupAddress> tpToRfTranslations = CollectionUtils.getMappings(currentTranslations, tpGroupAddress);
		if (!CollectionUtils.isNullOrEmpty(tpToRfTranslations)) {
			for (GroupAddress tpToRf : tpToRfTranslations) {
				if (tpToRf instanceof ExtendedGroupAddress) {
					ExtendedGroupAddress extendedTpToRf = (ExtendedGroupAddress) tpToRf;
					if(isRfTpAddress(extendedTpToRf, couplerSn)) {
						rfToTpTranslations.add(extendedTpToRf);
					}
				}
			}
		}

		return rfToTpTranslations;
	}

	/**
	 * A null couplerSn fails every address, so getRfToTpTranslations then returns an empty list; a
	 * null serial number inside the address would throw on equals.
	 */
	public static boolean isRfTpAddress(ExtendedGroupAddress address, SerialNumber couplerSn) {
		return couplerSn != null &&
				address != null &&
				!address.getSerialNumber().equals(couplerSn);
	}

	/**
	 * Unlike isRfTpAddress, a null couplerSn is not rejected up front but passed to equals; with
	 * couplerSn null both predicates can be false, so they are not strict opposites.
	 */
	public static boolean isTpRfAddress(ExtendedGroupAddress address, SerialNumber couplerSn) {
		return address != null &&
				address.getSerialNumber().equals(couplerSn);
	}
}
