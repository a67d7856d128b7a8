package com.zalnoren.mbs.impl.services.cameras.axis;

/**
 * Interface with CGI commands constants used by Axis camera driver.
 */
public interface AxisDriverConstants {

	// FIXME: Vendor specific
	String FORMAT_MPEG4_HTTP = "application/x-rtsp-tunnelled";
	/**
	 * Format names returned to callers; the MPEG4 value is a MIME-style type while JPEG is a bare
	 * extension.
	 */
	String FORMAT_JPG = "jpg";

	// TODO: Move to interface
	String SEPARATOR = ",";

	/**
	 * Two approaches:
	 * 
	 * 1. a) Update camera info
	 * 
	 * b) true if key "/" contains "IsPtzCamera=true"
	 * 
	 * 2. a) Invoke
	 * 
	 * ping - if not answers return false
	 * 
	 * command /view/imagesize.cgi?camera=1 - if not executed return
	 * false
	 * 
	 * command /axis-cgi/com/ptz.cgi?whoami=1
	 * 
	 * TODO: How to parse the result???
	 * 
	 * Does not work for AXIS 207W
	 */
	String CGI_PTZ = "/axis-cgi/com/ptz.cgi?whoami=1";

	/**
	 * Approach: a) Update camera info
	 * 
	 * b) true if key "/" contains "IsOnLine=true"
	 * 
	 * 
	 * Approach: a) ping - if not answers return false
	 * 
	 * b) command /view/imagesize.cgi?camera=1 - if not
	 * executed return false
	 */
	String CGI_ONLINE = "/axis-cgi/view/imagesize.cgi?camera=1";

	/**
	 * Approach: a) Update camera info
	 * 
	 * b) true if key "AUDIO_JPEG_URL" is set
	 */
	String CGI_JPEG = "/axis-cgi/jpg/image.cgi";

	/**
	 * Approach: a) Update camera info
	 * 
	 * b) true if key "/" contains "IsBitmapSupported=true"
	 */
	String CGI_BITMAP = "/axis-cgi/bitmap/image.cgi";

	/**
	 * Approach: a) Update camera info
	 * 
	 * b) true if key "AUDIO_MPEG4_URL" is set
	 */
	String CGI_MPEG4 = "/mpeg4/1/media.amp";

	/**
	 * Approach: a) Update camera info
	 * 
	 * b) true if key "AUDIO_MEDIA_v3_URL" is set
	 */
	String CGI_MEDIA_V3 = "/axis-media/media.amp";

	/**
	 * Approach: a) Invoke
	 * 
	 * /mjpg/1/video.mjpg - if invocation finished with status OK
	 * return true
	 */
	String CGI_MJPEG_DEFAULT = "/mjpg/1/video.mjpg";

	/**
	 * Does not work for AXIS 207W
	 */
	String CGI_MJPEG_CONFIGURED = "/axis-cgi/mjpg/video.cgi";

	/**
	 * The fragment after '#' carries an ActiveX control version and is not a server path.
	 */
	String CGI_ACTIVEX = "/activex/AMC.cab#version=4,1,5,1";

	/**
	 * List all parameters' values.
	 * 
	 * Does not work!!! for AXIS 207W
	 */
	String CGI_LIST_ALL_PARAMETERS = "/axis-cgi/admin/param.cgi?action=list";

	/**
	 * List product's properties and brand name.
	 * 
	 * Does not work for AXIS 207W
	 */
	String CGI_PROPS_AND_BRAND = "/axis-cgi/admin/param.cgi?action=list&group=Properties,Brand";

	/**
	 * Lists the server preset support parameters.
	 */
	String CGI_PRESETS = "/axis-cgi/view/param.cgi?action=list&group=root.PTZ.Support.S1.ServerPreset";
	
	/**
	 * <br> Query rule:<br>
	 * <code> /view/imagesize.cgi?camera={CAMERA}&resolution={RESOLUTION}</code>
	 */
	String CGI_SUPPORTED_RESOLUTIONS_FOR_FORMAT = "/axis-cgi/view/imagesize.cgi?camera=1&resolution=";

	/**
	 * <br> Rule:<br>
	 * <code>/ptz/[0 or 1]/move={DIRECTION}</code> (DIRECTION= up/down/left/right)
	 */
	String CGI_MOVE = "/axis-cgi/com/ptz.cgi?move=";

	/**
	 * <br> Rule:<br>
	 * <code>/ptz/[0 or 1]/rzoom={VALUE}</code> (VALUE=1 -> zoomIn, VALUE=-1 ->
	 * zoomOut)
	 */
	String CGI_ZOOM = "/axis-cgi/com/ptz.cgi?rzoom=";
	
	/**
	 * Values appended to CGI_MOVE; they must match the words the camera's ptz.cgi accepts.
	 */
	String DIRECTION_MOVE_UP = "up";
	String DIRECTION_MOVE_DOWN = "down";
	String DIRECTION_MOVE_LEFT = "left";
	String DIRECTION_MOVE_RIGHT = "right";

	/**
	 * <br> Get brand information about camera
	 */
	String CGI_INFO = "/axis-cgi/admin/param.cgi?action=list&group=root.Brand,root.Properties.Firmware";

	/**
	 * <br> Get list of all presets.<br> 
	 * Returns sorted by index text lines like:<br> 
	 * <code> presetposno0=Home</code><br>
	 * OR<br>
	 * <code> presetposno0=nameNotSet</code><br>
	 * where result with index 0 is first line...
	 * 
	 */
	String CGI_PRESETS_LIST = "/axis-cgi/com/ptz.cgi?query=presetposall";
	
	/**
	 * <br> Move camera into preset position by preset index.
	 */
	String CGI_PRESETS_GOTO_INDEX = "/axis-cgi/com/ptz.cgi?gotoserverpresetno=";
	
	/**
	 * <br> Save current position as preset position by index.<br>
	 * Rule: <br>
     * <code>/axis-cgi/com/ptz.cgi?setserverpresetno={INDEX}&name={NAME}</code><br>
     * TODO: Check if INDEX and NAME is needed as parameters.
	 */
	String CGI_PRESETS_SAVE_INDEX =  "/axis-cgi/com/ptz.cgi?setserverpresetno=";
	
	/**
	 * <br> Save current position as preset position by name.<br>
	 * TODO: Check if INDEX and NAME is needed as parameters.
	 */
	String CGI_PRESETS_SAVE_NAME =  "/axis-cgi/com/ptz.cgi?setserverpresetname=";
	
	/**
	 * <br> Remove preset by index.
	 */
	String CGI_PRESETS_REMOVE_INDEX =  "/axis-cgi/com/ptz.cgi?removeserverpresetno="; 
	
	/**
	 * <br> Get list of stream profiles' parameters.
	 * Returns sorted by index text lines like:<br>
	 * <code>root.StreamProfile.MaxGroups=26</code> - this is not profile parameter, just general information<br>
	 * <code>root.StreamProfile.S0.Name=whru</code><br>
	 * <code>root.StreamProfile.S0.Parameters=resolution=176x144&fps=7&compression=33&mirror=0&rotation=0&clock=0&date=0&text=0</code><br>
	 * <code>root.StreamProfile.S0.Description=</code><br>
	 */
	String CGI_PROFILES_LIST = "/axis-cgi/param.cgi?action=list&group=StreamProfile";
	
	/**
     * <br> Rule: <br>
     * <code>/axis-cgi/param.cgi?action=update&StreamProfile.S{INDEX}.Name={NAME}&StreamProfile.S{INDEX}.Description={DESCTIPTION}&StreamProfile.S{INDEX}.parameters={PARAMETERS}</code><br>
     * TODO: Check if PARAMETERS can be just part of them, e.g. only fps=7.
     */
	String CGI_PROFILES_UPDATE = "/axis-cgi/param.cgi?action=update"; 
	
	/**
	 * Uploads and installs firmware.
	 */
	String CGI_FIRMWARE_UPDATE = "/axis-cgi/admin/firmwareupgrade.cgi?type=normal";

	/**
	 * CRLF line ending, as used in HTTP messages, for building or splitting request and response
	 * text.
	 */
	String NEW_LINE = "\r\n";
}
