package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Device_annce ZDO message: a device that joined or rejoined tells its addresses and capability.
 */
public interface DeviceAnnounce {

	/** @return the MAC capability flags */
	int getCapability();

	/**
	 * The device's 64-bit IEEE address.
	 */
	byte[] getIEEEAddress();

	/**
	 * The 16-bit address the device holds after joining.
	 */
	byte[] getNetworkAddress();
}
