package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;

/**
 * Class representing a Netatmo device.
 */
public class NetatmoDeviceInfo {
	/**
	 * The Netatmo device.
	 */
	public NetatmoDevice dev;
	/**
	 * The Netatmo connect id of the Netatmo weather network. 
	 */
	public String connectId;

	/**
	 * Creates a new instance.
	 * @param dev {@link NetatmoDeviceInfo#dev}
	 * @param connectId {@link NetatmoDeviceInfo#connectId}
	 */
	public NetatmoDeviceInfo(NetatmoDevice dev, String connectId) {
		this.dev = dev;
		this.connectId = connectId;
	}
}
