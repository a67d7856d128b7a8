/*
 * Gets and sets a descriptor's configuration as a single ClientCharacteristicConfiguration value;
 * both calls may throw GattException.
 */
package com.zalnoren.mbs.services.btle.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.ClientCharacteristicConfiguration;

/**
 * The GATT descriptor Client Characteristic Configuration Descriptor, as its provider offers it.
 */
public interface ClientCharacteristicConfigurationDescriptor extends GattDescriptor {

	ClientCharacteristicConfiguration getClientCharacteristicConfigurationProperties() throws GattException;

	/**
	 * Takes the whole configuration object in one call; there is no setter for a single setting.
	 */
	void setClientCharacteristicConfigurationProperties(ClientCharacteristicConfiguration configProperties) throws GattException;
}
