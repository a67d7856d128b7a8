/*
 * Holds one hub port's number, its owning hub and at most one attached device. Device reads and
 * changes take a private lock.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbDevice;
import javax.usb.UsbHub;
import javax.usb.UsbPort;

public class UsbPortImpl implements UsbPort {

	private final byte portNumber; 
	private final UsbHub hub;
	/**
	 * Null while the port is empty.
	 */
	private UsbDevice device;
	private final Object lock = new Object();
	
	public UsbPortImpl(byte portNumber, UsbHub hub) {
		this.portNumber = portNumber;
		this.hub = hub;
	}
	
	
	public byte getPortNumber() {
		return portNumber;
	}

	
	public UsbHub getUsbHub() {
		return hub;
	}

	
	public UsbDevice getUsbDevice() {
		synchronized (lock) {
			return device;	
		}
		
	}

	
	public boolean isUsbDeviceAttached() {
		if(device != null) {
			return true;	
		}
		
		return false;	
	}
	
	// package-private: attaching and detaching is done from within this package
	void attachDevice(UsbDevice device) {
		synchronized (lock) {
			// The first device wins. A second attach without a detach in between is ignored.
			if(this.device == null) {				
				this.device = device;
			} 
		}
	}
	

	void detachDevice() {
		synchronized (lock) {
			device = null;
		}
		
	}

}
