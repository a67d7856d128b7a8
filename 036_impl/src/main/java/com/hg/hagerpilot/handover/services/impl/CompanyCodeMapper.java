package com.hg.hagerpilot.handover.services.impl;

import com.hg.hagerpilot.handover.enums.CompanyCode;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
* The mapper to map the vendor of a software version to a {@link CompanyCode}.
*/
public class CompanyCodeMapper {

	@CoverageIgnore(reason="trivial")
	private CompanyCodeMapper() {
	}

	/**
	 * Retrieves the {@link CompanyCode} associated to the given vendor
	 *
	 * @param vendor the vendor of a software
	 * @return the {@link CompanyCode} associated to the given vendor, {@link CompanyCode#WELVERA} by default
	 */
	public static CompanyCode fromVendor(String vendor) {
        // Null and unrecognised vendors both fall through to this default, so callers always get a
        // non-null code. Matching is case-sensitive: "welvera" or "BERKER" do not match and stay
        // WELVERA.
        CompanyCode code = CompanyCode.WELVERA;

        if (vendor != null) {
            switch (vendor) {
                case "Welvera":
                    code = CompanyCode.WELVERA;
                    break;
                case "Berker":
                    code = CompanyCode.BERKER;
                    break;
                default:
            }
        }

        return code;
	}
}
