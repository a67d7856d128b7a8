/*
 * Applies a requested device vendor: it reads the current internal vendor, sets the new one as the
 * API vendor, and persists it only when the setter reports a change.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.UpdateDeviceTask;

/**
 * Information about a device vendor change.
 *
 */
public class DeviceVendorChange extends DevicePropertyChange<String, UpdateDeviceTask> {
	
	public DeviceVendorChange(DeviceImpl device, String vendor) {
		super(device, vendor);
	}
	
	public String getCurrentValue() {
		return device.getDeviceInternal().getVendor();
	}
	
	public void setValue() {
		boolean hasToStore = device.getDeviceInternal().setApiVendor(value);
		if(hasToStore) {
			device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
		}
	}
	
	public boolean equals(String value1, String value2) {
		return value1 == value2 || (value1 != null && value1.equals(value2));
	}
	
	/**
	 * Only the new vendor reaches the API device manager; oldValue is not passed on.
	 */
	public void fireEvent(String oldValue, String newValue) {
		device.getApiDeviceManager().deviceVendorChanged(device, newValue);
	}
}
