/*
 * Writes a new SPI property array into a device's cache and reports whether anything changed.
 * setValue stores the cache's comparison result in a field, which equals later returns, so
 * setValue must run before equals. The device manager is told about the property change only when
 * the cache reports a difference, and fireEvent posts the old and new arrays.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;

/**
 * This class sets properties to device cache of home device SPI. It notifies
 * home device SPI manager to post a properties changed event.
 * 
 */
public class HomeDeviceSpiPropertiesChange extends HomeDeviceSpiPropertyChange<DAPropertyArray<String>> {
	/**
	 * Result of the last setValue call; it stays false until setValue has run.
	 */
	private boolean equals;

	public HomeDeviceSpiPropertiesChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache,
			DAPropertyArray<String> spiProperties, boolean isSetSpiByHDM) {
		super(deviceSpiImpl, deviceSpiCache, spiProperties, isSetSpiByHDM);
	}

	@Override
	protected boolean isCachePropertyUpdatedByAdapter() {
		return deviceSpiCache.isPropertiesUpdatedByAdapter();
	}

	public DAPropertyArray<String> getCurrentValue() {
		return deviceSpiCache.getSpiProperties();
	}

	public void setValue() {
		equals = deviceSpiCache.setSpiProperties(value, isSetSpiByHDM);
		if (equals) {
			return;
		}
		deviceSpiImpl.getSpiDeviceManager().deviceSpiPropertyChanged(deviceSpiImpl);
	}

	public boolean equals(DAPropertyArray<String> oldValue, DAPropertyArray<String> newValue) {
		return equals;
	}

	public void fireEvent(DAPropertyArray<String> oldValue, DAPropertyArray<String> newValue) {
		deviceSpiImpl.getSpiDeviceManager().deviceSpiPropertiesChanged(deviceSpiImpl, oldValue, newValue);
	}
}
