package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import org.osgi.annotation.versioning.ConsumerType;

/*
 * The BLE driver specifies the interface which should be implemented by the driver's device class objects.
 */
@ConsumerType
public interface BleDcSpi extends DeviceClassObjectSpi, FunctionalItem {

	/*
	 * Retrieves the BLE service UUID created by this device class, this UUID is
	 * used during the HomeDeviceAdmin registration.
	 */
	String getServiceUuid();

	/*
	 * Retrieves the BLE service assigned name.
	 */
	String getServiceAssignedName();

	/*
	 * Device class objects created by a BLE driver should also implement this
	 * method. This method should initialize their underlying hardware services.
	 */
	void initialize() throws HomeDeviceException;

	/*
	 * Device class objects created by a BLE driver should also implement this
	 * method. This method should clean the resources before the device class
	 * object is deregistered.
	 */
	void deinitialize();

	/*
	 * Sets the driver's BLE device for this device class.
	 *
	 * @param deviceSpi the BLE device this device class object operates with.
	 */
	void setDeviceSpi(BleDeviceSpi deviceSpi);
}
