/*
 * Wraps an existing device so that it can act as the parent of an automatically created child.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

public class DeviceApiDataExistingDevice {
	
	// helper
	private DeviceImpl device;
	
	public DeviceApiDataExistingDevice(DeviceImpl device) {
		this.device = device;
	}

	// accessor methods
	
	public DeviceImpl getDevice() {
		return this.device;
	}
}
