/*
 * Holds the fourteen fields of a standard USB device descriptor, set once in the constructor and
 * returned unchanged by the UsbDeviceDescriptor getters, so one instance can be shared, as
 * RootHubImpl does with its fixed root descriptor.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbDeviceDescriptor;

/**
 * A device descriptor with the fields read from the device.
 */
public class UsbDeviceDescriptorImpl implements UsbDeviceDescriptor {

	private final byte bLength;
	private final byte bDescriptorType;
	/**
	 * Binary-coded decimal version: 0x0110 reads as 1.10, the value RootHubImpl gives.
	 */
	private final short bcdUSB;
	private final byte bDeviceClass;
	private final byte bDeviceSubClass;
	private final byte bDeviceProtocol;
	/**
	 * Maximum packet size of endpoint zero, in bytes.
	 */
	private final byte bMaxPacketSize0;
	/**
	 * Java short is signed, so vendor and product ids above 0x7FFF read back negative; mask with
	 * 0xFFFF for the unsigned value, since 0x9000 reads as -28672.
	 */
	private final short idVendor;
	private final short idProduct;
	private final short bcdDevice;
	/**
	 * Indexes of string descriptors; under the USB standard, 0 means the device has no such
	 * string.
	 */
	private final byte iManufacturer;
	private final byte iProduct;
	private final byte iSerialNumber;
	private final byte bNumConfigurations;

	public UsbDeviceDescriptorImpl(final byte bLength, final byte bDescriptorType, final short bcdUSB, final byte bDeviceClass, final byte bDeviceSubClass, final byte bDeviceProtocol, final byte bMaxPacketSize0, final short idVendor, final short idProduct, final short bcdDevice, final byte iManufacturer, final byte iProduct, final byte iSerialNumber, final byte bNumConfigurations) {
		this.bLength = bLength;
		this.bDescriptorType = bDescriptorType;
		this.bcdUSB = bcdUSB;
		this.bDeviceClass = bDeviceClass;
		this.bDeviceSubClass = bDeviceSubClass;
		this.bDeviceProtocol = bDeviceProtocol;
		this.bMaxPacketSize0 = bMaxPacketSize0;
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.bcdDevice = bcdDevice;
		this.iManufacturer = iManufacturer;
		this.iProduct = iProduct;
		this.iSerialNumber = iSerialNumber;
		this.bNumConfigurations = bNumConfigurations;
	}

	public byte bLength() {
		return bLength;
	}

	public byte bDescriptorType() {
		return bDescriptorType;
	}

	public short bcdUSB() {
		return bcdUSB;
	}

	public byte bDeviceClass() {
		return bDeviceClass;
	}

	public byte bDeviceSubClass() {
		return bDeviceSubClass;
	}

	public byte bDeviceProtocol() {
		return bDeviceProtocol;
	}

	public byte bMaxPacketSize0() {
		return bMaxPacketSize0;
	}

	public short idVendor() {
		return idVendor;
	}

	public short idProduct() {
		return idProduct;
	}

	public short bcdDevice() {
		return bcdDevice;
	}

	public byte iManufacturer() {
		return iManufacturer;
	}

	public byte iProduct() {
		return iProduct;
	}

	public byte iSerialNumber() {
		return iSerialNumber;
	}

	public byte bNumConfigurations() {
		return bNumConfigurations;
	}
}
