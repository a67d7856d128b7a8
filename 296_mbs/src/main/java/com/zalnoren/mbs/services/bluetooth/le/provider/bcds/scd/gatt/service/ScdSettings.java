package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.InterfaceVersionCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ModeSelectionCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdDeviceNameCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdGenericCommandsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SelfTestResultsCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The interface for SCD Settings Service.
 * 
 */
@ProviderType
public interface ScdSettings extends GattService {
	
	/**
	 * Returns the service's UUID.
	 * 
	 * @see #ASSIGNED_NAME
	 */
	public static final String UUID = "02A65821-0000-1000-2000-B05CB05CB05C";
	
	/**
	 * Returns the assigned name.
	 * 
	 * @see #UUID
	 */
	public static final String ASSIGNED_NAME = "SCD Settings Service";
	
	/**
	 * @return the Interface Version Characteristic
	 */
	public InterfaceVersionCharacteristic getInterfaceVersionCharacteristic();
	
	/**
	 * @return the Self-Test Results Characteristic
	 */
	public SelfTestResultsCharacteristic getSelfTestResultsCharacteristic();
			
	/**
	 * @return the Mode Selection Characteristic
	 */
	public ModeSelectionCharacteristic getModeSelectionCharacteristic();
	
	/**
	 * @return the SCD Generic Commands Characteristic
	 */
	public ScdGenericCommandsCharacteristic getGenericCommandsCharacteristic();
	
	/**
	 * @return the SCD Device Name Characteristic
	 */
	public ScdDeviceNameCharacteristic getDeviceNameCharacteristic();
	
}
