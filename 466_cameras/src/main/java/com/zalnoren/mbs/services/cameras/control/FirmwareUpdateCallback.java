package com.zalnoren.mbs.services.cameras.control;

/**
 * Callback that can be used with the firmware update control.
 *
 */
public interface FirmwareUpdateCallback {
	/**
	 * Notification that the update of the firmware on the device has been successful or not
	 * @param isUpdateSuccessful Was the update of the firmware successful. If previous update is in progress after the call to {@link FirmwareUpdateControl#applyFirmware(String, String, java.util.Map)}, 
	 * it will be called with false
	 */
	public void succesfullUpdate(boolean isUpdateSuccessful);
}
