package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Network access given to the {@link ZWaveSystemDeviceClassSpi} layer.
 */
@ProviderType
public interface ZWaveSystemNetworkAccess extends ZWaveNetworkAccess {
	/**
	 * Removes all devices
	 */
	void removeAllDevices();
}
