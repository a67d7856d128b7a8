package com.zalnoren.mbs.services.cameras.hdmadapter;

/**
 * This interface defines constants that are used by the implementation of the
 * {@code CameraAdapter}.
 */
public interface CameraAdapterConstants {

	/**
	 * The protocol that this adapter implements.
	 */
	static final String PROTOCOL_NAME 				= "Cameras";

		// Property listing:

	/**
	 * The camera driver.
	 */
	public static final String PROPERTY_DRIVER 		= "driver";

	/**
	 * User name.
	 */
	static final String PROPERTY_USER 	 			= "user";

	/**
	 * Method for authorisation to ONVIF camera. SOAP is default value.
	 */
	public static final String PROPERTY_AUTHORIZATION 	= "authorization";
	/**
	 * Values of property PROPERTY_AUTHORIZATION. ONVIF_SOAP_AUTHORIZATION is default value.
	 */
	public static final String ONVIF_SOAP_AUTHORIZATION = "SOAP";
	/**
	 * The second value accepted for PROPERTY_AUTHORIZATION. When the property is absent, the
	 * documented default is ONVIF_SOAP_AUTHORIZATION.
	 */
	public static final String ONVIF_HTTP_AUTHORIZATION = "HTTP";

	/**
	 * Property to store the list of available drivers.
	 */
	static final String PROPERTY_AVAILABLE_DRIVERS = "available.drivers";

	/**
	 * Password.
	 */
	static final String PROPERTY_PASSWORD 			= "password";

	/**
	 * Property to store the address.
	 */
	public static final String PROPERTY_ADDRESS = "address";
	
	/**
	 * RTSP port
	 */
	public static final String PROPERTY_RTSP_PORT = "rtsp.port";
	
	/**
	 *  RTSP default port
	 */
	public static final String RTSP_PORT_DEFAULT = "554";


	/**
	 * The camera type.
	 */
	public static final String PROPERTY_TYPE = "camera.type";

	/**
	 * The camera model.
	 */
	public static final String PROPERTY_MODEL = "model";

	/**
	 * The IP camera type.
	 */
	public static final String TYPE_IP = "ip";

	/**
	 * The USB camera type.
	 */
	public static final String TYPE_USB = "usb";

	/**
	 * The camera unique id.
	 */
	public static final String PROPERTY_CAMERA_ID = "camera.id";


	/**
	 * The camera name
	 */
	public static final String PROPERTY_NAME = "camera.name";

	/**
	 * The NVR channel type.
	 */
	public static final String PROPERTY_NVR_CHANNEL_TYPE = "nvr.channel";

	/**
	 * The camera hardware vendor property.
	 */
	public static final String PROPERTY_HARDWARE_VENDOR = "hardware.vendor";

	/**
	 * The camera hardware version property.
	 */
	public static final String PROPERTY_HARDWARE_VERSION = "hardware.version";
	
	//********************** Generic Urls keys ***********************//
	/**
	 * The camera image format key
	 */
	public static final String GENERIC_IMAGE_FORMAT_KEY = "generic.image.format";
	
	/**
	 * The camera image protocol key
	 */
	public static final String GENERIC_IMAGE_PROTOCOL_KEY = "generic.image.protocol";
	
	/**
	 * The camera image resolution
	 */
	public static final String GENERIC_IMAGE_RESOLUTION_KEY = "generic.image.resolution";
	
	/**
	 * The camera image url property key
	 */
	public static final String GENERIC_IMAGE_URL_KEY = "generic.image.url";
	
	/**
	 * The camera video format key
	 */
	public static final String GENERIC_VIDEO_FORMAT_KEY = "generic.video.format";
	
	/**
	 * The camera video protocol key
	 */
	public static final String GENERIC_VIDEO_PROTOCOL_KEY = "generic.video.protocol";
	
	/**
	 * The camera video resolution
	 */
	public static final String GENERIC_VIDEO_RESOLUTION_KEY = "generic.video.resolution";
	
	/**
	 * The camera video url key
	 */
	public static final String GENERIC_VIDEO_URL_KEY = "generic.video.url";
	
	/**
	 * The camera PTZ UP url key
	 */
	public static final String GENERIC_PTZ_UP_URL_KEY = "generic.ptz.up.url";
	
	/**
	 * The camera PTZ DOWN url key
	 */
	public static final String GENERIC_PTZ_DOWN_URL_KEY = "generic.ptz.down.url";
	
	/**
	 * The camera PTZ LEFT url key
	 */
	public static final String GENERIC_PTZ_LEFT_URL_KEY = "generic.ptz.left.url";
	
	/**
	 * The camera PTZ RIGHT url key
	 */
	public static final String GENERIC_PTZ_RIGHT_URL_KEY = "generic.ptz.right.url";
	
	/**
	 * The camera PTZ ZOOM IN url key
	 */
	public static final String GENERIC_PTZ_ZOOM_IN_URL_KEY = "generic.ptz.in.url";
	
	/**
	 * The camera PTZ ZOOM OUT url key
	 */
	public static final String GENERIC_PTZ_ZOOM_OUT_URL_KEY = "generic.ptz.out.url";
	
}
