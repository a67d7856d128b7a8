package com.zalnoren.mbs.impl.services.onvif;

/**
 * This interface reports a device's online state and the error code of its last offline
 * transition.
 */
public interface StatusInterface {
	/**
	 * Updates the online status of the device.
	 * 
	 * @param isOnline
	 *            New state of the device
	 */
	void updateOnlineStatus(boolean isOnline, int errorCode, Runnable postRunAction);

	/**
	 * Returns the online status of the device.
	 * 
	 * @return current online status
	 */
	boolean isOnline();
	
	/**
	 * Returns the hint for last offline status.
	 * 
	 * @return the error code of the last offline status
	 */
	int getOfflineErrorCode();
}
