package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A device class that groups child SPIs and gives each child its own UID suffix.
 */
@ConsumerType
public interface ZWaveAggregateDeviceClassSpi {

	public Set<? extends ZWaveDeviceClassSpi> getChildInstances();

	public <T extends ZWaveDeviceClassSpi> String getUIDPostfix(T zwaveDeviceClassSpi);

	/**
	 * Releases what the aggregate holds; called when its home device goes away.
	 */
	public void dispose();

}
