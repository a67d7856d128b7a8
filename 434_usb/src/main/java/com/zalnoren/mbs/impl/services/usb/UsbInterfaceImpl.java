/*
 * Represents one alternate setting of a USB interface and claims or releases it through LibUsb,
 * using the owning device's handle. claim opens the device, tries the claim, and on failure may
 * detach the kernel driver and retry; a policy or the driver-detach service setting decides
 * whether to force. release requires every endpoint pipe to be closed, releases the interface,
 * reattaches any driver it detached and closes the device. Setting queries go to the
 * configuration, keyed by this interface number. Endpoints are filled into a fixed-size array
 * after construction through setEndpoint.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.impl.services.usb.libusb.LibUsb;
import com.zalnoren.mbs.impl.services.usb.libusb.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbNotActiveException;

public class UsbInterfaceImpl implements UsbInterface {
	
	private final UsbInterfaceDescriptor descriptor;
	/**
	 * Sized from bNumEndpoints in the constructor. Slots stay null until setEndpoint fills them,
	 * and release and the endpoint lookups dereference every slot.
	 */
	private UsbEndpointImpl[] endpoints;
	private final UsbConfigurationImpl configuration;
	private boolean isClaimed;
	/**
	 * True while this object has detached the kernel driver for this interface number, so a failed
	 * claim or a release knows to reattach it.
	 */
	private boolean isDetachedKernel;
	
	private String name;
	private String fullName;
	
	/**
	 * Read once at construction and used as the force-claim decision when claim gets no policy.
	 */
	private final boolean driverDetach;
	private static String MODULE = "[UsbInterfaceImpl]";
	
	public UsbInterfaceImpl(UsbInterfaceDescriptor descriptor, UsbConfigurationImpl configuration) {
		this.descriptor = descriptor;
		this.configuration = configuration;
		endpoints = new UsbEndpointImpl[descriptor.bNumEndpoints()];
		driverDetach = ServiceProperties.getInstance().isDriverDetach();
		
		// Must run after configuration is assigned, because fullName starts with the
		// configuration's full name.
		fillName();
	}

	
	public synchronized void claim() throws UsbClaimException, UsbException, UsbNotActiveException, UsbDisconnectedException {
		// A null policy makes the force-claim choice fall back to driverDetach.
		claim(null);
	}
	
	public synchronized void claim(UsbInterfacePolicy policy) throws UsbClaimException, UsbException, UsbNotActiveException, UsbDisconnectedException {
			
		UsbDeviceImpl device = (UsbDeviceImpl)configuration.getUsbDevice();		
		
		if(isClaimed) {
			throw new UsbClaimException("Interface is already claimed " + getName(true));
		}
		
		// Opened before claiming because the claim needs the device's handle id. The failure
		// branch below closes it again.
		device.openDevice();
		int result = LibUsb.claimInterface(device.getHandleId(), descriptor.bInterfaceNumber()); 
		
		Logger.debug(MODULE + "[claim] " + device.getName() + " handle id " + device.getHandleId() + " " +
				getName(false) + " result " + result);
		
		// Decided only when the first claim returned non-zero. A policy that throws is logged, and
		// the claim is then not forced.
		boolean forceClaim = false;
		if(result != 0) {
			if(policy == null) {
				forceClaim = driverDetach;
			} else {
				try {
					forceClaim = policy.forceClaim(this);
				} catch(Throwable t) {
					Logger.error(MODULE + "[claim] " + device.getName() + " handle id " + 
							device.getHandleId() + " " + getName(false) + " exception while checking force claim from UsbInterfacePolicy.", t);
				}
			}
		}
		
		if(forceClaim) {
			Logger.debug(MODULE + "[claim] " + device.getName() + " handle id " + device.getHandleId() + " " + 
					getName(false) + " trying to detach kernel driver");
			
			LibUsb.detachKernelDriver(device.getHandleId(), descriptor.bInterfaceNumber()); 
 			// Set before the retry; if the retry fails the kernel driver is reattached below before
 			// the device is closed.
 			isDetachedKernel = true;
 			
 			result = LibUsb.claimInterface(device.getHandleId(), descriptor.bInterfaceNumber());
 			Logger.debug(MODULE + "[claim] after detach" + device.getName() + " handle id " + device.getHandleId() + " " +
 					getName(false) + " result " + result);			
		}
		
		// Covers both an unforced first failure and a failed retry after detaching. Any non-zero
		// result restores the driver if needed, closes the device and throws.
		if(result != 0) {
			if(isDetachedKernel) {
				LibUsb.attachKernelDriver(device.getHandleId(), descriptor.bInterfaceNumber());
				isDetachedKernel = false;
			}
			device.closeDevice();
			throw Utils.errorToUsbException(result, device.getName() + " handle id " + device.getHandleId() + " could not claim " + getName(false) + " error " + result);
		}

		isClaimed = true;
		Logger.debug(MODULE + "[claim] " + device.getName() + " handle id " + device.getHandleId() + " " + getName(false) + " ok");
	}

	public synchronized void release() throws UsbClaimException, UsbException, UsbNotActiveException, UsbDisconnectedException {	
		
		UsbDeviceImpl device = (UsbDeviceImpl)configuration.getUsbDevice();
		
		// Checked before the pipes, so an unclaimed interface reports the claim error first.
		if(!isClaimed) {
			throw new UsbClaimException("Interface is not claimed " + getName(true));
		}

		// Any open pipe blocks the release, so callers must close each pipe first.
		for(int i = 0; i < endpoints.length; i++) {
			if(endpoints[i].getUsbPipe().isOpen()) {
				throw new UsbException(((UsbPipeImpl)endpoints[i].getUsbPipe()).getName(true) + " is not closed");
			}
		}
		
		int result = LibUsb.releaseInterface(device.getHandleId(), descriptor.bInterfaceNumber());
		
		Logger.debug(MODULE + "[release] " + device.getName() + " handle id " + device.getHandleId() + " " +
				getName(false) + " result " + result);
		
		// The driver is reattached even when the release failed, before the error is thrown. In
		// that case isClaimed stays true.
		if(isDetachedKernel) {
			Logger.debug(MODULE + "[release] " + device.getName() + " handle id " + device.getHandleId() + " " +
					getName(false) + " attaching kernel driver");
			LibUsb.attachKernelDriver(device.getHandleId(), descriptor.bInterfaceNumber());			
			isDetachedKernel = false;
		}
		
		if(result != 0) {
			throw Utils.errorToUsbException(result, device.getName() + " handle id " + device.getHandleId() + " could not release " + getName(false) + " error " + result);
		}
		
		isClaimed = false;
		// Closed only after a successful release, matching the openDevice call in claim.
		device.closeDevice();

		Logger.debug(MODULE + "[release] " + device.getName() + " handle id " + device.getHandleId() + "  " + getName(false) + " ok");
	}

	public synchronized boolean isClaimed() {
		return isClaimed;
	}

	public boolean isActive() {
		// Identity comparison: true only if the configuration's active setting for this interface
		// number is this exact object.
		return (configuration.getActiveSetting(descriptor.bInterfaceNumber())) == this ? true : false;
	}

	public int getNumSettings() {
		return configuration.getSettingsCount(descriptor.bInterfaceNumber());
	}

	
	public byte getActiveSettingNumber() throws UsbNotActiveException {
		return configuration.getActiveSettingNumber(descriptor.bInterfaceNumber());
	}

	
	public UsbInterface getActiveSetting() throws UsbNotActiveException {
		return configuration.getActiveSetting(descriptor.bInterfaceNumber());
	}

	public UsbInterface getSetting(byte number) {
		return configuration.getSetting(descriptor.bInterfaceNumber(), number);

	}

	public boolean containsSetting(byte number) {
		return getSetting(number) != null;
	}

	public List getSettings() {
		return configuration.getSettings(descriptor.bInterfaceNumber());
	}

	public List getUsbEndpoints() {
		// A fixed-size view over the array: set works, but add and remove throw.
		return Arrays.asList(endpoints);
	}


	/**
	 * Linear scan matching the whole address byte, direction bit included. Returns null when
	 * nothing matches.
	 */
	public UsbEndpoint getUsbEndpoint(byte address) {				
		for(int i = 0; i < endpoints.length; i++) {
			if(endpoints[i].getUsbEndpointDescriptor().bEndpointAddress() == address) {
				return endpoints[i];
			}
		}

		return null;	
	}


	public boolean containsUsbEndpoint(byte address) {
		for(int i = 0; i < endpoints.length; i++) {
			if(endpoints[i].getUsbEndpointDescriptor().bEndpointAddress() == address) {
				return true;
			}
		}

		return false;	
	}


	public UsbConfiguration getUsbConfiguration() {
		return configuration;
	}


	public UsbInterfaceDescriptor getUsbInterfaceDescriptor() {
		return descriptor;
	}


	public String getInterfaceString() throws UsbException, UnsupportedEncodingException, UsbDisconnectedException {
		// Fetches the string descriptor through the device, using this setting's iInterface index.
		return configuration.getUsbDevice().getString(descriptor.iInterface());		
	}
	
	public String getName(boolean full) {
		
		if(full) {
			return fullName;
		}
		
		return name;
	}
	
	void setEndpoint(int index, UsbEndpointImpl endpoint) {
		endpoints[index] = endpoint;
	}
	
	boolean isDetached() {
		return configuration.isDetached();
	}
	
	/**
	 * For interface 1, alternate setting 0, this builds UsbInterface<1:0>. fullName is the
	 * configuration's full name, a space, then that name.
	 */
	private void fillName() {
		StringBuffer sb = new StringBuffer("UsbInterface<");
		sb.append(descriptor.bInterfaceNumber());
		sb.append(":");
		sb.append(descriptor.bAlternateSetting());
		sb.append(">");		
		name = sb.toString();
		
		sb = new StringBuffer(configuration.getName(true));
		sb.append(" ");
		sb.append(name);		
		fullName = sb.toString();
	}
}
