/*
 * Holds the nine fields of a USB interface descriptor, set once by the constructor and returned
 * unchanged by the accessor of the same name, with no checking or conversion.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbInterfaceDescriptor;

/**
 * An interface descriptor with the fields read from the device.
 */
public class UsbInterfaceDescriptorImpl implements UsbInterfaceDescriptor {

	/**
	 * Java bytes are signed, so a stored value above 127 reads back negative; a caller who needs
	 * the unsigned value must mask with 0xFF, e.g. a class byte of 0xFF comes back as -1 and (b &
	 * 0xFF) gives 255.
	 */
	private final byte bLength;
	private final byte bDescriptorType;
	private final byte bInterfaceNumber;
	private final byte bAlternateSetting;
	private final byte bNumEndpoints;
	private final byte bInterfaceClass;
	private final byte bInterfaceSubClass;
	private final byte bInterfaceProtocol;
	private final byte iInterface;

	/**
	 * Takes the values in the descriptor's field order and keeps them as they are; no range or
	 * consistency checks are made, so bNumEndpoints is not tied to any endpoint list here.
	 */
	public UsbInterfaceDescriptorImpl(final byte bLength, final byte bDescriptorType, final byte bInterfaceNumber, final byte bAlternateSetting, final byte bNumEndpoints, final byte bInterfaceClass, final byte bInterfaceSubClass, final byte bInterfaceProtocol, final byte iInterface) {
		this.bLength = bLength;
		this.bDescriptorType = bDescriptorType;
		this.bInterfaceNumber = bInterfaceNumber;
		this.bAlternateSetting = bAlternateSetting;
		this.bNumEndpoints = bNumEndpoints;
		this.bInterfaceClass = bInterfaceClass;
		this.bInterfaceSubClass = bInterfaceSubClass;
		this.bInterfaceProtocol = bInterfaceProtocol;
		this.iInterface = iInterface;
	}

	public byte bLength() {
		return bLength;
	}

	public byte bDescriptorType() {
		return bDescriptorType;
	}

	public byte bInterfaceNumber() {
		return bInterfaceNumber;
	}

	public byte bAlternateSetting() {
		return bAlternateSetting;
	}

	public byte bNumEndpoints() {
		return bNumEndpoints;
	}

	public byte bInterfaceClass() {
		return bInterfaceClass;
	}

	public byte bInterfaceSubClass() {
		return bInterfaceSubClass;
	}

	public byte bInterfaceProtocol() {
		return bInterfaceProtocol;
	}

	public byte iInterface() {
		return iInterface;
	}
}
