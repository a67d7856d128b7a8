/*
 * Applies a requested device version: it compares the current internal version with the new one
 * null-safely, sets the API version, stores it on change, and announces the new version.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.UpdateDeviceTask;

/**
 * Information about a device version change.
 *
 */
public class DeviceVersionChange extends DevicePropertyChange<String, UpdateDeviceTask> {
	
	public DeviceVersionChange(DeviceImpl device, String version) {
		super(device, version);
	}

	
	public String getCurrentValue() {
		return device.getDeviceInternal().getVersion();
	}
	
	public void setValue() {
		boolean hasToStore = device.getDeviceInternal().setApiVersion(value);
		if(hasToStore) {
			device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
		}
	}
	
	public boolean equals(String value1, String value2) {
		// Two nulls count as equal, and a null never equals a non-null version.
		return value1 == value2 || (value1 != null && value1.equals(value2));
	}
	
	public void fireEvent(String oldValue, String newValue) {
		device.getApiDeviceManager().deviceVersionChanged(device, newValue);
	}
}
