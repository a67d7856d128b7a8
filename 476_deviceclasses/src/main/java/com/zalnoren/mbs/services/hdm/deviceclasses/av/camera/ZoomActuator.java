package com.zalnoren.mbs.services.hdm.deviceclasses.av.camera;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface representing Zoom Actuator device.
 */
@Deprecated
public interface ZoomActuator extends Actuator {
	
	/**
	 * Keys for supported actuator operations.
	 */
	public static final String OPERATION_ZOOM_IN	= "zoomIn";
	/**
	 * The zoom keys match the zoomIn and zoomOut methods, each of which takes a step count.
	 */
	public static final String OPERATION_ZOOM_OUT	= "zoomOut";
	
	/**
	 * Zoom the camera in with a number of predefined steps.
	 * @param steps number of steps
	 * @throws HomeDeviceException if there is a problem with zooming the camera.
	 */
	public void zoomIn(int steps) throws HomeDeviceException;
	
	/**
	 * Zoom the camera out with a number of predefined steps.
	 * @param steps number of steps
	 * @throws HomeDeviceException if there is a problem with zooming the camera.
	 */
	public void zoomOut(int steps) throws HomeDeviceException;
}
