package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import org.osgi.annotation.versioning.ProviderType;

/*
 * The BLE driver specifies the interface which should be implemented by the driver's devices.
 */
@ProviderType
public interface BleDeviceSpi extends HomeDeviceSpi {

	/*
	 * Provides access to the HomeDeviceAdmin, which manages the home device associated with this device SPI object.
	 */
	HomeDeviceAdminSpi getHomeDeviceAdminSpi();

	/**
	 * Retrieves the Bluetooth LE device associated with this driver's BLE device.
	 *
	 * @return The Bluetooth LE device associated with this driver's BLE device.
	 */
	BluetoothLEDevice getBluetoothLeDevice();

	/**
	 * Called when a property of a BLE device class object is changed.
	 * <p>
	 * When a driver modifies and updates its property, which is annotated and anyone else outside of the driver can be affected by this change of state,
	 * it should call this method so BLE driver be able to notify at device level who is interested of the change.
	 */
	void deviceClassObjectPropertyChanged(BleDcSpi bleDeviceClassSpi,
			String propertyName, Object propertyValue);

}
