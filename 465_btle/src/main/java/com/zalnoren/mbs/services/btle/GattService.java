package com.zalnoren.mbs.services.btle;

/**
 * A GATT service of a Bluetooth LE device.
 */
public interface GattService {

	BluetoothLEDevice getDevice();

	GattCharacteristic[] getCharacteristics();

	/** Returns the characteristic with the given UUID, or null. */
	GattCharacteristic getCharacteristic(String uuid);

	/**
	 * All characteristics with this UUID, since one service may hold several instances of it.
	 */
	GattCharacteristic[] getCharacteristicsUuid(String uuid);

	GattService[] getIncludedServices();

	int getInstanceId();

	int getType();

	String getUuid();

	String getAssignedName();
}
