package com.zalnoren.mbs.services.btle;

/**
 * Checked exception for a failed Bluetooth LE operation.
 */
public class BluetoothException extends Exception {

	private static final long serialVersionUID = 1L;

	public BluetoothException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace survives.
	 */
	public BluetoothException(String message, Throwable cause) {
		super(message, cause);
	}
}
