package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Interface of an RSSI observer.
 */
@ConsumerType
public interface RSSIListener {
	/**
	 * Notification about a new RSSI value.
	 * 
	 * @param ieeeAddress
	 *            The IEEE address of the described entry or <code>null</code> if not available.
	 * @param networkAddress
	 *            The network address of the described entry or <code>null</code> if not available.
	 * @param rssi
	 *            The received RSSI value.
	 */
	public void notifyRSSI(byte[] ieeeAddress, byte[] networkAddress, int rssi);
}
