package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceTask;

import java.util.Set;

/**
 * Information about a device tags change.
 *
 */
public class DeviceTagsChange extends DevicePropertyChange<Set<String>, ModifyDeviceTask> {
	
	/**
	 * Indicates whether the tags change is performed by sync operation (true) or non-sync operation (false) 
	 */
	private boolean isSync;

	public DeviceTagsChange(DeviceImpl device, Set<String> tags, boolean isSync) {
		super(device, tags);
		this.isSync = isSync;
	}

	public Set<String> getCurrentValue() {
		// Compared against the new value with equals(Set, Set) below.
		return device.getTags();
	}

	public void setValue() {
		boolean hasToStore = device.setApiTags(value);
		if(hasToStore) {
			device.getApiDeviceManager().deviceApiPropertyChanged(device);
		}
	}

	public boolean equals(Set<String> value1, Set<String> value2) {
		// Both sets must be non-null; a null first argument throws.
		return value1.equals(value2);
	}

	public void fireEvent(Set<String> oldTags, Set<String> tags) {		
		// Unlike vendor and version changes, this passes the change object itself to the manager.
		device.getApiDeviceManager().deviceTagsChanged(this, device, oldTags, tags);
	}
	
	public boolean isSync() {
		return isSync;
	}
}
