package com.zalnoren.mbs.services.cameras;

import java.util.Map;

/**
 * Represents Camera information.
 */
public interface CameraInfo {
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
	 * Get the driver information.
	 * @return the driver information
	 */
	public DriverInfo getDriverInfo();
}
