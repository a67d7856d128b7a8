package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface represents peripheral error - rule for errors that maybe
 * occurred when using peripheral.
 */
@ConsumerType
public interface PeripheralError extends DriverError
{
	/**
	 * Error code for communication error.
	 */
	public static final int COMMUNICATION_ERROR = 1104;

	/**
	 * Error code for wrong credentials error.
	 */
	public static final int WRONG_CREDENTIALS_ERROR = 1105;

	/**
	 * Error code for expired session error.
	 */
	public static final int SESSION_EXPIRED_ERROR = 1106;

	/**
	 * Error code for deleted configuration error.
	 */
	public static final int CONFIGURATION_DELETED_ERROR = 1107;

	/**
	 * Error code for missing driver events error.
	 */
	public static final int DRIVER_EVENTS_MISSING_ERROR = 1108;

	/**
	 * Error code for missing driver dependencies error.
	 */
	public static final int DRIVER_DEPENDENCY_MISSING_ERROR = 1109;

	/**
	 * Error code for missing configuration of peripheral error.
	 */
	public static final int NOT_CONFIGURED_ERROR = 1110;
	
	/**
	 * Error code for missing security keys of peripheral error.
	 */
	public static final int MISSING_SECURITY_KEYS_ERROR = 1111;
	
	/**
	 * Error code for firmware update error.
	 */
	public static final int FMW_UPDATE_ERROR = 1112;

	/**
	 * Error code for missing MetaType Information 
	 */
	public static final int MISSING_METATYPE_ERROR= 1113;
}
