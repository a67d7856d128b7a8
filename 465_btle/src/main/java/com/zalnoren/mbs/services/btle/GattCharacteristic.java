package com.zalnoren.mbs.services.btle;

/**
 * A GATT characteristic: its properties bit mask and its value, read and written as bytes.
 */
public interface GattCharacteristic {

	GattService getService();

	BluetoothLEDevice getDevice();

	GattDescriptor[] getDescriptors();

	/** Returns the descriptor with the given UUID, or null. */
	GattDescriptor getDescriptor(String uuid);

	/**
	 * Changes the notification state on the device, so it can fail.
	 */
	void setNotificationEnabled(boolean enable) throws GattException;

	boolean isNotificationEnabled();

	/**
	 * Bit mask of GATT properties such as read, write and notify; test single bits.
	 */
	int getProperties();

	String getUuid();

	String getAssignedName();

	byte[] getValue() throws GattException;

	void writeValue(byte[] value) throws GattException;
}
