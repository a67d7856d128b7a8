package com.zalnoren.mbs.services.device;

/**
 * Callback methods of this interface are called in response to attachment
 * events that occur while the Device Manager is attempting to attach a 
 * Device Object to the most suitable Driver Service.
 *
 */
public interface DeviceManagerListener {
	/** 
	 * Callback method that is invoked by the DeviceManager during the
	 * Device Attachment process.
	 */
	public void dmEvent(DeviceManagerEvent event);

} //DeviceManagerListener
