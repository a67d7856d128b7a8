package com.zalnoren.mbs.services.cameras;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Presents CamerasManager service.
 */
public interface CamerasManager extends CameraConstants {
	/**
	 * Return all camera IDs satisfying a filter (LDAP filter). Camera properties must satisfy
	 * the filter.
	 * @param filter LDAP filter to be satisfied for cameras properties.
	 * @return array of all camera IDs, whose properties fit the filters. Null is returned if no camera satisfy
	 * the filers.
	 * @throws InvalidSyntaxException if the filter is invalid.
	 */
	long[] getCameraIDs(String filter)
	throws InvalidSyntaxException;
	/**
	 * Get the CameraInfo for a camera ID.
	 * @param cameraID ID of the camera
	 * @return CameraInfo for the specified camera ID or null if the info cannot be found.
	 */
	CameraInfo getCameraInfo(long cameraID);
	/**
	 * Get the Camera for the specified CameraID. If there is no such camera, or the later is offline, null is returned.
	 * @param cameraID ID of the camera
	 * @return Camera with the specified ID
	 * @throws CameraException when there is no driver for the camera.
	 */
	Camera getCamera(long cameraID)
	throws CameraException;
	/**
	 * Get all managed, registered DriverInfos.
	 * @return array of DriverInfos of all managed drivers.
	 */
	DriverInfo[] getDriverInfos();
	/**
	 * Add a new camera with the specified properties and driver information. The camera properties are passed to the
	 * driver so that the later can identify itself as the right one for the specified camera.
	 * @param properties Camera properties.
	 * @param driverInfo DriverInfo which is used to identify the driver to register a camera with.
	 * @return ID of the added camera. The returned ID can be passed to the Concurrency PA Cameras Manager service
	 * as a parameter.
	 */
	long addCamera(Map properties, DriverInfo driverInfo);
	/**
	 * Remove the camera with the specified ID.
	 * @param cameraID ID of the camera to be removed.
	 * @return true if the camera was removed successfully.
	 */
	boolean removeCamera(long cameraID);
	/**
	 * Remove the camera with the specified ID.
	 * @param cameraID ID of the camera to be removed.
	 * @param remember if set to ignore back connected cameras from the same type.
	 * @return true if the camera was removed successfully.
	 */
	boolean removeCamera(long cameraID, boolean remember);
	/**
	 * Update the camera with the specified properties.
	 * @param cameraID ID of the camera to be updated.
	 * @param properties to be used to update the camera
	 * @throws CameraException when the operation cannot be performed.
	 */
	void updateCamera(long cameraID, Map properties)
	throws CameraException;
	/**
	 * Return a URL address, associated with the specified camera ID and type.
	 * @param urlType Type of URL to return (as defined with #URL_TYPE_* constant). 
	 * @param params Configuration for requested instance of the URL. By default RTSP protocol will be used
	 * to return URL. In case of URL_TYPE_IMAGE, this map should contain two parameters with keys "width" and 
	 * "height" and integer values, defining the width and height of image.
	 * @param cameraID where from to get the URL address.
	 * @return URL address for this camera with the specified URL type.
	 * @throws CameraException in case of error during forming the URL.
	 */
	String getProxyURL(int urlType, long cameraID, Map params)
	throws CameraException;

	/**
	 * The current service status. This can be configured value from implementation specific admin ui or
	 * driver reported status. 
	 * @param cameraID ID of the camera
	 * @return the status of the camera
	 */
	CameraStatus getCameraStatus(long cameraID);

}
