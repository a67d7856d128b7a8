package com.zalnoren.mbs.services.cameras;

/**
 * Represent Camera and Cameras Manager constants.
 */
public interface CameraConstants {
	/** Key for protocol value of the URL, that MBS server sends to the clients. */
	public static final String URL_PROTOCOL = "url.protocol";
	/** Value for RTSP protocol of the URL, that MBS server sends to the clients. */
	public static final String PROTOCOL_RTSP = "rtsp";
	/** Value for HTTP (insecure) protocol of the URL, that MBS server sends to the clients. */
	public static final String PROTOCOL_HTTP = "http";
	/**Value for HTTPS (secure) protocol of the URL, that MBS server sends to the clients. */
	public static final String PROTOCOL_HTTPS = "https";
	/** Key to be used for getting the HTTP proxy port.Value is a number, e.g. "3128". */
	public static final String PROPERTY_PROXY_PORT = "proxy.port";
	/** Key to be used for getting the HTTP proxy protocol. Value can be "http"/"https". */
	public static final String PROPERTY_PROXY_PROTOCOL = "proxy.protocol";
	/** Key to be used for getting the HTTP proxy host. Value is a HTTP proxy URL, e.g. "proxy.example". */
	public static final String PROPERTY_PROXY_HOST = "proxy.host";
	/** The value of this property should be prefix of a host, which proxy must be ignored. */
	public static final String PROPERTY_PROXY_HOST_IGNORE_PREFIX = "proxyHostIgnorePrefix";
	/**
     * Key to be used for getting the value indicating whether IPv6 addresses should be excluded from
     * the hosts which proxy is used. Valid value is either "true" or "false", "true" is default value.
     */
    public static final String PROPERTY_PROXY_HOST_IGNORE_IPV6 = "proxyHostIgnoreIPv6";
    /**
     * Key to be used for getting/setting the proxy alias.
     */
    public static final String PROPERTY_PROXY_ALIAS = "proxy.alias";
    /**
     * Key to be used for getting/setting the proxy alias.
     */
    public static final String PROPERTY_PROXY_ALIAS_KEY = "camera.proxyAlias";
    /**
     * The default proxy alias if the proxy alias is not specified.
     */    
    public static final String DEFAULT_PROXY_ALIAS = "camerasManager";
    /** Path is the absolute full path of the executable file (ffmpeg) on the Gateway: e.g. C:\apps\ffmpeg\ffmpeg.exe. */
	public static final String PROPERTY_EXECUTABLE_PATH = "path";
	/** Url type for video. */
	public static final int URL_TYPE_VIDEO = 1;
	/** Url type for image. */
	public static final int URL_TYPE_IMAGE = 2;
	/** Url type for video recording. */
	public static final int URL_TYPE_RECORD = 3;
	/** Key for the format of the returned URL for the camera. Value can be one of "rtsp"(default), 
	 * "http", "udp", "file" (which can be set by the mbs-manage command) or any other value (which
	 *  will generate URL as in rtsp format, but with the specified value instead of "rtsp"). */
	public static final String URL_FORMAT = "url.format";
	/** Constant for "default" value. */
	public static final String URL_DEFAULT = "default";
	/** Key for path if value is "FILE" from url.format - all the files will be stored in the virtual folder. Contains the path. */	
	public static final String URL_PATH = "path";

	/** Topic of the camera added event. */
	public static final String EVENT_TOPIC_ADDED = "com/zalnoren/mbs/services/cameras/added";
	/** Topic of the camera removed event. */
	public static final String EVENT_TOPIC_REMOVED = "com/zalnoren/mbs/services/cameras/removed";
	/** Topic of the camera motion state event. */
	public static final String EVENT_TOPIC_MOTION_STATE = "com/zalnoren/mbs/services/cameras/motion/state";
	/** Topic of the camera motion sensitivity event. */
	public static final String EVENT_TOPIC_MOTION_SENSITIVITY = "com/zalnoren/mbs/services/cameras/motion/sensitivity";
	/** Topic of the camera motion recording event. */
	public static final String EVENT_TOPIC_MOTION_RECORDING = "com/zalnoren/mbs/services/cameras/motion/recording";
	/** Topic of the camera firmware update event. */
	public static final String EVENT_TOPIC_FIRMWARE_UPDATE = "com/zalnoren/mbs/services/cameras/firmware/update";
	/** Topic of the camera updated event. */
	public static final String EVENT_TOPIC_UPDATED = "com/zalnoren/mbs/services/cameras/updated";
    /** Topic of the camera status event. */
	public static final String EVENT_TOPIC_STATUS = "com/zalnoren/mbs/services/cameras/status";
	/** Topic of camera controls event. */
	public static final String EVENT_TOPIC_CONTORLS = "com/zalnoren/mbs/services/cameras/controls";
	/** Key for camera ID event property. */
	public static final String EVENT_PROPERTY_CAMERA_ID = "camera.id";
	/** Key for camera motion state event property. */
	public static final String EVENT_PROPERTY_CAMERA_MOTION_STATE = "camera.motion.state";
	/** Key for camera motion sensitivity event property. */
	public static final String EVENT_PROPERTY_CAMERA_MOTION_SENSITIVITY = "camera.motion.sensitivity";
	/** Key for camera motion recording event property. */
	public static final String EVENT_PROPERTY_CAMERA_MOTION_RECORDING_STATE = "camera.motion.recording";
	/** Key for camera firmware update status event property. */
	public static final String EVENT_PROPERTY_CAMERA_FIRMWARE_UPDATE_STATUS = "camera.firmware.update.status";
	/** Key for camera firmware update progress event property. */
	public static final String EVENT_PROPERTY_CAMERA_FIRMWARE_UPDATE_PROGRESS = "camera.firmware.update.progress";
    /** Key for status event property. Value can be implementation constants. */
	public static final String EVENT_PROPERTY_CAMERA_STATUS = "camera.status";
	/** Key for error code event property. */
	public static final String EVENT_PROPERTY_CAMERA_ERROR_CODE = "camera.error.code";
	/** Key for error message event property. */
	public static final String EVENT_PROPERTY_CAMERA_ERROR_MESSAGE = "camera.error.msg";
	/** Key for camera control event type. */
	public static final String EVENT_PROPERTY_CAMERA_CONTROL_EVENT = "camera.control.type";
	/** Value for camera control added event. This means that new control is supported by camera. */
	public static final Integer CAMERA_CONTROL_ADDED = new Integer(1);
	/** Value for camera control removed event. This means that control is no more supported by camera. */
	public static final Integer CAMERA_CONTROL_REMOVED = new Integer(2);
	/** Value for camera control event class. */
	public static final String EVENT_PROPERTY_CAMERA_CONTROL_CLASS = "camera.control.class";

	/** Proeprty key for the camera address. */
	public static final String PROPERTY_ADDRESS = "address";
	/** Proeprty key for the camera user. */
	public static final String PROPERTY_USER = "user";
	/** Proeprty key for the camera password. */
	public static final String PROPERTY_PASSWORD = "password";
	/** Proeprty key for the camera name. */
	public static final String PROPERTY_NAME = "camera.name";
	/** Proeprty key for the camera RTSP port. */
	public static final String PROPERTY_RTSP_PORT = "rtsp.port";
	/** Proeprty key for the camera controller ID. */
	public static final String PROPERTY_CONTROLLER_ID = "controller.id";
	/** Property key for the transcode property. Values can be "auto" (default), "yes" or "no".
	 *   "auto" means default decision based on driver settings and protocol.
	 *   "yes" means trancode from any protocol (camera).
	 *   "no" means never trancode, send the original stream (camera) URL. */
	public static final String PROPERTY_TRANSCODER = "transcode";
	/** The default RSTP port, if not set from {@link #PROPERTY_RTSP_PORT} property. */
	public static final int DEFAULT_RTSP_PORT = 554;
    /** Key to be used for getting/setting the camera hardware vendor. */
    public static final String PROPERTY_HARDWARE_VENDOR = "hardware.vendor";
    /** Key to be used for getting/setting the camera hardware version. */
    public static final String PROPERTY_HARDWARE_VERSION = "hardware.version";
    /** Key to be used for getting/setting the camera firmware vendor. */
    public static final String PROPERTY_FIRMWARE_VENDOR = "firmware.vendor";
    /** Key to be used for getting/setting the camera firmware version. */
    public static final String PROPERTY_FIRMWARE_VERSION = "firmware.version";
    /** Key to be used for getting/setting the access rights for the camera. */
    public static final String PROPERTY_AUTHORIZATION = "authorization";
    
    //cameras driver
    /** Key to be used for getting/setting the camera generic image format. */
    public static final String GENERIC_IMAGE_FORMAT_KEY = "generic.image.format";    
    /** Key to be used for getting/setting the camera generic image protocol. */
    public static final String GENERIC_IMAGE_PROTOCOL_KEY = "generic.image.protocol";
    /** Key to be used for getting/setting the camera generic image resolution. */
    public static final String GENERIC_IMAGE_RESOLUTION_KEY = "generic.image.resolution";
    /** Key to be used for getting/setting the camera generic image url. */
    public static final String GENERIC_IMAGE_URL_KEY = "generic.image.url";
    /** Key to be used for getting/setting the camera generic video format. */
    public static final String GENERIC_VIDEO_FORMAT_KEY = "generic.video.format";
    /** Key to be used for getting/setting the camera generic video protocol. */
    public static final String GENERIC_VIDEO_PROTOCOL_KEY = "generic.video.protocol";
    /** Key to be used for getting/setting the camera generic video resolution. */
    public static final String GENERIC_VIDEO_RESOLUTION_KEY = "generic.video.resolution";
    /** Key to be used for getting/setting the camera generic video url. */
    public static final String GENERIC_VIDEO_URL_KEY = "generic.video.url";
    
    /** Key to be used to get/set a camera PTZ URL. */
    public static final String GENERIC_PTZ_UP_URL_KEY = "generic.ptz.up.url";
    /** Key to be used to get/set a camera PTZ URL. */
    public static final String GENERIC_PTZ_DOWN_URL_KEY = "generic.ptz.down.url";
    /** Key to be used to get/set a camera PTZ URL. */
    public static final String GENERIC_PTZ_LEFT_URL_KEY = "generic.ptz.left.url";
    /** Key to be used to get/set a camera PTZ URL. */
    public static final String GENERIC_PTZ_RIGHT_URL_KEY = "generic.ptz.right.url";
    /** Key to be used to get/set a camera PTZ URL. */
    public static final String GENERIC_PTZ_ZOOM_IN_URL_KEY = "generic.ptz.in.url";
    /** Key to be used to get/set a camera PTZ URL. */
    public static final String GENERIC_PTZ_ZOOM_OUT_URL_KEY = "generic.ptz.out.url";
    
    /** Value for undefined status of the camera. */
	public static final Integer CAMERA_STATUS_UNDEFINED = new Integer(0);
    /** Value for offline status of the camera. */
	public static final Integer CAMERA_STATUS_OFFLINE = new Integer(1);
    /** Value for online status of the camera. */
	public static final Integer CAMERA_STATUS_ONLINE = new Integer(2);
    /** Value for no driver to manage a camera status. */
	public static final Integer CAMERA_STATUS_NO_DRIVER = new Integer(3);
    /** Value for error in the camera. */
	public static final Integer CAMERA_STATUS_ERROR = new Integer(4);
	/** Value for firmware updating camera status. */
	public static final Integer CAMERA_STATUS_FIRMWARE_UPDATE = new Integer(5);
	
	/** Property key for the configuration admin pid */
	public static final String PROPERTY_CONFIGURATION_PID = "config.pid";
}
