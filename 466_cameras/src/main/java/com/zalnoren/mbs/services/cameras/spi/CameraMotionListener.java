package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;

/**
 * MotionCtl implements this and registers itself with the driver for these calls.
 */
public interface CameraMotionListener {

	/**
	 * Method to be called by a device driver when a motion event is received.
	 * 
	 * @param event - Motion event
	 */
	public void motion(CameraMotionEvent event) throws CameraException;
}
