package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtStatusCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The interface for SCD Bulk Data Transfer Service.
 */
@ProviderType
public interface BulkDataTransfer extends GattService {
	
	/**
	 * Returns the service's UUID.
	 * 
	 * @see #ASSIGNED_NAME
	 */
	public static final String UUID = "02A65821-3000-1000-2000-B05CB05CB05C";
	
	/**
	 * Returns the assigned name.
	 * 
	 * @see #UUID
	 */
	public static final String ASSIGNED_NAME = "Bulk Data Transfer Service";
	
	/**
	 * @return the BD Transfer Control Characteristic
	 */
	public BdtControlCharacteristic getBdtControlCharacteristic();
	
	/**
	 * @return the BD Transfer Status Characteristic
	 */
	public BdtStatusCharacteristic getBdtStatusCharacteristic();
	
	/**
	 * @return the BD Transfer Data Characteristic
	 */
	public BdtDataCharacteristic getBdtDataCharacteristic();
	
}
