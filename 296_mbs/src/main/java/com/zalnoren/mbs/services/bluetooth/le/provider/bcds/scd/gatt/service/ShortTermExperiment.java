package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteResultsCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The interface for SCD Short Term Experiment Service.
 */
@ProviderType
public interface ShortTermExperiment extends GattService {
	
	/**
	 * Returns the service's UUID.
	 * 
	 * @see #ASSIGNED_NAME
	 */
	public static final String UUID = "02A65821-1000-1000-2000-B05CB05CB05C";
	
	/**
	 * Returns the assigned name.
	 * 
	 * @see #UUID
	 */
	public static final String ASSIGNED_NAME = "Short Term Experiment Service";
	
	/**
	 * @return the STE Configuration Characteristic
	 */
	public SteConfigurationCharacteristic getConfigurationCharacteristic();
		
	/**
	 * @return the STE Results Characteristic
	 */
	public SteResultsCharacteristic getResultsCharacteristic();
	
}
