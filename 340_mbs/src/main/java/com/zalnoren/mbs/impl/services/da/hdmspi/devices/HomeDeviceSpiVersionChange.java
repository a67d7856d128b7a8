package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

/**
 * This class sets version to device cache of home device SPI. It notifies home
 * device SPI manager to post a version changed event.
 * 
 */
public class HomeDeviceSpiVersionChange extends HomeDeviceSpiPropertyChange<String> {
	public HomeDeviceSpiVersionChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache, String version,
			boolean isSetSpiByHDM) {
		super(deviceSpiImpl, deviceSpiCache, version, isSetSpiByHDM);
	}

	@Override
	protected boolean isCachePropertyUpdatedByAdapter() {
		return deviceSpiCache.isVersionUpdatedByAdapter();
	}

	public String getCurrentValue() {
		return HDMSpiDeviceManager.getDeviceVersion(deviceSpiImpl);
	}

	public void setValue() {
		boolean hasToStore = deviceSpiCache.setVersion(value, isSetSpiByHDM);
		if (hasToStore) {
			deviceSpiImpl.getSpiDeviceManager().deviceSpiPropertyChanged(deviceSpiImpl);
		}
	}

	public boolean equals(String oldValue, String newValue) {
		return oldValue == newValue || oldValue != null && oldValue.equals(newValue);
	}

	public void fireEvent(String oldValue, String newValue) {
		deviceSpiImpl.getSpiDeviceManager().deviceVersionChanged(deviceSpiImpl, oldValue, newValue);
	}
}
