package com.zalnoren.mbs.impl.services.cameras.mobotix;

/**
 * URI utilities constants
 */
public interface MobotixDriverConstants {

	/** The "customize" image resolution value */
	public static final String RESOLUTION_CUSTOMIZE = "customize";

	/** The JPEG format */
	public static final String FORMAT_JPG = "jpg";

	/** Mobotix Pan/Tilt/Zoom request URI */
	public static final String CGI_PTZ = "/control/click.cgi?list";

	/**
	 * Mobotix driver uses this request to verify whether a given camera is
	 * currently online.
	 */
	public static final String CGI_ONLINE = "/cgi-bin/image.jpg?help";

	/**
	 * Mobotix driver uses this request to fetch single JPEG image from given
	 * camera
	 */
	public static final String CGI_JPEG = "/cgi-bin/image.jpg";

	/**
	 * Mobotix driver uses this request to fetch Motion JPEG stream from given
	 * camera
	 */
	public static final String CGI_MJPEG = "/control/faststream.jpg";

	/** Mobotix ActiveX URL */
	public static final String CGI_ACTIVEX = "/cgi-bin/MxPEG_ActiveX.cab?dummy=1275720";

	/**
	 * Mobotix driver uses this request to list all available sections on an
	 * individual camera
	 */
	public static final String CGI_LIST_SECTIONS = "/control/control?list";

	/**
	 * Mobotix driver uses this request to list all parameters of a certain
	 * section on an individual camera
	 */
	public static final String CGI_LIST_SECTION_PARAMETERS = "/control/control?list&section=";

	/** Reads the current image size */
	public static final String CGI_READ_IMAGESIZE = "/control/control?read&section=imagecontrol&size";

	/** Sets a customized image size */
	public static final String CGI_CUSTOMIZE_IMAGESIZE = "/control/control?set&section=imagecontrol&customize=";

	/** Mobotix zoom command */
	public static final String CGI_ZOOM = "/control/click.cgi?zoom=";

	/** Zoom in direction */
	public static final String ZOOM_IN = "in";

	/** Zoom out direction */
	public static final String ZOOM_OUT = "out";

	/** Event Control section */
	public static final String SECTION_EVENTCONTROL = "eventcontrol";

	/** Expose Control Section */
	public static final String SECTION_EXPOSECONTROL = "exposurecontrol";

	/** General Section */
	public static final String SECTION_GENERAL = "general";

	/** Exposure Section */
	public static final String SECTION_EXPOSURE = "exposure";

	/** Color Section */
	public static final String SECTION_COLOR = "color";

	/** Jpeg Section */
	public static final String SECTION_JPEG = "jpeg";

	/** Text Section */
	public static final String SECTION_TEXT = "text";

	/** Settings Section */
	public static final String SECTION_SETTINGS = "settings";

	/** Event Section */
	public static final String SECTION_EVENT = "event";

	/** Event Filter Section */
	public static final String SECTION_EVENTFILTER = "eventfilter";

	/** Recording Section */
	public static final String SECTION_RECORDING = "recording";

	/** Action Section */
	public static final String SECTION_ACTION = "action";

	/** Message Section */
	public static final String SECTION_MESSAGE = "message";

	/** Message2 Section */
	public static final String SECTION_MESSAGE2 = "message2";

	/** Signalout Section */
	public static final String SECTION_SIGNALOUT = "signalout";

	/** Mxpegparam Section */
	public static final String SECTION_MXPEGPARAM = "mxpegparam";

	/** Information prefix/marker */
	public static final String SECTION_INFO_MARKER = "INF:";

	/** Comment prefix/marker */
	public static final String SECTION_COMMENT_MARKER = "#";

}
