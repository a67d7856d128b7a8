package com.zalnoren.mbs.impl.services.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import bundle.Program;

/**
 * The USBAdmin service (434_usb) hands out the javax.usb services. This machine has no USB host
 * (no libusb library), so the root hub has nothing attached and no ports.
 */
public class UsbAdminTest {

	@Test
	public void rootHubWithoutAHost() throws Exception {
		Object admin = Program.service("com.zalnoren.mbs.services.usb.USBAdmin");
		assertNotNull("no USBAdmin service", admin);
		Object services = Program.call(admin, "getUsbServices");
		// A second call must return the same services object.
		assertEquals(services, Program.call(admin, "getUsbServices"));
		Object root = Program.call(services, "getRootUsbHub");
		assertEquals(Boolean.TRUE, Program.call(root, "isRootUsbHub"));
		assertEquals(0, ((List<?>) Program.call(root, "getAttachedUsbDevices")).size());
		// A root hub without ports gives null for port 1.
		assertNull(Program.call(root, "getUsbPort", (byte) 1));
	}
}
