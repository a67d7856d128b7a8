package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

/**
 * This class sets vendor to device cache of home device SPI. It notifies home
 * device SPI manager to post a vendor changed event.
 * 
 */
public class HomeDeviceSpiVendorChange extends HomeDeviceSpiPropertyChange<String> {
	public HomeDeviceSpiVendorChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache, String vendor,
			boolean isSetSpiByHDM) {
		super(deviceSpiImpl, deviceSpiCache, vendor, isSetSpiByHDM);
	}

	@Override
	protected boolean isCachePropertyUpdatedByAdapter() {
		return deviceSpiCache.isVendorUpdatedByAdapter();
	}

	public String getCurrentValue() {
		return HDMSpiDeviceManager.getDeviceVendor(deviceSpiImpl);
	}

	public void setValue() {
		boolean hasToStore = deviceSpiCache.setVendor(value, isSetSpiByHDM);
		if (hasToStore) {
			deviceSpiImpl.getSpiDeviceManager().deviceSpiPropertyChanged(deviceSpiImpl);
		}
	}

	public boolean equals(String oldValue, String newValue) {
		return oldValue == newValue || oldValue != null && oldValue.equals(newValue);
	}

	public void fireEvent(String oldValue, String newValue) {
		deviceSpiImpl.getSpiDeviceManager().deviceVendorChanged(deviceSpiImpl, oldValue, newValue);
	}
}
