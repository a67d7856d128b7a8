package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DataControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DeviceNameChangeCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.SelfTestResultCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * CISS Service
 * </p>
 * Consumer IMU Streaming Service
 * 
 */
@ProviderType
public interface I40Service extends GattService {	
	/**
	 * Short form of the service UUID; every characteristic getter below returns null when the
	 * remote device does not expose that characteristic under this service.
	 */
	public static final String	UUID			= "7500";								//$NON-NLS-1$

	/**
	 * Display name only; the UUID is what identifies the service.
	 */
	public static final String	ASSIGNED_NAME	= "I40 Service";						//$NON-NLS-1$	
	
	/**
	 * accelerometer and gyroscope data incluing timer
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public InertialDataCharacteristic getInertialDataCharacteristic();
	
	/**
	 * pressure, ambient temperature, relative humidity, noise, illuminance and counter
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public EnvironmentalDataCharacteristic getEnvironmentalDataCharacteristic();
	
	/**
	 * self test results of the sensors
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public SelfTestResultCharacteristic getSelfTestResultCharacteristic();
	
	/**
	 * control the functionalities of the Sensortile
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public DataControlCharacteristic getDataControlCharacteristic();
	
	/**
	 * new device name for the Sensortile
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public DeviceNameChangeCharacteristic getDeviceNameChangeCharacteristic();
	
}
