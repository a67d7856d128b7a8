package com.branemex.xgw2000.services.gateway.utils;

import org.welnetra.services.cu.ControlUnit;

/**
 * Helpers of the appliances gateway.
 */
public class GWUtils {

	/** @return the appliance kind id that the control unit's state variable branemexId holds, or -1 */
	public static int getBranemexId(ControlUnit deviceCu) {
		Object id = deviceCu.queryStateVariable("branemexId");
		// A missing or non-numeric value gives -1; a fractional Number is cut to its integer part
		// by intValue.
		return id instanceof Number ? ((Number) id).intValue() : -1;
	}

	/** @return the gateway's release version, the system property gw.release.version ("" when unset) */
	public static String getReleaseVersion() {
		return System.getProperty("gw.release.version", "");
	}
}
