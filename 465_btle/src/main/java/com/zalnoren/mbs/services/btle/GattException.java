package com.zalnoren.mbs.services.btle;

/**
 * Checked exception for a failed GATT operation, with an error code (0 when none is known).
 */
public class GattException extends BluetoothException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * Also a BluetoothException, so handlers for that catch this too.
	 */
	public GattException(String message) {
		super(message);
		// 0 stands for an unknown code, as getErrorCode states.
		this.errorCode = 0;
	}

	public GattException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = 0;
	}

	/** Returns the error code, 0 when none is known. */
	public int getErrorCode() {
		return errorCode;
	}
}
