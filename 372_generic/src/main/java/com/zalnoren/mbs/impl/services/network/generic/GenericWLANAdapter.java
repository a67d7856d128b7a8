/*
 * Extends the generic adapter with WLAN behaviour. It reports access type 1 and scans by running a
 * script for the interface that returns one SSID per element, wrapping each SSID in a GenericWLAN
 * bound to that interface name. Automatic scanning is not supported.
 */
package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.WLANAccessPoint;
import com.zalnoren.mbs.services.network.WLANAdapter;

/**
 * GenericWLANAdapter implements Wireless Network Adapter
 * using Scripts.
 * 
 */
public class GenericWLANAdapter extends GenericNetworkAdapter implements WLANAdapter {

	public GenericWLANAdapter(NetInterface iface) {
		super(iface);
	}

	/*
	 * Because this is WLAN adapter...
	 */
	public int getAccessType() {
		return 1;
	}

	public WLANAccessPoint[] scan() {
		String ifaceName = ((GenericNetworkAdapter) this).getInterface()
				.getName();
		String ssids[] = Scripts.execScript("WLANAdapter_scan", new String[] { //$NON-NLS-1$
				ifaceName }, true);
		WLANAccessPoint[] wlans = null;
		// A null or empty scan result yields null rather than an empty array, so callers must test
		// for null.
		if ((null != ssids) && (ssids.length > 0)) {
			wlans = new WLANAccessPoint[ssids.length];
			for (int i = 0; i < ssids.length; i++) {
				wlans[i] = new GenericWLAN(ssids[i], ifaceName);
			}
		}
		return wlans;
	}

	public void setAutomaticScanMode(boolean automaticMode) {
		// not supported
	}

	public boolean isAutomaticScanMode() {
		return false; // not supported
	}

}
