package com.zalnoren.mbs.services.cameras;

import java.net.URL;
import java.util.Map;

/**
 * Represents Camera service.
 */
public interface Camera {
	/**
	 * Get supported by the camera controls. 
	 * @return the supported camera controls.
	 * @exception CameraException when the operation cannot be performed.
	 */
	CameraControl[] getControls() throws CameraException;

	/**
	 * Get the driver information.
	 * @return the driver information
	 */
	DriverInfo getDriverInfo();

	/**
	 * Check whether the camera is connected. 
	 * @return whether the camera is connected
	 * @exception CameraException when the operation cannot be performed.
	 */
	boolean isConnected() throws CameraException;

	/**
	 * Get the camera ID.
	 * @return the camera ID
	 */
	long getCameraID();

	/**
	 * Get the camera properties.
	 * @return the camera properties
	 */
	Map getProperties();

	/**
	 * Return all camera raw metadata as set of keys - values.
	 * The camera keys are provided by concrete implementation.
	 * @param params the parameters, passed to the method:
	 * -connectionTimeout: maximum time to wait for camera response;
	 * 
	 * @return the camera raw metada: camera keys - values
	 * @exception CameraException when the operation cannot be completed.
	 */
	Map getCameraRawMetaInfo(Map params) throws CameraException;
	
	/**
	 * Return a URL for an access to the camera control page - a resource in the gateway, which provides device control functionality.
	 * @param params can be used to pass additional information required to select correct control page.
	 * @return URL address for accessing the camera control page.
	 * @throws CameraException in case of error during retrival process.
	 */
	URL getControlPageURL(Map params) throws CameraException;
}
