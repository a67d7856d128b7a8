/*
 * Base for operations that write one value of a home device SPI into its cache. Subclasses supply
 * the value type, how to read, set and compare the value, and which adapter-updated flag applies.
 * isNotPrepared guards the write: it checks that the device is not removed and that the cache is
 * still current. For HDM-originated changes it also checks that the adapter has not already
 * updated that property, and if it has, hasToGetAgain becomes true.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDevicePropertyChange;

/**
 * This class implements
 * <code>com.zalnoren.mbs.impl.services.da.internal.devices.HomeDevicePropertyChange</code>
 * and provides the common methods in the operation for device properties
 * change.
 * 
 */
public abstract class HomeDeviceSpiPropertyChange<V> implements HomeDevicePropertyChange<V> {
	protected HomeDeviceSpiImpl deviceSpiImpl;
	/**
	 * Set only by isNotPrepared when an HDM change finds the adapter already updated the property;
	 * nothing resets it.
	 */
	private boolean hasToGetAgain;
	protected HomeDeviceCache deviceSpiCache;
	protected V value;
	protected boolean isSetSpiByHDM;

	protected HomeDeviceSpiPropertyChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache, V value,
			boolean isSetSpiByHDM) {
		this.deviceSpiImpl = deviceSpiImpl;
		this.deviceSpiCache = deviceSpiCache;
		this.value = value;
		this.isSetSpiByHDM = isSetSpiByHDM;
		hasToGetAgain = false;
	}

	public HomeDeviceCache getDeviceSpiCache() {
		return deviceSpiCache;
	}

	public boolean isNotPrepared() {
		if (deviceSpiImpl.isRemoved()) {
			return true;
		}

		// A null cache is taken from the device; a change built against a cache the device no
		// longer holds is refused.
		if (deviceSpiCache == null) {
			deviceSpiCache = deviceSpiImpl.getCache();
		} else if (deviceSpiCache != deviceSpiImpl.getCache()) {
			return true;
		}

		if (isSetSpiByHDM && isCachePropertyUpdatedByAdapter()) {
			hasToGetAgain = true;
			return true;
		}
		return false;
	}

	/**
	 * Check whether property is updated by adapter
	 * 
	 * @return <code>true</code> if is updated othewise <code>false</code>
	 */
	protected abstract boolean isCachePropertyUpdatedByAdapter();

	public HomeDeviceInternal getConfiguringDeviceInternal() {
		return HDMSpiDeviceManager.getConfiguringDeviceInternal(deviceSpiImpl);
	}

	public final boolean hasToGetAgain() {
		return hasToGetAgain;
	}
}
