package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;

/**
 * Manual add operation for API access -- holds the created API home device.
 */
public class OperationCreateManualHDM extends OperationCreateManual<HomeDeviceDescriptorAddHD> {
	/**
	 * The created home device.
	 */
	private HomeDeviceImpl device;
	
	
	/**
	 * Sets the created home device.
	 * 
	 * @param device The created home device.
	 */
	public void setDevice(HomeDeviceImpl device) {
		this.device = device;
	}
	
	/**
	 * Gets the created home device.
	 * 
	 * @return The created home device.
	 */
	public HomeDeviceImpl getDevice() {
		return this.device;
	}
}
