package com.zalnoren.mbs.services.btle;

/**
 * A GATT descriptor of a characteristic, read and written as bytes.
 */
public interface GattDescriptor {

	GattCharacteristic getCharacteristic();

	BluetoothLEDevice getDevice();

	String getUuid();

	int getType();

	String getAssignedName();

	/**
	 * Raw bytes read from the device; reading can fail with GattException.
	 */
	byte[] getValue() throws GattException;

	void writeValue(byte[] value) throws GattException;
}
