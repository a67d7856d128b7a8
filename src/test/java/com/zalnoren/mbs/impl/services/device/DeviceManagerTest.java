/*
 * Registers services in the running framework and checks what the device manager's console
 * commands report about them. A service counts as a device here through its DEVICE_CATEGORY
 * property, and an Integer category makes none. Each serial ends in System.nanoTime(), so the text
 * searches in the shared listing match only this test's device. The attach test registers a Driver
 * proxy first, checks that "dm.drivers" lists it, then registers the device and waits on a list
 * that the proxy's attach method fills. Every registration is removed in a finally block, so later
 * tests find no leftovers.
 */
package com.zalnoren.mbs.impl.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The device manager (289_mbs): a device registered in the framework is found by it, listed by the "dm"
 * console commands and attached to the driver that matches it best.
 */
public class DeviceManagerTest {

	@Test
	public void aRegisteredDeviceIsListed() throws Exception {
		final String serial = "probe-" + System.nanoTime();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("DEVICE_CATEGORY", new String[] { "probe" });
		props.put("DEVICE_SERIAL", serial);
		props.put("DEVICE_DESCRIPTION", "plain stand-in device");
		// A plain stand-in device: any service with a device category counts as a device.
		final ServiceRegistration<?> reg = Program.context().registerService(Object.class.getName(), new Object() {
			@Override
			public String toString() {
				return "stand-in " + serial;
			}
		}, props);
		try {
			final String out = Program.command("dm.devices");
			// Passing the whole output as the message shows the listing when the check fails.
			assertTrue(out, out.contains("Serial : " + serial) && out.contains("Category : [probe]"));
		} finally {
			reg.unregister();
		}
		// Runs after the unregister, so the device must be gone from a fresh listing.
		assertTrue(!Program.command("dm.devices").contains(serial));
	}

	@Test
	public void aCategoryThatIsNoStringMakesNoDevice() throws Exception {
		final String serial = "odd-" + System.nanoTime();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// An Integer where the category is expected; the test requires that no device with this
		// serial shows up.
		props.put("DEVICE_CATEGORY", Integer.valueOf(5));
		props.put("DEVICE_SERIAL", serial);
		final ServiceRegistration<?> reg = Program.context().registerService(Object.class.getName(), new Object(), props);
		try {
			final String out = Program.command("dm.devices");
			assertTrue(out, !out.contains(serial));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aDeviceIsAttachedToTheDriverThatMatchesIt() throws Exception {
		final String serial = "attach-" + System.nanoTime();
		final List<Object> attached = new ArrayList<Object>();
		// A plain stand-in driver: matches only the device of this test.
		final Object driver = Program.implement("org.osgi.service.device.Driver", (p, m, a) -> {
			switch (m.getName()) {
			case "match":
				return serial.equals(Program.call(a[0], "getProperty", "DEVICE_SERIAL")) ? 1 : 0;
			case "attach":
				synchronized (attached) {
					attached.add(Program.call(a[0], "getProperty", "DEVICE_SERIAL"));
					attached.notifyAll();
				}
				return null;
			// hashCode and equals return int and boolean, so they need answers here: the default
			// null cannot be unboxed to a primitive return type.
			case "hashCode":
				return 5;
			case "equals":
				return p == a[0];
			default:
				return null;
			}
		});
		final Hashtable<String, Object> driverProps = new Hashtable<String, Object>();
		driverProps.put("DRIVER_ID", "standin.driver." + serial);
		final ServiceRegistration<?> driverReg = Program.context().registerService("org.osgi.service.device.Driver", driver, driverProps);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("DEVICE_CATEGORY", new String[] { "probe" });
		props.put("DEVICE_SERIAL", serial);
		ServiceRegistration<?> reg = null;
		try {
			assertTrue(Program.command("dm.drivers").contains("standin.driver." + serial));
			reg = Program.context().registerService(Object.class.getName(), new Object(), props);
			synchronized (attached) {
				// Waits at most 20000 ms in 200 ms steps, and checks the time again after each
				// wait, because a wait can end early.
				for (long end = System.currentTimeMillis() + 20000; attached.isEmpty() && System.currentTimeMillis() < end;) {
					attached.wait(200);
				}
				// Gives null when nothing was attached, so the failure message shows null against
				// the serial.
				assertEquals(serial, attached.isEmpty() ? null : attached.get(0));
			}
		} finally {
			if (reg != null) {
				reg.unregister();
			}
			driverReg.unregister();
		}
	}
}
