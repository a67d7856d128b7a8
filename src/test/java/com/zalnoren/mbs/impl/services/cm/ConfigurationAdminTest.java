/*
 * Exercises the program's configuration admin the way a part would, by registering proxy
 * ManagedService and ManagedServiceFactory objects under test pids. The admin calls them back
 * asynchronously, so each proxy pushes what it receives onto a BlockingQueue and the test polls it
 * with a ten-second limit. A configuration is fetched or created through the admin, updated with a
 * one-entry dictionary, and the delivered properties are compared with what was written. A
 * separate case checks that a value of a type the admin does not accept is rejected and leaves the
 * stored properties as they were.
 */
package com.zalnoren.mbs.impl.services.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The program's configuration admin, as the parts use it. */
public class ConfigurationAdminTest {

	/**
	 * Resolves the admin through its service reference by interface name, failing the test at once
	 * if none is registered.
	 */
	private static Object configurationAdmin(BundleContext bc) {
		ServiceReference<?> ref = bc.getServiceReference("org.osgi.service.cm.ConfigurationAdmin");
		assertNotNull(ref);
		return bc.getService(ref);
	}

	/**
	 * Builds a one-entry Hashtable, used both as registration properties and as configuration
	 * contents.
	 */
	private static Dictionary<String, Object> props(String key, Object value) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(key, value);
		return props;
	}

	@Test
	public void deliversAConfigurationToItsManagedServiceAndStoresIt() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		BlockingQueue<Object> updates = new LinkedBlockingQueue<Object>();
		// updated(null) is turned into "none" because a LinkedBlockingQueue refuses null elements.
		Object managed = Program.implement("org.osgi.service.cm.ManagedService", (proxy, m, args) -> {
			if (m.getName().equals("updated")) {
				updates.add(args[0] == null ? "none" : args[0]);
			}
			return null;
		});
		ServiceRegistration<?> reg = bc.registerService("org.osgi.service.cm.ManagedService", managed,
			props("service.pid", "test.cm.single"));
		try {
			// The first callback comes on registration, before any configuration exists for the
			// pid, so it carries no properties.
			assertEquals("none", updates.poll(10, TimeUnit.SECONDS));
			Object config = Program.call(configurationAdmin(bc), "getConfiguration", "test.cm.single", null);
			Program.call(config, "update", props("port", 8042));
			// The next callback carries the stored properties, with the pid added under
			// "service.pid".
			Dictionary<?, ?> got = (Dictionary<?, ?>) updates.poll(10, TimeUnit.SECONDS);
			assertEquals(8042, got.get("port"));
			assertEquals("test.cm.single", got.get("service.pid"));
			// The configuration database is under the program bundle's data area.
			assertTrue(Program.bundle().getDataFile("db/config.db").isFile());
		} finally {
			// Unregistering in finally keeps a failed assertion from leaving the test service
			// registered.
			reg.unregister();
		}
	}

	@Test
	public void deliversFactoryConfigurationsToTheirFactory() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		BlockingQueue<Object[]> updates = new LinkedBlockingQueue<Object[]>();
		// The whole argument array is queued, so got[0] is the pid and got[1] the properties; only
		// getName returns a value.
		Object factory = Program.implement("org.osgi.service.cm.ManagedServiceFactory", (proxy, m, args) -> {
			if (m.getName().equals("updated")) {
				updates.add(args);
			}
			return m.getName().equals("getName") ? "test factory" : null;
		});
		ServiceRegistration<?> reg = bc.registerService("org.osgi.service.cm.ManagedServiceFactory", factory,
			props("service.pid", "test.cm.factory"));
		try {
			// A factory configuration gets a pid generated by the admin, which is why the callback
			// is compared with getPid rather than a literal.
			Object config = Program.call(configurationAdmin(bc), "createFactoryConfiguration", "test.cm.factory", null);
			Program.call(config, "update", props("name", "first"));
			Object[] got = updates.poll(10, TimeUnit.SECONDS);
			assertEquals(Program.call(config, "getPid"), got[0]);
			assertEquals("first", ((Dictionary<?, ?>) got[1]).get("name"));
			// The admin adds the factory pid to the delivered properties.
			assertEquals("test.cm.factory", ((Dictionary<?, ?>) got[1]).get("service.factoryPid"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void refusesAPropertyOfATypeThatIsNotAllowed() throws Exception {
		// No managed service exists for this pid, so the configuration is only stored and read
		// back.
		Object config = Program.call(configurationAdmin(Program.bundle().getBundleContext()), "getConfiguration",
			"test.cm.types", null);
		Program.call(config, "update", props("when", "today"));
		try {
			// The String update above succeeds and the Date update must be rejected; the last line
			// then proves the rejected update left "today" in place.
			Program.call(config, "update", props("when", new Date()));
			fail("a Date value was taken");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		assertEquals("today", ((Dictionary<?, ?>) Program.call(config, "getProperties")).get("when"));
	}
}
