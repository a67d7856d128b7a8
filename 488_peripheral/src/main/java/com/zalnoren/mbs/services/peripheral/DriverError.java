package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface provides the error represented by a code and a message.
 */
@ConsumerType
public interface DriverError extends DriverErrorCodes
{
	/**
	 * Error code for missing driver element in repository.
	 */
	public static final int DRIVER_ELEMENT_MISSING_ERROR = 1020;

	/**
	 * Error code for out of date driver element in repository.
	 */
	public static final int DRIVER_ELEMENT_LOWER_VERSION_ERROR = 1021;

	/**
	 * Error code for stopped driver element in repository.
	 */
	public static final int DRIVER_STOPPED_ERROR = 1022;

	/**
	 * @return String object represents message corresponding to the error code
	 *         for this instance.
	 */
	public String getMessage();

	/**
	 * @return integer value that is the code of the error for this instance.
	 */
	public int getCode();

	/**
	 * @return String object that is the UID of the driver element that has an
	 *         error for this instance.
	 */
	public String getElementUID();
}
