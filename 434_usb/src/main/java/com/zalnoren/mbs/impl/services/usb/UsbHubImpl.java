/*
 * Keeps a hub's ports in a list that grows as devices are attached, and answers port and
 * attached-device queries from that list. Every method that reads or changes the list does so
 * under one private lock. attachDevice creates a port the first time its number is seen.
 * detachDevice empties a port but leaves it in the list, so the port count covers every port ever
 * used, not only occupied ones.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.impl.services.usb.libusb.Manager;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbPort;

public class UsbHubImpl extends UsbDeviceImpl implements UsbHub {
	
	/**
	 * Ports sit in the order they were first attached, not sorted by number, so lookups scan the
	 * whole list.
	 */
	private ArrayList<UsbPort> ports = null;
	/**
	 * Guards ports for every accessor and for attach and detach.
	 */
	private final Object lock = new Object();
	
	/**
	 * Creates a UsbHubImpl instance with information from the specified params.
	 * 
	 * @param address the bus address of the Hub
	 * @param busNumber bus number of the Hub device
	 * @param deviceSpeed the actual device speed
	 * @param deviceDsrc the actual deviceDescriptor
	 * @param manager the Manager to which this UsbDevice object belong
	 */
	public UsbHubImpl(byte address,
	                  byte busNumber,
	                  byte portNumber, 
	                  Object deviceSpeed,
	                  UsbDeviceDescriptor deviceDsrc,
	                  Manager manager) {
		
		super(address, busNumber, portNumber, deviceSpeed, deviceDsrc, manager);
		ports = new ArrayList<UsbPort>(0);
	}
	
	public byte getNumberOfPorts() {
		synchronized(lock) {
			return (byte)ports.size();		
		}
	}
	/**
	 * Returns the internal list itself rather than a snapshot, so callers see later attaches.
	 */
	public List getUsbPorts() {
		synchronized(lock) {
			return ports;
		}
	}
	
	public UsbPort getUsbPort(byte number) {
		synchronized(lock) {
			UsbPort port;
			for(int i = 0; i < ports.size(); i++) {
				port = ports.get(i);  
				if(port.getPortNumber() == number) {
					return port;
				}
			}
		}
		
		return null;
	}
	

	public List getAttachedUsbDevices() {
		synchronized(lock) {
			List attachedDevices = new ArrayList(ports.size());
			for(int i = 0; i < ports.size(); i++) {
				UsbPort port = ports.get(i);
				UsbDevice device = port.getUsbDevice();
				if(device != null) {
					attachedDevices.add(device);
				} 
			}
			
			return attachedDevices;
		}
	}
	
	public boolean isRootUsbHub() {
		return false;
	}
	
	public boolean isUsbHub() {
		return true;
	}
	
	
	/**
	 * Reuses the port with this number if one exists. An occupied port keeps its device, and the
	 * new device is dropped without error. getUsbPort takes the same lock again, which Java
	 * monitors allow.
	 */
	void attachDevice(UsbDevice device, byte portNum) {
		synchronized(lock) {
			UsbPortImpl port = (UsbPortImpl)getUsbPort(portNum);
			if(port == null) {
				port = new UsbPortImpl(portNum, this);
				resize(port);
				port.attachDevice(device);
			} else {
				UsbDevice curDevice = port.getUsbDevice();
				
				if(curDevice == null) {				
					port.attachDevice(device);	
				} 
			}
		}		
	}
	
	/**
	 * Returns the device that was on the port, or null when the number is unknown or the port is
	 * empty. The port object itself stays in the list.
	 */
	UsbDevice detachDevice(byte portNum) {
		synchronized(lock) {
			UsbPortImpl port = (UsbPortImpl)getUsbPort(portNum);
			if(port == null) {
				return null;
			}
			
			UsbDevice curDevice = port.getUsbDevice();
			if(curDevice != null) {
				port.detachDevice();
			}
			
			return curDevice;
		}
	}	
	
	private void resize(UsbPort port) {
		ports.add(port);
	}
}
