package com.zalnoren.mbs.impl.services.usb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbInterface;

/**
 * Holds one USB configuration's interfaces and their alternate settings. Slot 0 of each
 * per-interface settings array is the active setting, and the public lookups return only that
 * slot.
 */
public class UsbConfigurationImpl implements UsbConfiguration {

	/**	Configuration descriptor of the configuration	**/
	private final UsbConfigurationDescriptor descriptor;
	
	/**	Device to which this configuration belongs **/
	private final UsbDeviceImpl device;
	/**	Array of the UsbInterfaces for this configuration.
		The first element in every subarray is the current active setting **/
	private final Object[] interfaces;
	/** The bInterfaceNumber from InterfaceDescriptor for the interface from interfaces array   **/
	private final byte[] intefaceNums;
	/** The numbers of the active setting for all the interfaces.	**/
	private final byte[] activeInterfaceSetting;
		
	private String name;
	private String fullName;
	
	public UsbConfigurationImpl (UsbConfigurationDescriptor descriptor, UsbDeviceImpl device) {
		this.descriptor = descriptor;
		this.device = device;				
		// Each array has one slot per interface in the descriptor. A slot stays null until
		// setIntefaceSettingCount fills it, and reading it before then throws a
		// NullPointerException.
		interfaces = new Object[descriptor.bNumInterfaces()];
		intefaceNums = new byte[interfaces.length];
		activeInterfaceSetting = new byte[interfaces.length];		
		// fillName reads the device's name, so the device must already have its name set when this
		// constructor runs.
		fillName();
	}		
	
	
	/*
	 * @see javax.usb.UsbConfiguration#isActive()
	 */
	public boolean isActive() {
		// Identity comparison: this configuration is active only when the device holds this exact
		// instance in its active slot.
		return ((device.getActiveUsbConfiguration()!= null) && (device.getActiveUsbConfiguration() == this));
	}

	
	/*
	 * @see javax.usb.UsbConfiguration#getUsbInterfaces()
	 */
	public List getUsbInterfaces() {
		synchronized (interfaces) {
			// Returns a fresh list of the current active settings, one per interface. Changing the
			// list does not affect this configuration.
			List list = new ArrayList(1);
			for(int i=0; i<interfaces.length; i++) {
				list.add(((UsbInterface[]) interfaces[i])[0]);
			}			 
			return list;
		}
	}

	
	
	/*
	 * @see javax.usb.UsbConfiguration#getUsbInterface(byte)
	 */
	public UsbInterface getUsbInterface(byte number) {
		synchronized (interfaces) {
			for(int i=0; i<intefaceNums.length; i++) {
				if (intefaceNums[i] == number) {
					return ((UsbInterface[]) interfaces[i])[0];
				}
			}
			return null;
		}
	}

	
	/*
	 * @see javax.usb.UsbConfiguration#containsUsbInterface(byte)
	 */
	public boolean containsUsbInterface(byte number) {
		synchronized (interfaces) {
			for(int i=0; i<intefaceNums.length; i++) {
				if (intefaceNums[i] == number) {
					return true;
				}
			}
			return false;
		}
	}

	
	/*
	 * @see javax.usb.UsbConfiguration#getUsbDevice()
	 */
	public UsbDevice getUsbDevice() {
		return device;
	}

	
	/*
	 * @see javax.usb.UsbConfiguration#getUsbConfigurationDescriptor()
	 */
	public UsbConfigurationDescriptor getUsbConfigurationDescriptor() {
		return descriptor;
	}

	
	/*
	 * @see javax.usb.UsbConfiguration#getConfigurationString()
	 */
	public String getConfigurationString()
		throws UsbException, UnsupportedEncodingException, UsbDisconnectedException {
		return device.getString(descriptor.iConfiguration());
	}
	
	/*
	 * @see javax.usb.UsbConfiguration#getName(boolean)
	 */
	public String getName(boolean full) {
		if (full) {
			return fullName;
		}			
		else {
			return name;
		}			
	}

	
	
	
	/**
	 * Set the number of the settings for a particular interface in a particular configuration
	 * 
	 * @param interfaceIndex      the index of the interface
	 * @param count    number of settings that this interface in this configuration has	 
	 */
	void setIntefaceSettingCount(int interfaceIndex, int count) { 
		 // Resets the interface number to 0 until setIntefaceSetting records the real
		 // bInterfaceNumber. Lookups for interface 0 can match such a slot in the meantime.
		 interfaces[interfaceIndex] = new UsbInterface[count];
		 intefaceNums[interfaceIndex] = 0;
	}
		
	
	/**
	 * Set the data for one setting for a specific interface
	 * 
	 * @param interfaceIndex  index of the interface that we are interested in	 
	 * @param settingIndex  index of the setting that we are interested in	 
	 * @param interf UsbInterface obj for the specific setting
	 */
	void setIntefaceSetting(int interfaceIndex, int settingIndex, UsbInterface interf) {		
		((UsbInterface[]) interfaces[interfaceIndex])[settingIndex] = interf;	
		// Every setting of one interface writes the same bInterfaceNumber here, so the last write
		// wins. This is harmless as long as all settings share the number.
		intefaceNums[interfaceIndex] = interf.getUsbInterfaceDescriptor().bInterfaceNumber();				
	}
	
	
	/**
	 * Store the active setting of a particular interface in a configuration
	 * 
	 * @param interfaceNum  number of the interface that we are interested in
	 * @param settingNum  number of the setting that we want this interface to have
	 */
	boolean setActiveSetting(byte interfaceNum, byte settingNum) {
		boolean ok = false;
		synchronized (interfaces) {
			// If no interface has this number, the index is -1 and the next line throws
			// ArrayIndexOutOfBoundsException instead of returning false.
			int interfIndex = getInterfaceIndex(interfaceNum);			
			// The requested number is stored before the search, so it is kept even when no setting
			// matches and the method returns false.
			activeInterfaceSetting[interfIndex] = settingNum;
			UsbInterface[] myInterfaces = (UsbInterface[]) interfaces[interfIndex];
			UsbInterface first = myInterfaces[0];
			for (int i=0; i< myInterfaces.length; i++) {
				if (myInterfaces[i].getUsbInterfaceDescriptor().bAlternateSetting() == settingNum) {
					// Swaps the matching setting into slot 0, which is where every "active" lookup
					// reads. For example, with settings [0,1,2] and request 2, the order becomes
					// [2,1,0].
					myInterfaces[0] = myInterfaces[i];
					myInterfaces[i] = first;	
					ok = true;				
					break;
				}
			}
			return ok;
		}		
	}
	
	
	/**
	 * Get the active setting for a particular interface in the currently configured configuration
	 * 
	 * @param interfaceNumber  number of the interface that we are interested in
	 * @return current active setting of the interface if this configuration is active, null if the configuration is not active
	 */
	UsbInterface getActiveSetting(byte interfaceNumber) {
		synchronized (interfaces) {
			// An inactive configuration reports no active setting, even though slot 0 still holds
			// one.
			if (isActive()) {
				for (int i=0; i< intefaceNums.length; i++) {
					if (intefaceNums[i] == interfaceNumber) {													
						return ((UsbInterface[]) interfaces[i])[0];
					}					
				}
				return null;
			}
			else {
				return null;
			}	
		}
	}
	
	
	/**
	 * Get the number of the settings for a particular interface
	 * 
	 * @param interfaceNumber  number of the interface that we are interested in	
	 * @return number of settings for this interface
	 */
	int getSettingsCount(byte interfaceNumber) {		
		synchronized (interfaces) {
			for (int i=0; i< intefaceNums.length; i++) {
				if (intefaceNums[i] == interfaceNumber) {
					return ((UsbInterface[]) interfaces[i]).length; 
				}
			}
			// 0 means the interface is unknown; a known interface always has at least its slot
			// array length.
			return 0;
		}	
	}
	
	
	/**
	 * Get the number of the current active setting for a particular interface
	 * 
	 * @param interfaceNumber  number of the interface that we are interested in
	 * @return number of the current active setting for the interface if this configuration is active, 0 if the configuration is not active
	 */
	byte getActiveSettingNumber(byte interfaceNumber) {
		synchronized (interfaces) {
			if (isActive()) {
				for (int i=0; i< intefaceNums.length; i++) {
					if (intefaceNums[i] == interfaceNumber) {													
						return activeInterfaceSetting[i];
					}					
				}
				// 0 is returned both for an unknown interface and for an inactive configuration,
				// so callers cannot tell these apart from setting 0.
				return 0;
			}
			else {
				return 0;
			}	
		}
	}
	
	
	/**
	 * Get a List of all the settings for a particular interface
	 * 
	 * @param interfaceNumber  number of the interface that we are interested in
	 * @return List of the settings for this interface, null if there is no such interface
	 */
	List getSettings(byte interfaceNumber) {
		synchronized (interfaces) {
			for (int i=0; i< intefaceNums.length; i++) {
				if (intefaceNums[i] == interfaceNumber) {
					// The list is backed by the live array, so a later setActiveSetting reorders
					// it.
					return Arrays.asList(((UsbInterface[]) interfaces[i]));
				}
			}
			return null;
		}	
	}
	
	
	
	/**
	 * Get a specific setting for a particular interface
	 * 
	 * @param interfaceNumber  number of the interface that we are interested in
	 * @param settingNumber   setting number which should be unique only within one interface
	 * @return the specific setting
	 */
	UsbInterface getSetting(byte interfaceNumber, byte settingNumber) {
		synchronized (interfaces) {
			// An unknown interface number gives index -1 and throws rather than returning null.
			int interfIndex = getInterfaceIndex(interfaceNumber);
			UsbInterface[] myInterfaces = (UsbInterface[]) interfaces[interfIndex];
			for (int i=0; i< myInterfaces.length; i++) {
				if (myInterfaces[i].getUsbInterfaceDescriptor().bAlternateSetting() == settingNumber) {
					return myInterfaces[i];
				}				
			}
			return null;	
		}
	}
	
	
	boolean isDetached() {
		return device.isDetached();
	}
	
	
	/**
	 * Get the index in the arrays for a particular interface
	 * 
	 * @param interfaceNumber  number of the interface that we are interested in
	 * @return the index that this interface has (-1 if fail)
	 */
	private int getInterfaceIndex(byte interfaceNumber) {
		// Not synchronized itself; callers must hold the lock on interfaces.
		for (int i=0; i< intefaceNums.length; i++) {
			if (intefaceNums[i] == interfaceNumber) {
				return i;
			}
		}
		return -1;
	}
	
	
	private void fillName() {
		// For example, bConfigurationValue 1 gives the name "UsbConfiguration<1>", and the full
		// name becomes "UsbDevice<...> UsbConfiguration<1>".
		StringBuffer sb = new StringBuffer("UsbConfiguration<");
	 	sb.append(descriptor.bConfigurationValue());
	 	sb.append(">");
	 	name = sb.toString();
	 	
	 	UsbDeviceImpl device = (UsbDeviceImpl) getUsbDevice();		
	 	sb = new StringBuffer(device.getName());	 	
	 	sb.append(" ");
	 	sb.append(name);
	 	fullName = sb.toString();
	}
	
	
}
