package com.zalnoren.mbs.impl.services.cameras.commands;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * The class contains convenient methods used in the Cameras commands group
 * implementation
 */
public final class CamerasCommandsUtil {

	private CamerasCommandsUtil() {}

	/**
	 * Zero or a negative count prints nothing.
	 */
	public static void printSpaces(int spaces, PrintStream writer) {
		if(spaces < 1) {
			return;
		}

		StringBuffer spacesBuffer = new StringBuffer(spaces);
		for(int i = 0; i < spaces; i++) {
			spacesBuffer.append(CamerasCommandsConstants.SPACE);
		}
		writer.print(spacesBuffer.toString());
	}

	/**
	 * Parses the camera identifier and prints an error message if it is not a
	 * valid long.
	 *
	 * @param cameraId the camera identifier as passed to the command
	 * @param writer   the PrintStream to output the error message to
	 * @return the parsed camera identifier
	 * @throws NumberFormatException if the identifier is not a valid long
	 */
	public static long parseCameraId(String cameraId, PrintStream writer) {
		// The error is printed here and then rethrown, so callers only need to stop and must not
		// print again.
		try {
			return Long.parseLong(cameraId);
		} catch (NumberFormatException nfe) {
			writer.print(CamerasCommandsMessages.PREFIX_INVALID_ID);
			writer.println(cameraId);
			throw nfe;
		}
	}

	/**
	 * Processes the command parameters passed to the specified command and creates
	 * parameter Map for it.
	 *
	 * @param params is the original String array passed as parameters to the
	 *               command
	 * @param index  is the starting index from where the key-value pairs start
	 *               within the array
	 * @param writer the PrintStream to output error messages to in case of
	 *               parsing errors
	 * @return a Map containing the specified parameters or null if an error occurs
	 *         during parsing
	 */
	public static Map getCommandParameters (String[] params, int index, PrintStream writer) {
		// A start index at or beyond the end means there are no pairs, which gives an empty map
		// rather than null.
		if(params.length <= index){
			return new Hashtable();
		}

		Map cameraParams = new Hashtable (params.length - index, 1);
		for(int i = index; i < params.length; i++){
			int eqIdx = params[i].indexOf(CamerasCommandsConstants.MAP_KEY_VAL_SEPARATOR);
			// A single malformed argument rejects the whole set, so callers must treat null as an
			// error that has already been reported.
			if(eqIdx < 0){
				// no key-value separator in the parameter
				writer.println(CamerasCommandsMessages.MISSING_VALUE +  params[i]);
				return null;
			}
			// An empty key such as "=5" passes through; addParam would fail on it with charAt(0).
			String key = params[i].substring(0, eqIdx);
			addParam(key, params[i].substring(eqIdx + 1), cameraParams);
		}

		return cameraParams;
	}

	/**
	 * Known keys are converted to Integer or Long, for example "width=640" gives Integer 640. A
	 * number that does not parse throws NumberFormatException, and an empty value is stored as the
	 * empty string without conversion.
	 */
	private static void addParam(String key, String strValue, Map params) {
		if (strValue.length() == 0) {
			params.put(key, strValue);
			return;
		}
		Object value = null;
		// Switching on the first letter narrows the string comparisons; any unknown key keeps its
		// string value.
		switch(key.charAt(0)) {
		case 'h':
			if ("height".equals(key)) {
				value = Integer.valueOf(strValue);
			}
			break;
		case 'w':
			if ("width".equals(key)) {
				value = Integer.valueOf(strValue);
			}
			break;
		case 'b':
			if ("bitrate".equals(key)) {
				value = Long.valueOf(strValue);
			}
			break;
		case 'f':
			if ("fps".equals(key)) {
				value = Integer.valueOf(strValue);
			}
			break;
		case 'r':
			if ("record.type".equals(key)) {
				value = Integer.valueOf(strValue);
			} else if ("record.duration".equals(key)) {
				value = Long.valueOf(strValue);
			}
			break;
		case 'q':
			if ("quality".equals(key)) {
				value = Integer.valueOf(strValue);
			}
			break;
		}
		if (value == null) {
			value = strValue;
		}
		params.put(key, value);
	}

	/**
	 * Returns the first control whose class is the requested type or a subtype, so array order
	 * decides between several matches. Gives null if none matches.
	 */
	public static CameraControl getCameraControl (CameraControl[] cameraControls, Class controlClass) {
		for (int i = 0; i < cameraControls.length; i++) {
			if (controlClass.isAssignableFrom(cameraControls[i].getClass())) {
				return cameraControls[i];
			}
		}
		return null;
	}

	/**
	 * A shortened way to get camera controls for methods using a {@link CameraControl}
	 *
	 * @param cameraMan     The {@link CamerasManager} used for getting said controls
	 * @param clazz         The Class of the {@link CameraControl} requested
	 * @param params        The String[] params passed to the method
	 * @param writer        The PrintStream for error printing
	 * @return              The requested control, or null if no camera identifier is passed,
	 *                      the camera cannot be found, is offline or does not support the control
	 */
	public static CameraControl getControl(CamerasManager cameraMan, Class clazz, String[] params, PrintStream writer) {
		// params[0] must be the camera identifier; every failure is reported on writer before null
		// is returned.
		if(params == null || params.length < 1){
			writer.println(CamerasCommandsMessages.NO_CAMERA_ID);
			return null;
		}

		Camera cam = null;
		long cid = -1;
		try {
			cid = parseCameraId(params[0], writer);
		} catch (NumberFormatException nfe) {
			return null;
		}
		try {
			cam = cameraMan.getCamera(cid);
		} catch (CameraException e) {
			writer.println(CamerasCommandsMessages.NO_CAMERA);
			return null;
		}
		if(cam == null){
			writer.println(CamerasCommandsMessages.NO_CAMERA);
			return null;
		}
		try {
			// Any exception from the connection check is reported and treated as no control.
			if(!cam.isConnected()){
				writer.println(CamerasCommandsMessages.CAMERA_OFFLINE);
				return null;
			}
		} catch(Exception e) {
			writer.println(CamerasCommandsMessages.EXCEPTION + e);
			return null;
		}
		CameraControl ctrl = null;

		try {
			ctrl = getCameraControl(cam.getControls(), clazz);
		} catch(CameraException e) {
			writer.println(CamerasCommandsMessages.EXCEPTION + e);
			return null;
		}

		// Still returns null here, after the unsupported-control message.
		if(ctrl == null){
			writer.println(CamerasCommandsMessages.UNSUPPORTED_CONTROL);
		}

		return ctrl;
	}

}
