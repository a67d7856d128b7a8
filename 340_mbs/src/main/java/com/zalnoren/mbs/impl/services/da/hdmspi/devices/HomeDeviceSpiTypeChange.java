package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

/**
 * This class sets type to device cache of home device SPI. It notifies home
 * device SPI manager to post a type changed event.
 * 
 */
public class HomeDeviceSpiTypeChange extends HomeDeviceSpiPropertyChange<String> {
	public HomeDeviceSpiTypeChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache, String type,
			boolean isSetSpiByHDM) {
		super(deviceSpiImpl, deviceSpiCache, type, isSetSpiByHDM);
	}

	@Override
	protected boolean isCachePropertyUpdatedByAdapter() {
		return deviceSpiCache.isTypeUpdatedByAdapter();
	}

	public String getCurrentValue() {
		return HDMSpiDeviceManager.getDeviceType(deviceSpiImpl);
	}

	public void setValue() {
		boolean hasToStore = deviceSpiCache.setType(value, isSetSpiByHDM);
		if (hasToStore) {
			deviceSpiImpl.getSpiDeviceManager().deviceSpiPropertyChanged(deviceSpiImpl);
		}
	}

	public boolean equals(String oldValue, String newValue) {
		return oldValue == newValue || oldValue != null && oldValue.equals(newValue);
	}

	public void fireEvent(String oldValue, String newValue) {
		deviceSpiImpl.getSpiDeviceManager().deviceTypeChanged(deviceSpiImpl, oldValue, newValue);
	}
}
