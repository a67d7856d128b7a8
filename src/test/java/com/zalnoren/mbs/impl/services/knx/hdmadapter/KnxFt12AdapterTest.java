package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The KNX FT1.2 serial data link factory (365) and the KNX protocol adapter of the home device manager (366): a
 * factory configuration given to the configuration admin makes a data link driver, which the adapter reports as a
 * controller device of device access (340); a configuration without a port makes no driver.
 */
public class KnxFt12AdapterTest {

	private static final String FACTORY_PID = "mbs.knx.datalink.ft12.fpid";

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s), and returns the service of the first
	 * matching reference.
	 */
	private static Object waitFor(final String clazz, final String filter) throws Exception {
		final BundleContext bc = Program.context();
		// The sleep sits in the update clause, so it follows each miss and the first look is
		// immediate.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = bc.getAllServiceReferences(clazz, filter);
			if (refs != null) {
				return bc.getService(refs[0]);
			}
		}
		throw new AssertionError("no " + clazz + " " + filter);
	}

	/** The device of device access whose UID holds the text, once it is (or is no longer) there. */
	private static Object device(final String uid, final boolean present) throws Exception {
		// The devices are looked up afresh each round; with present false the result is null once
		// no UID matches.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Object found = null;
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("com.zalnoren.mbs.services.da.Device", null);
			for (int j = 0; refs != null && j < refs.length; j++) {
				final Object d = Program.context().getService(refs[j]);
				if (d != null && ((String) Program.call(d, "getUID")).contains(uid)) {
					found = d;
				}
			}
			if ((found != null) == present) {
				return found;
			}
		}
		throw new AssertionError(uid + (present ? " not there" : " still there"));
	}

	@Test
	public void aFactoryConfigurationMakesADataLinkThatTheAdapterReports() throws Exception {
		final Object da = waitFor("com.zalnoren.mbs.services.da.DeviceAdmin", null);
		final Object cm = waitFor("org.osgi.service.cm.ConfigurationAdmin", null);
		final Object config = Program.call(cm, "createFactoryConfiguration", FACTORY_PID, null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The port is the only property given; the link is expected to exist yet stay unconnected.
		props.put("port", "ttyKNX-none");
		Program.call(config, "update", props);
		final String pid = (String) Program.call(config, "getPid");
		try {
			final Object link = waitFor("com.zalnoren.mbs.services.knx.layerData.DataLink", "(service.pid=" + pid + ")");
			assertEquals(1025, Program.call(link, "getEMIType"));
			assertFalse((Boolean) Program.call(link, "isConnected"));

			// the KNX adapter is taken in by device access and reports the link as its controller device
			assertNotNull(Program.call(da, "getAdapterInfo", "KNX"));
			final Object controller = device(pid, true);
			assertTrue(String.valueOf(Program.call(controller, "getName")), ((String) Program.call(controller, "getName")).endsWith("::" + pid));
		} finally {
			// Deleting in finally removes the configuration even when an assertion fails.
			Program.call(config, "delete");
		}
		// Outside the finally, so removal of the controller device is checked only after the
		// assertions passed.
		device(pid, false);
	}

	@Test
	public void aConfigurationWithoutAPortIsRefused() throws Exception {
		// The factory is called directly, not through the configuration admin, so its refusal
		// reaches the test as an exception.
		final Object factory = waitFor("org.osgi.service.cm.ManagedServiceFactory", "(service.pid=" + FACTORY_PID + ")");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.pid", FACTORY_PID + ".noport");
		props.put("baud_rate", "9600");
		try {
			Program.call(factory, "updated", FACTORY_PID + ".noport", props);
			fail("a driver without a port was made");
		} catch (final InvocationTargetException e) {
			assertEquals("port", Program.call(e.getCause(), "getProperty"));
		}
		// The framework gives null, not an empty array, when no reference matches.
		assertEquals(null, Program.context().getAllServiceReferences("com.zalnoren.mbs.services.knx.layerData.DataLink",
				"(service.pid=" + FACTORY_PID + ".noport)"));
	}
}
