package com.zalnoren.mbs.services.usb;

import javax.usb.UsbException;
import javax.usb.UsbServices;

/**
 * Service that hands out the host's USB services (javax.usb): the root hub and the attach and
 * detach events of its devices.
 */
public interface USBAdmin {

	/**
	 * @return the host's USB services, made on first use and kept until {@link #close()}
	 * @throws UsbException when they cannot be made
	 */
	UsbServices getUsbServices() throws UsbException;

	/**
	 * Closes the USB services; the next {@link #getUsbServices()} makes them anew.
	 */
	void close();
}
