/*
 * Holds the fixed English texts that the cameras commands print as output and error messages.
 * Strings ending in a space or ": " are prefixes meant to be followed by a value, and strings
 * starting with a space are suffixes placed after one.
 */
package com.zalnoren.mbs.impl.services.cameras.commands;

/**
 * Constants used in command implementation
 */
public final class CamerasCommandsMessages {
	// generic strings
	public static final String SEPARATOR = "-------------------------------";
	/**
	 * Ends in a space so the value appended after it stays apart from the word.
	 */
	public static final String PREFIX_CAMERA = "Camera ";
	public static final String PREFIX_CAMERA_META = "Camera raw meta info: ";
	public static final String PREFIX_CAMERA_PAGE = "Camera control page: ";
	public static final String PREFIX_DRIVER = "Camera driver: ";
	public static final String PREFIX_PROPS = "Camera properties: ";
	public static final String PREFIX_UNSUPPORTEDPARAM = "Ignored an unsupported parameter: ";
	/**
	 * CamerasCommandsUtil.parseCameraId prints this, then the rejected text on the same line,
	 * before rethrowing the NumberFormatException; for input abc the line reads "The camera
	 * identifier must be long: abc".
	 */
	public static final String PREFIX_INVALID_ID = "The camera identifier must be long: ";
	/**
	 * Unlike the PREFIX_ strings above, these control titles carry no trailing space or colon, so
	 * any value written after them needs its own separator.
	 */
	public static final String PREFIX_VIDEO = "Video control";
	public static final String PREFIX_STILL_IMAGE = "Still image control";
	public static final String PREFIX_ZOOM = "Zoom control";
	public static final String PREFIX_MOVE = "Move control";
	public static final String PREFIX_MOTION = "Motion control";
	public static final String PREFIX_FW_UPDATE = "FirmwareUpdate control";
	public static final String PREFIX_RECORD = "Record control";
	public static final String PREFIX_PRESET = "Preset control";
	public static final String PREFIX_NO_KEY_VALUE = "No value for the key: ";	
	public static final String PREFIX_NEW_CAMERA_ID = "New camera identifier: ";
	public static final String PREFIX_PROTOCOLS = "Protocols: ";
	public static final String PREFIX_FORMATS = "Formats: ";
	public static final String PREFIX_RECORDS = "Records: ";
	/**
	 * These suffixes start with a space so they can follow a name or identifier directly, as in a
	 * value followed by " is not supported.".
	 */
	public static final String SUFFIX_SUPPORTED = " is supported.";
	public static final String SUFFIX_NOT_SUPPORTED = " is not supported.";
	public static final String SUFFIX_NO_FORMATS = " does not contain formats";
	public static final String NO_CONTROLS = "No camera controls.";
	public static final String LIST_ERROR = "An error in the list operation.";
	public static final String SUFFIX_ONLINE = " is online";
	public static final String SUFFIX_OFFLINE = " is offline";
	public static final String NOT_AVAILABLE = "not available";
	public static final String EMPTY = "empty";
	
	// management commands
	public static final String ID = "ID";
	public static final String DRIVER_INFO = "Driver details";
	public static final String NO_DRIVER_ID = "Driver identifier is not specified";
	/**
	 * CamerasCommandsUtil.getControl prints this when its parameter array is null or empty.
	 */
	public static final String NO_CAMERA_ID = "Camera identifier is not specified";
	/**
	 * getControl prints this both when getCamera throws a CameraException and when it returns
	 * null.
	 */
	public static final String NO_CAMERA = "The camera cannot be found.";
	public static final String CAMERA_REMOVE_SUCCESS = "The camera was removed.";
	public static final String CAMERA_REMOVE_FAILED = "The camera could not be removed.";
	public static final String WRONG_DRIVER_ID = "Driver identifier must be valid integer and point to an available driver";
	public static final String NO_RESOLUTIONS = "no resolutions";
	public static final String FAILED_UPDATE = "Failed to update properties: ";
	public static final String VIDEO_CONTAINERS = "Supported video containers: ";
	public static final String STORAGES = "Storages: ";
	public static final String PREFIX_TYPE = "Type";
	public static final String PREFIX_PID = "PID";
	public static final String PREFIX_DESCRIPTION = "Description";
	
	// generic error messages
	public static final String NOT_ENOUGH_PARAMETERS = "Not enough parameters passed to execute the command.";
	/**
	 * getControl appends the exception's toString to this, giving the exception class and message,
	 * when checking the connection or reading the controls fails.
	 */
	public static final String EXCEPTION = "Exception occured: ";
	public static final String FAILED_TO_PARSE_PARAMETER = "Failed to parse parameter: ";
	public static final String INVALID_PARAMETER = "Invalid paramater: ";
	/**
	 * getCommandParameters prints this with the offending argument when an argument has no '=',
	 * and then returns null for the whole parameter map.
	 */
	public static final String MISSING_VALUE = "Passed key-value pairs must be formatted as 'key=value': ";
	
	// move/zoom/record commands
	public static final String CAMERA_UPDATED = "Camera updated with properties: ";
	
	public static final String CAMERA_MOVED = "Camera moved ";  
	
	/**
	 * The zoom texts end in "with " and STEPS begins with a space, so a count fits between them,
	 * e.g. "Camera zoomed in with 3 steps.".
	 */
	public static final String CAMERA_ZOOMED_IN = "Camera zoomed in with ";  
	public static final String CAMERA_ZOOMED_OUT = "Camera zoomed out with ";
	public static final String STEPS = " steps.";
	/**
	 * getControl prints this when none of the camera's controls is an instance of the requested
	 * control class.
	 */
	public static final String UNSUPPORTED_CONTROL = "The camera does not support this command.";
	public static final String NONE = "none";
	public static final String STARTED_RECORDING = "Started record with id: ";  
	public static final String RECORD_NOT_FOUND = "Could not find record with id: ";  
	public static final String FAILED_TO_STOP_RECORD = "Failed to stop record! Reason: ";  
	public static final String RECORD_STOPPED = "Record stopped!";
	public static final String PARAMS_PASSED = "This command does not take parameters.";  
	public static final String ONLINE = "online";
	public static final String OFFLINE = "offline";
	public static final String NO_CAMERAS = "There are no added cameras.";
	public static final String DRIVERS_ARE = "Drivers are ";  
	public static final String TOO_MANY_PARAMETERS = "Too many parameters passed.";
	public static final String RECORD = "Record ";
	public static final String NAME = "Name";
	public static final String TYPE = "Type";
	public static final String VIDEO = "video";
	public static final String IMAGE = "image";
	public static final String START_TIME = "Start time";
	public static final String DURATION = "Duration";
	public static final String LOCATION = "Location";
	public static final String CONTAINER = "Container";
	public static final String STORAGE_PID = "Storage PID";
	public static final String STATE = "State";
	public static final String STATE_DELETED = "DELETED";
	public static final String STATE_IN_PROGRESS = "IN PROGRESS";
	public static final String STATE_RECORDED = "RECORDED";
	public static final String STATE_ERROR = "ERROR";
	public static final String STATE_UNKNOWN = "UNKNOWN";
	public static final String ERROR = "Error";
	public static final String PROPERTIES = "Properties";
	public static final String STORAGE = "Storage ";
	/**
	 * getControl prints this and returns null when isConnected reports false.
	 */
	public static final String CAMERA_OFFLINE = "The specified camera is offline.";
	public static final String DEFAULT_STEPS = "default amount of";
	public static final String FAILED_TO_DELETE_RECORD = "Failed to delete record! Reason: ";
	public static final String RECORD_DELETED = "Record deleted!";
	public static final String NO_SUCH_RECORD = "No record with the specified ID was created during the current session!";
	

	/**
	 * The private constructor keeps this holder of static constants from being instantiated.
	 */
	private CamerasCommandsMessages() {}
}
