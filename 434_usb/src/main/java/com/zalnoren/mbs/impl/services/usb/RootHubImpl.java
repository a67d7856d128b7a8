package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbConst;
import javax.usb.UsbDeviceDescriptor;

/**
 * The virtual root hub of the host controller: the devices of the buses hang from its ports.
 * It has no device of its own behind it, so it has no manager.
 */
public class RootHubImpl extends UsbHubImpl {

	/** The descriptor of the virtual root hub: a USB 1.1 hub with one configuration. */
	public static final UsbDeviceDescriptor ROOT_DESCRIPTOR = new UsbDeviceDescriptorImpl(
			UsbConst.DESCRIPTOR_MIN_LENGTH_DEVICE, UsbConst.DESCRIPTOR_TYPE_DEVICE, (short) 0x0110,
			UsbConst.HUB_CLASSCODE, (byte) 0, (byte) 0, (byte) 8, (short) 0, (short) 0, (short) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 1);

	/**
	 * The descriptor given here is used as passed; it need not be ROOT_DESCRIPTOR.
	 */
	public RootHubImpl(final byte address, final byte busNumber, final byte portNumber, final Object deviceSpeed,
			final UsbDeviceDescriptor deviceDsrc) {
		// The last argument, null, is the manager, as no device stands behind the root hub.
		super(address, busNumber, portNumber, deviceSpeed, deviceDsrc, null);
	}

	public boolean isRootUsbHub() {
		return true;
	}
}
