package com.zalnoren.mbs.impl.services.device;

import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The device manager (289_mbs): a device registered in the framework is found by it and listed by
 * the "dm" console commands.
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
			assertTrue(out, out.contains("Serial : " + serial) && out.contains("Category : [probe]"));
		} finally {
			reg.unregister();
		}
		assertTrue(!Program.command("dm.devices").contains(serial));
	}

	@Test
	public void aCategoryThatIsNoStringMakesNoDevice() throws Exception {
		final String serial = "odd-" + System.nanoTime();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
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
}
