package com.zalnoren.mbs.impl.services.usb.libusb;

/**
 * Interface used for firing events concerning
 * the Attaching and Detaching of devices.
 */
public interface HotplugEventListener {

	/**
	 * Event handler, fired when hotplugs happen
	 * @param event Instance of the HotplugEvent class that contain the specific event data
	 */
	public void onEvent(HotplugEvent event);
}
