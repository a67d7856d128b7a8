package com.zalnoren.mbs.impl.services.cameras.panasonic;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.io.IOException;

/**
 * Sends zoom, pan and tilt commands and turns the camera's "Return:" codes into CameraExceptions.
 */
final class PanasonicDriverControlHelper {

	private PanasonicDriverAccessHelper accessHelper;
	
	/**
	 * 
	 * @param accessHelper the parent <code>PanasonicDriverAccessHelper</code>
	 */
	protected PanasonicDriverControlHelper(PanasonicDriverAccessHelper accessHelper) {
		this.accessHelper = accessHelper;
	}
	
    public void zoomIn(Camera panasonicCamera) throws IOException, CameraException {
        // The two boolean flags are passed to processURI the same way for every command in this
        // class.
        checkZoomResponse(this.accessHelper.processURI(panasonicCamera, PanasonicDriverConstants.CGI_ZOOM_IN, true, true));
    }

    public void zoomOut(Camera panasonicCamera) throws IOException, CameraException {
        checkZoomResponse(this.accessHelper.processURI(panasonicCamera, PanasonicDriverConstants.CGI_ZOOM_OUT,true, true));
    }

    public void moveLeft(Camera panasonicCamera, int moveDegrees) throws IOException, CameraException {
        // A moveDegrees of 0 sends the default preset, below 0 the mobile preset; a positive value
        // picks a preset by size.
        String cgiMoveLeft = getPanCGI(PanasonicDriverConstants.CGI_MOVE_LEFT_PREFIX, moveDegrees);
        checkPanResponse(this.accessHelper.processURI(panasonicCamera, cgiMoveLeft, true, true));
    }

    public void moveRight(Camera panasonicCamera, int moveDegrees) throws IOException, CameraException {
        String cgiMoveRight = getPanCGI(PanasonicDriverConstants.CGI_MOVE_RIGHT_PREFIX, moveDegrees);
        checkPanResponse(this.accessHelper.processURI(panasonicCamera, cgiMoveRight, true, true));
    }

    public void moveUp(Camera panasonicCamera, int moveDegrees) throws IOException, CameraException {
        // Tilt uses smaller thresholds than pan: 1, 3 and 10 degrees instead of 2, 6 and 25.
        String cgiMoveUp = getTiltCGI(PanasonicDriverConstants.CGI_MOVE_UP_PREFIX, moveDegrees);
        checkTiltResponse(this.accessHelper.processURI(panasonicCamera, cgiMoveUp, true, true));
    }

    public void moveDown(Camera panasonicCamera, int moveDegrees) throws IOException, CameraException {
        String cgiMoveDown = getTiltCGI(PanasonicDriverConstants.CGI_MOVE_DOWN_PREFIX, moveDegrees);
        checkTiltResponse(this.accessHelper.processURI(panasonicCamera, cgiMoveDown, true, true));
    }
    
    /**
     * @param zoomHttpResponseContent a returned String object with HTTP response to the zoom in/out control GGI.
     * @throws CameraException if execution of the zoom control CGI was not successful.
     */
    private static void checkZoomResponse(String zoomHttpResponseContent) throws CameraException {
        final int panReturnValue = getReturnCode(zoomHttpResponseContent);
        switch (panReturnValue) {
        // Reaching the tele or wide limit still counts as success, so zooming again at a limit
        // does not throw.
        case PanasonicDriverConstants.RETURN_CODE_ZOOM_TELE_END:
        case PanasonicDriverConstants.RETURN_CODE_ZOOM_WIDE_END:
        case PanasonicDriverConstants.RETURN_CODE_OK: {
            // OK
            break;
        }
        default: {
            checkErrorResponse(panReturnValue);
            break;
        }
        }
    }
    
    /**
     * @param panHttpResponseContent a returned String object with HTTP response to the pan left/right control GGI.
     * @throws CameraException if execution of the pan left/right control CGI was not successful.
     */
    private static void checkPanResponse(String panHttpResponseContent) throws CameraException {
    	final int panReturnValue = getReturnCode(panHttpResponseContent);
        switch (panReturnValue) {
        // Reaching a pan limit counts as success, so a move at the edge does not throw.
        case PanasonicDriverConstants.RETURN_CODE_PAN_LEFT_END:
        case PanasonicDriverConstants.RETURN_CODE_PAN_RIGHT_END:
        case PanasonicDriverConstants.RETURN_CODE_OK: {
            // OK
            break;
        }
        default: {
            checkErrorResponse(panReturnValue);
            break;
        }
        }
    }
    
    /**
     * @param tiltHttpResponseContent a returned String object with HTTP response to the tilt up/down control GGI.
     * @throws CameraException if execution of the tilt up/down control CGI was not successful.
     */
    private static void checkTiltResponse(String tiltHttpResponseContent) throws CameraException {
    	final int tiltReturnValue = getReturnCode(tiltHttpResponseContent);
        switch (tiltReturnValue) {
        // The tilt limits, -18 and -12, count as success; a pan end code such as -14 would fail on
        // a tilt.
        case PanasonicDriverConstants.RETURN_CODE_TILT_UP_END:
        case PanasonicDriverConstants.RETURN_CODE_TILT_DOWN_END:
        case PanasonicDriverConstants.RETURN_CODE_OK: {
            // OK
            break;
        }
        default: {
            checkErrorResponse(tiltReturnValue);
            break;
        }
        }
    }
    
    /**
     * This is general method for processing error return codes from the
     * Panasonic Network Camera.
     * 
     * @param returnValue the returned value from the Return value of HTTP GGI.
     * @throws CameraException
     */
    private static void checkErrorResponse(int returnValue) throws CameraException {
        // Every path through this method throws, including a return value of 0, so callers must
        // handle OK before calling it.
        switch (returnValue) {
        case PanasonicDriverConstants.RETURN_CODE_NO_FUNC: {
            throw new CameraException("No Func parameter.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_NO_KIND: {
            throw new CameraException("No Kind parameter.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_INVALID_VAL: {
            throw new CameraException("Invalid parameter value or not accessible during Privacy Mode.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_WRITE_ERR: {
            throw new CameraException("Error while writing to flash memory.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_RANGE_ERR: {
            throw new CameraException("Invalid range value.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_INTERNAL_ERR: {
            throw new CameraException("Internal data retrieval error. Retry.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_NO_ADMIN_PASS: {
            throw new CameraException("Administrator ID and password are not set.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_NO_PERMISSION: {
            throw new CameraException("The user is not authorized.", 1, null); //$NON-NLS-1$
        }
        case PanasonicDriverConstants.RETURN_CODE_UNSUPPORTED: {
            throw new CameraException("Unsupported feature.", 1, null); //$NON-NLS-1$
        }
        default: {
            // The error response does not refer to any known error type.
            throw new CameraException("Unknown return code: " + returnValue, 1, null); //$NON-NLS-1$
        }
        }
    }
    
    /**
     * Extract return value from a returned String object with HTTP response to the Panasonic Network Camera.
     * 
     * @param returnStr the returned String with HTTP response to the Panasonic Network Camera.
     * @return the return value in {@link PanasonicDriverConstants} as an <code>int</code>.
     * @throws CameraException if the returned String does not start with {@link PanasonicDriverConstants#CAMERA_RETURN_VALUE}.
     */
    private static int getReturnCode(String returnStr) throws CameraException {
    	//Check if the received String from camera starts with
    	// "Return:".
        if (!returnStr.startsWith(PanasonicDriverConstants.CAMERA_RETURN_VALUE)) {
            // The prefix is checked before trimming, so any leading whitespace fails here.
            throw new CameraException("The returned value prefix must be '" + PanasonicDriverConstants.CAMERA_RETURN_VALUE +"'. The incorrect value is: " + returnStr, 1, null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        //Remove white spaces at the beginning and at the end of the String
        //if any.
        returnStr = returnStr.trim();
        //Calculate the length of the header before return value.
        int returnPrefixLength = PanasonicDriverConstants.CAMERA_RETURN_VALUE.length();
        //If there are not characters after "Return:" prefix.
        if (returnStr.length() == returnPrefixLength) {
            // Thrown for an exact "Return:" with nothing after it, including after trailing
            // whitespace is trimmed.
            throw new CameraException("No returned value!", 1, null); //$NON-NLS-1$
        }
        //Extract return value after "Return:" prefix, convert it and return the converted int value.
        return Integer.parseInt(returnStr.substring(returnPrefixLength));
    }
    
    /**
     * Return tilt control CGI command with the given prefix and move parameter.
     * The parameter value depends on the given move degrees value.
     * 
     * @param prefix a tilt up/down CGI command prefix.
     * 
     * @param moveDegrees a positive integer value or <code>0</code>. If the value is 0 - then default
     * move value is used.
     */
    private static String getTiltCGI(String prefix, int moveDegrees) {
        // Preset thresholds for tilt: 1 is precise, 2 to 3 is default, 4 to 10 is other, and over
        // 10 is mobile.
        return getMoveCGI(prefix, moveDegrees, 1, 3, 10);
    }
    
    /**
     * Return pan control CGI command with the given prefix and move parameter.
     * The parameter value depends on the given move degrees value.
     * 
     * @param prefix a pan left/right CGI command prefix.
     * 
     * @param moveDegrees a positive integer value or <code>0</code>. If the value is 0 - then default
     * move value is used.
     */
    private static String getPanCGI(String prefix, int moveDegrees) {
        // Preset thresholds for pan: 1 to 2 is precise, 3 to 6 is default, 7 to 25 is other, and
        // over 25 is mobile.
        return getMoveCGI(prefix, moveDegrees, 2, 6, 25);
    }
    
    /**
     * @param prefix the CGI prefix command.
     * @param moveDegrees a positive integer value or <code>0</code>. If the value is 0 the default move angle is used.
     * @param preciseAngleAmount the maximum possible angle for preset precise move.
     * @param defaultAngleAmount the maximum possible angle for preset default move.
     * @param otherAngleAmount the maximum possible angle for preset "other" move.
     * @return the CGI command String containing the specified prefix, followed by the move angle
     * preset chosen for the specified moveDegrees parameter.
     */
    private static String getMoveCGI(String prefix, int moveDegrees, int preciseAngleAmount, int defaultAngleAmount, int otherAngleAmount) {
        // Stays mobile for negative degrees, and for values above otherAngleAmount; for pan,
        // 30 degrees gives mobile.
        int amountAngle = PanasonicDriverConstants.MOVE_ANGLE_MOBILE;
        if (moveDegrees > 0) {
            checkDegreesValue(moveDegrees);
            // The bounds are checked in rising order, so the thresholds must satisfy precise <=
            // default <= other.
            if (moveDegrees <= preciseAngleAmount) {
                amountAngle = PanasonicDriverConstants.MOVE_ANGLE_PRECISE;
            } else if (moveDegrees <= defaultAngleAmount) {
                amountAngle = PanasonicDriverConstants.MOVE_ANGLE_DEFAULT;
            } else if (moveDegrees <= otherAngleAmount){
                amountAngle = PanasonicDriverConstants.MOVE_ANGLE_OTHER;
            }
        } else if (moveDegrees == 0) {
            amountAngle = PanasonicDriverConstants.MOVE_ANGLE_DEFAULT;
        }
        // The preset codes are one digit, so the capacity fits exactly.
        StringBuffer tiltCGI = new StringBuffer(prefix.length() + 1);
        tiltCGI.append(prefix);
        tiltCGI.append(amountAngle);
        return tiltCGI.toString();
    }

    /**
     * Checks that the given degrees value is a positive integer.
     * 
     * @param degrees the degrees value to be checked.
     * @exception IllegalArgumentException if the given degrees is less than 1 value.
     */
    private static void checkDegreesValue(int degrees) {
        // Can only fire if it is called with a value below 1, because getMoveCGI calls it only for
        // positive degrees.
        if (degrees < 1) {
            throw new IllegalArgumentException("The degrees must be positive integer: " + degrees);
        }
    }

}
