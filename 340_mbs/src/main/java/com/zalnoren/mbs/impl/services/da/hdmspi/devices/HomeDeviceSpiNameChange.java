package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

/**
 * This class sets name to device cache of home device SPI. It notifies home
 * device SPI manager to post a name changed event.
 * 
 */
public class HomeDeviceSpiNameChange extends HomeDeviceSpiPropertyChange<String> {
	public HomeDeviceSpiNameChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache, String name,
			boolean isSetSpiByHDM) {
		super(deviceSpiImpl, deviceSpiCache, name, isSetSpiByHDM);
	}

	@Override
	protected boolean isCachePropertyUpdatedByAdapter() {
		return deviceSpiCache.isNameUpdatedByAdapter();
	}

	public String getCurrentValue() {
		return HDMSpiDeviceManager.getDeviceName(deviceSpiImpl);
	}

	public void setValue() {
		// The cache decides whether the name must be stored; the manager is told only when it asks
		// for that.
		boolean hasToStore = deviceSpiCache.setName(value, isSetSpiByHDM);
		if (hasToStore) {
			deviceSpiImpl.getSpiDeviceManager().deviceSpiPropertyChanged(deviceSpiImpl);
		}
	}

	public boolean equals(String oldValue, String newValue) {
		// Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
		return oldValue == newValue || oldValue != null && oldValue.equals(newValue);
	}

	public void fireEvent(String oldValue, String newValue) {
		deviceSpiImpl.getSpiDeviceManager().deviceNameChanged(deviceSpiImpl, oldValue, newValue);
	}
}
