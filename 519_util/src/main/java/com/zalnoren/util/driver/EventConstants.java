package com.zalnoren.util.driver;

/**
 * Reason codes that drivers put under the "disconnected.code" property of their
 * "com/zalnoren/util/driver/EventConstants/DISCONNECTED" events.
 */
public final class EventConstants {

	/** The connection to the device failed or was lost. */
	public static final Integer COMMUNICATION_ERROR = Integer.valueOf(1);
	/** The configuration changed, so the driver reconnects with the new one. */
	public static final Integer CONFIGURATION_UPDATED = Integer.valueOf(2);
	/** The configuration was deleted. */
	public static final Integer CONFIGURATION_DELETED = Integer.valueOf(3);
	/** The device refused the credentials. */
	public static final Integer WRONG_CREDENTIALS = Integer.valueOf(4);
	/** The session with the device expired. */
	public static final Integer SESSION_EXPIRED = Integer.valueOf(5);
	/** The driver or the device is not active. */
	public static final Integer NOT_ACTIVE = Integer.valueOf(6);
	/** Something the driver needs is missing. */
	public static final Integer DEPENDENCY_MISSING = Integer.valueOf(7);
	/** The driver has no configuration yet. */
	public static final Integer NOT_CONFIGURED = Integer.valueOf(8);
	/** The security keys needed for the connection are missing. */
	public static final Integer MISSING_SECURITY_KEYS = Integer.valueOf(9);

	/**
	 * Holds only constants. The values are boxed so they can go straight into event properties;
	 * receivers should compare them with equals. The numbers are what receivers see, so changing
	 * one changes the event contract.
	 */
	private EventConstants() {
	}
}
