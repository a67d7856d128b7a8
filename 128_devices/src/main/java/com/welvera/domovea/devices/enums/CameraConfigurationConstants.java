package com.welvera.domovea.devices.enums;

/**
 * Class that hold all the configuration constants used in the data model of the
 * driver.
 * 
 *
 */
public class CameraConfigurationConstants {

	/**
	 * Private constructor: the class only holds constants and is never instantiated.
	 */
	private CameraConfigurationConstants() {
	}

	/*
	 * -------------------------------------------------------------------------
	 * ------------------------------
	 * --------------------------------- DRIVER SPECIFIC VALUES
	 * ---------------------------------
	 * -------------------------------------------------
	 * ------------------------------
	 */

	/**
	 * The device type for camera devices.
	 */
	public static final String DEVICE_TYPE = "CAMERA";

	/**
	 * The domovea adapter type associated with the driver
	 */
	public static final String ADAPTER_TYPE = "Cameras";

	/**
	 * The default driver use to create a camera peripheral
	 * 
	 * @see CameraDriverEnum
	 */
	public static final CameraDriverEnum DRIVER_DEFAULT = CameraDriverEnum.ONVIF;

	/*
	 * -------------------------------------------------------------------------
	 * ------------------------------
	 * --------------------------------- CAMERA SPECIFIC PROPERTIES
	 * ---------------------------------
	 * ------------------------------------------------
	 * -------------------------------
	 */

	/**
	 * Property key for the address of the camera
	 */
	public static final String ADDRESS = "address";

	/**
	 * The default address value
	 */
	public static final String ADDRESS_VALUE_DEFAULT = "";

	/**
	 * The default port value
	 */
	public static final int PORT_VALUE_DEFAULT = 80;

	/**
	 * Property key for the URL to request to get a still image from the camera
	 */
	public static final String MANUAL_STILLIMAGE_URL_ZALNOREN_PROPERTY = "generic.image.url"; //$NON-NLS-1$

	/**
	 * Property key for the URL to request to get a video from the camera
	 */
	public static final String MANUAL_VIDEO_URL_ZALNOREN_PROPERTY = "generic.video.url"; //$NON-NLS-1$

	/**
	 * Property key for credentials which contains the user name of the camera
	 */
	public static final String USER = "user"; //$NON-NLS-1$

	/**
	 * Property key credentials which contains the password of the camera
	 */
	public static final String PASSWORD = "password"; //$NON-NLS-1$

	/**
	 * Property key for extra info which provides the generic model of the camera
	 */
	public static final String HARDWARE_VERSION = "hardware.version"; // $NON-NLS-1$

	/**
	 * Additional information key contains the internal record uid defined by the
	 * driver
	 */
	public static final String ADDITIONAL_INFORMATION_INTERNAL_RECORD_UID_KEY = "internal.record.uid";

}
