package com.zalnoren.mbs.impl.services.usb;

import java.security.PrivilegedExceptionAction;

import javax.usb.UsbException;

/**
 * Privileged action for creating the UsbServices instance.
 */
class PA implements PrivilegedExceptionAction {
	/**
	 * Lets createUsbServices run inside AccessController.doPrivileged; a UsbException is wrapped
	 * by that call in a PrivilegedActionException.
	 */
	public Object run() throws UsbException {
		return USBAdminImpl.createUsbServices();
	}
}
