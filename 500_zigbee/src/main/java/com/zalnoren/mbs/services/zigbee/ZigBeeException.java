package com.zalnoren.mbs.services.zigbee;

/**
 * Thrown when a ZigBee operation fails. Carries a status code: one of the negative codes of
 * {@link StatusEnumeration}, or a ZDO/ZCL status returned by a device.
 */
public class ZigBeeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public ZigBeeException(String message) {
		// Without a given status, the code is UNKNOWN_STATUS.
		this(StatusEnumeration.UNKNOWN_STATUS, message, null);
	}

	public ZigBeeException(Throwable cause) {
		// A null cause gives a null message rather than the text "null".
		this(StatusEnumeration.UNKNOWN_STATUS, cause == null ? null : cause.toString(), cause);
	}

	public ZigBeeException(String message, Throwable cause) {
		this(StatusEnumeration.UNKNOWN_STATUS, message, cause);
	}

	public ZigBeeException(int status, String message) {
		this(status, message, null);
	}

	/**
	 * All other constructors end here; the status is stored without checks.
	 */
	public ZigBeeException(int status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	/**
	 * @return the status code of the failure
	 */
	public int getStatus() {
		return status;
	}
}
