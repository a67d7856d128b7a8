package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EnvironmentalData;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Environmental Data provides the client with temperature and barometric pressure or
 * altitude data.
 * All units are made according to the  "International Temperature Scale of 1990" and  AMSL
 * data and additionally uses the quantity name temperature.
 */
@ProviderType
public interface EnvironmentalDataCharacteristic extends GattCharacteristic {
	/**
	 * Short UUID of the environmental data characteristic. Implementations look it up by this
	 * value, so it must match the device exactly.
	 */
	final static String UUID = "7504";
	/**
	 * Display name kept in step with UUID. The interface also exposes a client characteristic
	 * configuration descriptor, so values can arrive as notifications as well as reads.
	 */
	final static String ASSIGNED_NAME = "Environmental Data Characteristic";

	/**
	 * Returns the read value of Environmental Data Characteristic.
	 * @return  EnvironmentalData   a member of EnvironmentalData which consist following members:
	 *                              SINT16 temperatureBoard,
	 *                              SINT8 reserved1,
	 *                              SINT8 temperatureExt,
	 *                              UINT16 Pressure,
	 *                              UINT8 reserved2[2]
	 * @throws GattException when codes has been declined:
	 *     0x0A - Demo with filtering active, demo with filtering suspended.
	 *     0x0B - Board temperature value read failed
	 *     0x0C - External temperature value read failed
	 *     0x0D - Pressure sensor value read failed
	 *     0x0E - Characteristic usage disabled (temperature, pressure).
	 */
	public EnvironmentalData getEnvironmentalData() throws GattException;


	/**
	 * Returns the client characteristic configuration descriptor of Environmental Data
	 * Characteristic.
	 * @return ClientCharacteristicConfigurationDescriptor	the ccc descriptor.
	 */
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
