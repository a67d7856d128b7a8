/*
 * Applies a requested device name: it reads the current internal name, stores the new one as the
 * API name, and reports old and new names to the device manager.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceTask;

/**
 * Information about a device name change.
 *
 */
public class DeviceNameChange extends DevicePropertyChange<String, ModifyDeviceTask> {

	public DeviceNameChange(DeviceImpl device, String name) {
		super(device, name);
	}

	public String getCurrentValue() {
		return device.getDeviceInternal().getName();
	}
	
	public void setValue() {
		// setApiName reports whether the stored record must be rewritten, and only then is the
		// device manager told that an API property changed.
		boolean hasToStore = device.getDeviceInternal().setApiName(value);
		if(hasToStore) {
			device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
		}
	}
	
	public boolean equals(String value1, String value2) {
		return value1 == value2 || (value1 != null && value1.equals(value2));
	}
	
	public void fireEvent(String oldName, String name) {
		device.getDeviceManager().deviceNameChanged(this, device.getDeviceInternal(), oldName, name);
	}
}
