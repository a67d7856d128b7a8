package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface provides the different error codes for Driver.
 */
@ConsumerType
public interface DriverErrorCodes
{

	/**
	 * The driver element repository connection error code.
	 */
	public static final int REPOSITORY_CONNECTION_ERROR = 1001;

	/**
	 * The driver element repository bad response error code.
	 */
	public static final int REPOSITORY_BAD_RESPONSE_ERROR = 1002;

	/**
	 * The driver element repository no response error code.
	 */
	public static final int REPOSITORY_NO_RESPONSE_ERROR = 1003;

	/**
	 * The driver element repository missing agent error code.
	 */
	public static final int REPOSITORY_AGENT_MISSING_ERROR = 1004;

	/**
	 * The driver element repository unrecognized request error code.
	 */
	public static final int REPOSITORY_UNRECOGNIZED_REQUEST_ERROR = 1005;

	/**
	 * The driver element not available error code.
	 */
	public static final int DRIVER_NOT_AVAILABLE_ERROR = 1006;

	/**
	 * The driver already in use error code.
	 */
	public static final int DRIVER_IN_USE_ERROR = 1007;

	/**
	 * The driver start error code.
	 */
	public static final int DRIVER_START_ERROR = 1008;

	/**
	 * The driver stop error code.
	 */
	public static final int DRIVER_STOP_ERROR = 1009;

	/**
	 * The driver install error code.
	 */
	public static final int DRIVER_INSTALL_ERROR = 1010;

	/**
	 * The driver uninstall error code.
	 */
	public static final int DRIVER_UNINSTALL_ERROR = 1011;

	/**
	 * The driver update error code.
	 */
	public static final int DRIVER_UPDATE_ERROR = 1012;

	/**
	 * The driver uninstalled error code.
	 */
	public static final int DRIVER_UNINSTALLED_ERROR = 1013;

}
