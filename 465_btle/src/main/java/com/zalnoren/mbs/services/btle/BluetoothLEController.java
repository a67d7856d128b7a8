package com.zalnoren.mbs.services.btle;

/**
 * A local Bluetooth LE controller (adapter).
 */
public interface BluetoothLEController {

	String getHci();

	void startLeScan() throws BluetoothException;

	/**
	 * Like startLeScan, but bounded by the timeout; this interface does not fix its unit.
	 */
	void startLeScanTimeout(long timeout) throws BluetoothException;

	boolean isDiscovering();

	void stopLeScan() throws BluetoothException;

	BluetoothLEDevice[] getDevices();

	/** Returns the device with the given address, or null. */
	BluetoothLEDevice getDevice(String address);

	void removeDevice(String address);

	String getAddress();

	int getState();

	String getAlias();

	/**
	 * Power changes throw BluetoothException on failure; check isPowered afterwards.
	 */
	void powerOn() throws BluetoothException;

	void powerOff() throws BluetoothException;

	boolean isPowered();

	void restartController() throws BluetoothException;

	void resetController() throws BluetoothException;
}
