package com.zalnoren.mbs.impl.services.cameras.panasonic;

/**
 * Holds only static constants; the private constructor keeps it from being instantiated.
 */
abstract class PanasonicDriverConstants {

    // Panasonic streaming formats
    public static final String STREAMING_FORMAT_MPEG4 = "MPEG4"; //$NON-NLS-1$
    public static final String STREAMING_FORMAT_MJPEG = "MJPEG"; //$NON-NLS-1$
    public static final String STREAMING_FORMAT_H264 = "H264"; //$NON-NLS-1$
    
    /**
     * Selects the RTSP stream tunnelled over the camera's HTTP port rather than the RTSP port.
     */
    public static final String VIDEO_FORMAT_MPEG4_HTTP = "application/x-rtsp-tunnelled"; //$NON-NLS-1$
    
    // tilt angle preset
    public static final int MOVE_ANGLE_DEFAULT = 0;
    /**
     * The camera's own preset codes are sent as the "Micro=" value, so these numbers must not be
     * renumbered.
     */
    public static final int MOVE_ANGLE_PRECISE = 1;
    public static final int MOVE_ANGLE_MOBILE = 2;
    public static final int MOVE_ANGLE_OTHER = 3;
    
    // Zoom & Pan CGI commands
    public static final String CGI_ZOOM_OUT = "/Set?Func=Zoom&Kind=0&ZoomMode=6";
    public static final String CGI_ZOOM_IN = "/Set?Func=Zoom&Kind=0&ZoomMode=4";
    /**
     * Each prefix ends in "Micro=" and needs one of the MOVE_ANGLE_* codes appended to form a full
     * command.
     */
    public static final String CGI_MOVE_LEFT_PREFIX = "/Set?Func=Pan&Kind=0&DegMode=4&Micro=";
    public static final String CGI_MOVE_RIGHT_PREFIX = "/Set?Func=Pan&Kind=0&DegMode=6&Micro=";
    public static final String CGI_MOVE_UP_PREFIX = "/Set?Func=Tilt&Kind=0&DegMode=8&Micro=";
    public static final String CGI_MOVE_DOWN_PREFIX = "/Set?Func=Tilt&Kind=0&DegMode=2&Micro=";
    
    // Panasonic Video Camera CGI Commands.
  
    // CGI command for retrieving jpeg stream.
    public static final String CGI_MJPEG = "/nphMotionJpeg";
    
    /**
     * Used for the "H.264" video format, with the same query parameters as the MJPEG stream.
     */
    public static final String CGI_H264 = "/nphH264AACauth";
   
    // Camera dependent CGI command for retrieving mpeg4 stream.
    public static final String CGI_MPEG4 = "/nphMpeg4/nil-"; //$NON-NLS-1$
    
    // CGI command for retrieving snapshot in jpeg format.
    public static final String CGI_SNAPSHOT_JPEG = "/SnapshotJPEG"; //$NON-NLS-1$
    
    // CGI command for asking for a camera name.
    public static final String CGI_CAMERA_NAME_GET = "/Get?Func=CameraName&Kind=1"; //$NON-NLS-1$
    
    // CGI command for asking for the model of the camera.
    public static final String CGI_CAMERA_MODEL_GET = "/Get?Func=Model&Kind=1"; //$NON-NLS-1$
    
    // CGI command for retrieving valid resolutions
    public static final String CGI_VALID_RESOLUTION = "/Get?Func=ValidResolution&Kind=1"; //$NON-NLS-1$
    
    // CGI commands for retrieving MPEG4 resolution
    public static final String CGI_RESOLUTION_MPEG4 = "/Get?Func=ImageResolution&Kind=1&Mode=0"; //$NON-NLS-1$

    // CGI commands for retrieving JPEG resolution
    public static final String CGI_RESOLUTION_JPEG = "/Get?Func=ImageResolution&Kind=1&Mode=1"; //$NON-NLS-1$
    
    // CGI commands for retrieving H.264 resolution
    public static final String CGI_RESOLUTION_H264 = "/Get?Func=ImageResolution&Kind=1&Mode=2"; //$NON-NLS-1$
    
    // CGI commands for retrieving information about the video stream
    public static final String CGI_VIDEO_STREAM_INFO = "/Get?Func=VDelivery&Kind=1"; //$NON-NLS-1$
    
    //CGI command for reading preset name
    public static final String CGI_READ_PRESET = "/Get?Func=PresetName&Kind="; //$NON-NLS-1$
    
    //CGI command for saving preset
    public static final String CGI_SAVE_PRESET = "/Set?Func=PresetName&Kind="; //$NON-NLS-1$
    
    //CGI command for jump to preset
    public static final String CGI_GOTO_PRESET = "/nphControlCamera?Direction=Preset&PresetOperation=Move&Data="; //$NON-NLS-1$
    
    // CGI command for retrieving ActiveX stream.
    public static final String HTTP_ACTIVEX = "/JpegInstV4.cab"; //$NON-NLS-1$

    // Special symbols
    public static final char COMMAND_SEPARATOR      = 0x3F; // '?';
    /**
     * Joins name=value pairs after the COMMAND_SEPARATOR in built URLs.
     */
    public static final char PARAMETER_SEPARATOR    = 0x26; // '&';
    /**
     * Joins width and height, so 640 and 480 become "640x480".
     */
    public static final char RESOLUTION_SEPARATOR   = 0x78; // 'x';
    public static final char ELEMENT_SEPARATOR      = 0x2C; // ',';
    public static final char PARAMETER_SET_VALUE    = 0x3D; // '=';
    public static final char META_INFO_SEPARATOR    = 0x3A; // ':';
    
    // resolution ranges
    public static final int RESOLUTION_DEFAULT_WIDTH = 320;
    public static final int RESOLUTION_DEFAULT_HEIGHT = 240;
    /**
     * With the separator this is "320x240"; used when the width or height is missing.
     */
    public static final String RESOLUTION_DEFAULT = String.valueOf(RESOLUTION_DEFAULT_WIDTH) + RESOLUTION_SEPARATOR + String.valueOf(RESOLUTION_DEFAULT_HEIGHT);
    
    // video parameters
    public static final String RESOLUTION = "Resolution"; //$NON-NLS-1$
    public static final String FRAMERATE = "Framerate"; //$NON-NLS-1$
    
    // Return values
    public static final String CAMERA_RETURN_VALUE          = "Return:"; //$NON-NLS-1$
    /**
     * Unlike CAMERA_RETURN_VALUE, these two prefixes are not checked by the control helper.
     */
    public static final String CAMERA_MODEL_FUNCTION        	= "Function:"; //$NON-NLS-1$
    public static final String CAMERA_RESOLUTION_DATA        	= "Data:"; //$NON-NLS-1$
    
    // PTZ camera functions
    public static final int CAMERA_PTZF_FUNCTION_NONE = 0;
    /**
     * The meaning of these values is not spelled out in this class.
     */
    public static final int[] CAMERA_PTZF_FUNCTION_MOVE = {25, 31, 1, 7};
    public static final int[] CAMERA_PTZF_FUNCTION_ZOOM = {4, 31, 7};
    
    // Return codes
    public static final int RETURN_CODE_OK                 = 0;
    /**
     * Responses carry these codes after "Return:"; every code other than 0 is treated as an error
     * unless the caller accepts it first.
     */
    public static final int RETURN_CODE_NO_FUNC            = -1;
    public static final int RETURN_CODE_NO_KIND            = -2;
    public static final int RETIRN_CODE_NO_ZOOM_MODE       = -3; 
    public static final int RETURN_CODE_INVALID_VAL        = -4;
    public static final int RETURN_CODE_WRITE_ERR          = -6;
    public static final int RETURN_CODE_RANGE_ERR          = -7;
    public static final int RETURN_CODE_INTERNAL_ERR       = -8;
    public static final int RETURN_CODE_NO_ADMIN_PASS      = -9;
    public static final int RETURN_CODE_NO_PERMISSION      = -11;    
    public static final int RETURN_CODE_UNSUPPORTED        = -17;
    
    /**
     * The end codes repeat each other: -14 and -16 mean a pan end or a zoom end, depending on the
     * command sent.
     */
    public static final int RETURN_CODE_TILT_UP_END    	= -18;
    public static final int RETURN_CODE_TILT_DOWN_END 		= -12;
    public static final int RETURN_CODE_PAN_LEFT_END 	    = -14;
    public static final int RETURN_CODE_PAN_RIGHT_END      = -16;    
    
    /**
     * The same values as RETURN_CODE_PAN_LEFT_END and RETURN_CODE_PAN_RIGHT_END, so no switch may
     * list both pairs.
     */
    public static final int RETURN_CODE_ZOOM_TELE_END 	= -14;
    public static final int RETURN_CODE_ZOOM_WIDE_END      = -16;    
   
    private PanasonicDriverConstants() {
        // Not Used.
    }
}
