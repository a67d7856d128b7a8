package com.zalnoren.mbs.services.btle;

import java.util.Map;

/**
 * A remote Bluetooth LE device seen by a controller.
 */
public interface BluetoothLEDevice {

	boolean isConnectable();

	void connectGatt() throws GattException;

	/**
	 * Same as connectGatt, but with an explicit security level.
	 */
	void connectGatt(int secLevel) throws GattException;

	void disconnectGatt() throws GattException;

	boolean isConnected();

	GattService[] getServices();

	/** Returns the service with the given UUID, or null. */
	GattService getService(String uuid);

	GattService[] getServicesUuid(String uuid);

	/**
	 * Keyed by company identifier; the values are the raw advertised bytes, not decoded here.
	 */
	Map<Integer, byte[]> getManufacturerData();

	/**
	 * Keyed by service UUID string, with raw bytes.
	 */
	Map<String, byte[]> getServiceData();

	String getAddress();

	int getAddrType();

	String getAddrTypeString();

	String getName();

	int getRssi();

	BluetoothLEController getController();

	void pair() throws GattException;

	int getState();

	String getAlias();

	short getTransmissionPower();

	byte[] getAdvertisingFlags();

	Map<Short, byte[]> getAdvertisingData();

	String[] getUuids();
}
