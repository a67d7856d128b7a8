package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Data type that represents a PTZ status.
 * 
 *
 */
@ProviderType
public interface PtzStatus {
	
	/**
	 * Gets pan and tilt values coordinates of the PTZ status.
	 * 
	 * @return pan and tilt values.
	 */
	PanTilt getPanTiltPosition();
	
	/**
	 * Gets a zoom value coordinate of the PTZ status.
	 * 
	 * @return zoom value.
	 */
	Zoom getZoomPosition();
	
	/**
	 * Gets movement state of the PTZ unit.
	 * 
	 * @return the current movement state.
	 */
	MoveStatus getMoveStatus();
	
	/**
	 * Gets the state of the zoom motion of the PTZ unit.
	 * 
	 * @return the state of the zoom motion.
	 */
	MoveStatus getZoomStatus();
	
	/**
	 * Gets a current PTZ error.
	 * 
	 * @return a current error or null value.
	 */
	String getError();
	
	/**
	 * Gets the time of the last status.
	 * 
	 * @return the timestamp of the last PTZ status.
	 */
	long getUtcTime();

	/**
	 * Represents a PTZ movement status.
	 * 
	 * <p>
	 * Refer to the ONVIF Core Specification.
	 * </p>
	 *
	 */
	enum MoveStatus {
		/**
		 * Used both for overall movement and for zoom alone, so a reader of one must not assume
		 * the other has the same value.
		 */
		MOVING, UNKNOWN, IDLE;
	}
}
