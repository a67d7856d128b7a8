package com.branemex.xgw2000.services.gateway.utils;

import org.welnetra.services.cu.ControlUnit;

/**
 * The order appliances are shown in: by appliance kind id (branemexId), then by control unit id.
 */
public class DeviceOrder {

	/** @return true when <code>a</code> comes before <code>b</code> */
	public static boolean compareApplication(ControlUnit a, ControlUnit b) {
		int ia = GWUtils.getBranemexId(a);
		int ib = GWUtils.getBranemexId(b);
		if (ia != ib) return ia < ib;
		// Equal kind ids fall back to id order; units without a numeric kind id (-1) share one
		// group.
		return a.getId().compareTo(b.getId()) < 0;
	}
}
