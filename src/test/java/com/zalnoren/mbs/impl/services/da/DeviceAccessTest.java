/*
 * Exercises device access through a protocol adapter proxy registered as an OSGi service. The
 * first call to adapterSide registers that proxy and blocks until the manager hands back a
 * HomeDeviceAdminSpi, which is cached in a static field and reused by later tests. Devices are
 * proxies reported through that SPI with added, and their effects are polled through the REST
 * resources until they appear or vanish. Other tests reach internal classes by name and
 * reflection: the polling cache, externalized configurations, configuration pools, value
 * conversion, and configurations a bundle brings with a DAConfig header. The restart test clears
 * the cached SPI so that the next call registers the adapter again.
 */
package com.zalnoren.mbs.impl.services.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * Device access (340 with its parts): a plain stand-in protocol adapter registered as a service is taken in
 * by the home device manager, the device it reports becomes a device of the device admin, the device
 * management REST resources (343, 472) serve both on 127.0.0.1, and its remote events dispatcher (343)
 * posts the device's arrival. The device configuration part (342) takes the configurations a bundle names in
 * its DAConfig header.
 */
public class DeviceAccessTest {

	/**
	 * Adapter name made unique per run from the current nanoTime in base 36, so its device ids
	 * differ from run to run.
	 */
	private static final String ADAPTER = "standin" + Long.toString(System.nanoTime(), 36);

	/**
	 * HomeDeviceAdminSpi handed to the adapter. It stays null until adapterSide first succeeds and
	 * becomes null again after the restart test clears it, and every access holds the class lock.
	 */
	private static Object hdaSpi;

	/** Registers the stand-in adapter once and waits until the manager hands it its side. */
	private static synchronized Object adapterSide() throws Exception {
		// Synchronized on the class, so concurrent callers register only one adapter; if the wait
		// times out, hdaSpi stays null and the next call registers again.
		if (hdaSpi == null) {
			// The info proxy reports the name, version 1.0.0, zero operations, no device classes
			// and a zero minimal polling interval; equals compares identity.
			final Object info = Program.implement("com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo", (p, m, a) -> {
				switch (m.getName()) {
				case "getName":
					return ADAPTER;
				case "getVersion":
					return "1.0.0";
				case "getOperations":
					return 0;
				case "getDeviceClasses":
					return new String[0];
				case "getMinimalPollingInterval":
					return 0L;
				case "hashCode":
					return 1;
				case "equals":
					return p == a[0];
				case "toString":
					return ADAPTER;
				default:
					return null;
				}
			});
			// One-slot holder shared with the adapter proxy, whose monitor hands the SPI over from
			// the manager's thread.
			final Object[] side = new Object[1];
			final Object adapter = Program.implement("com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter", (p, m, a) -> {
				switch (m.getName()) {
				case "getInfo":
					return info;
				case "setHomeDeviceAdminSpi":
					// Stores the SPI and wakes the registration that waits below.
					synchronized (side) {
						side[0] = a[0];
						side.notifyAll();
					}
					return null;
				case "hashCode":
					return 2;
				case "equals":
					return p == a[0];
				case "toString":
					return ADAPTER;
				default:
					return null;
				}
			});
			final ServiceRegistration<?> reg = Program.context().registerService(
					"com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter", adapter, new Hashtable<String, Object>());
			assertNotNull(reg);
			synchronized (side) {
				// Waits up to 30 seconds in 500 ms slices, rechecking the slot after each wake-up
				// because wait can return early.
				for (long end = System.currentTimeMillis() + 30000; side[0] == null && System.currentTimeMillis() < end;) {
					side.wait(500);
				}
			}
			hdaSpi = side[0];
		}
		return hdaSpi;
	}

	/** A plain stand-in device of the adapter: online, no device class objects. */
	private static Object device(final String uid, final String name) throws Exception {
		// A zero-length DeviceClassObjectSpi array, built by reflection because its component type
		// is loaded by name.
		final Object noDcos = Array.newInstance(Program.type("com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi"), 0);
		return Program.implement("com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi", (p, m, a) -> {
			switch (m.getName()) {
			case "getUID":
				return uid;
			case "getName":
				return name;
			case "getVendor":
				return "stand-in vendor";
			case "getVersion":
				return "1";
			case "getType":
				return "probe";
			case "getStatus":
				return 2;
			case "getProperties":
				// A fresh empty map on each call.
				return new HashMap<String, String>();
			case "getDeviceClassObjects":
				return noDcos;
			case "getDefaultPollingInterval":
				return 0L;
			case "hashCode":
				// hashCode follows the uid, while equals stays identity.
				return uid.hashCode();
			case "equals":
				return p == a[0];
			case "toString":
				return uid;
			default:
				return null;
			}
		});
	}

	private static void added(final Object device) throws Exception {
		// Invoked through the SPI interface's method, and adapterSide registers the adapter on
		// first use.
		Program.type("com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi")
				.getMethod("homeDeviceAdded", Program.type("com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi"))
				.invoke(adapterSide(), device);
	}

	/** Waits until the device list does (or does not) hold the text. */
	private static String devices(final String text, final boolean present) throws Exception {
		String body = null;
		// Polls every 100 ms, up to 100 times, about 10 seconds; each answer must be 200, and the
		// last body is returned even if the wait ran out, so callers can assert on it.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			final Object[] r = request("GET", "/m2m/dm/devices", null);
			assertEquals(r[1].toString(), 200, r[0]);
			body = r[1].toString();
			// Stops once the text's presence matches the wanted state: true waits for it to
			// appear, false for it to disappear.
			if (body.contains(text) == present) {
				break;
			}
		}
		return body;
	}

	@Test
	public void aReportedDeviceIsServedWithItsAdapter() throws Exception {
		added(device("probe-1", "Stand-in probe"));
		final String body = devices("Stand-in probe", true);
		// Device ids join the prefix da:device:, the adapter name and the device uid.
		assertTrue(body, body.contains("\"id\":\"da:device:" + ADAPTER + ":probe-1\""));
		assertTrue(body, body.contains("\"status\":\"ONLINE\""));
		assertTrue(body, body.contains("\"hardware.vendor\":\"stand-in vendor\""));

		// The adapter resource is found under its name and shows the version from the info proxy.
		final Object[] adapter = request("GET", "/m2m/dm/adapters/" + ADAPTER, null);
		assertEquals(adapter[1].toString(), 200, adapter[0]);
		assertTrue(adapter[1].toString(), adapter[1].toString().contains("\"version\":\"1.0.0\""));
	}

	@Test
	public void aStatusChangeWithAnErrorAndARemovalReachTheDevice() throws Exception {
		final Object device = device("probe-2", "Second probe");
		added(device);
		devices("Second probe", true);
		final Object error = Program.type("com.zalnoren.mbs.services.hdm.HomeDeviceError")
				.getConstructor(int.class, String.class).newInstance(2007, "no answer");
		// homeDeviceStatusChanged is looked up by its exact parameter types and called with status
		// 1, the error and false.
		Program.type("com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi")
				.getMethod("homeDeviceStatusChanged", Program.type("com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi"), int.class,
						error.getClass(), boolean.class)
				.invoke(adapterSide(), device, 1, error, false);
		final String path = "/m2m/dm/devices/da:device:" + ADAPTER + ":probe-2";
		String body = null;
		// Polls the device resource until the error message shows up, at most about 10 seconds.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			body = request("GET", path, null)[1].toString();
			if (body.contains("\"message\":\"no answer\"")) {
				break;
			}
		}
		assertTrue(body, body.contains("\"error\":{\"code\":") && body.contains("\"message\":\"no answer\""));
		// After the change, the device must no longer report ONLINE.
		assertTrue(body, !body.contains("\"status\":\"ONLINE\""));

		Program.type("com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi")
				.getMethod("homeDeviceRemoved", Program.type("com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi"))
				.invoke(adapterSide(), device);
		// Waits until the list drops the device; only then is its own resource expected to answer
		// 404.
		devices("Second probe", false);
		assertEquals(404, request("GET", path, null)[0]);
	}

	@Test
	public void anAddedDeviceIsPostedAsARemoteEvent() throws Exception {
		// Only events carrying this device's id are recorded, so events about other devices are
		// ignored.
		final String id = "da:device:" + ADAPTER + ":probe-3";
		final List<String> topics = new ArrayList<String>();
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (p, m, a) -> {
			if (m.getName().equals("handleEvent") && id.equals(Program.call(a[0], "getProperty", "id"))) {
				synchronized (topics) {
					topics.add(Program.call(a[0], "getTopic") + " " + Program.call(a[0], "getProperty", "name"));
					topics.notifyAll();
				}
			}
			// Besides handleEvent, only hashCode and equals answer; every other method returns
			// null.
			return m.getName().equals("hashCode") ? 3 : m.getName().equals("equals") ? p == a[0] : null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", "com/*");
		final ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			added(device("probe-3", "Third probe"));
			// Each recorded entry is the topic, a space and the event's name property, so an ADDED
			// event on the DeviceRemoteEvent topic for this device ends with this text.
			final String remote = "/m2m/rest/dm/DeviceRemoteEvent/ADDED Third probe";
			synchronized (topics) {
				// Waits up to 10 seconds, checking after each notify or 200 ms timeout; a match
				// returns at once, and finally still unregisters the handler.
				for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
					if (topics.stream().anyMatch(t -> t.endsWith(remote))) {
						return;
					}
					topics.wait(200);
				}
				// On timeout, the failure message lists every entry recorded for the device.
				fail(topics.toString());
			}
		} finally {
			reg.unregister();
		}
	}

	/** An APIs setting written as text (as a .cfg file gives it) falls back to the default APIs at the next start. */
	@Test
	public void aTextApisSettingStillServesDevicesAfterARestart() throws Exception {
		// The value is the String "true", not a Boolean.
		final Hashtable<String, Object> apis = new Hashtable<String, Object>();
		apis.put("da.api", "true");
		Program.call(Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", "mbs.da.core.apis", null),
				"update", apis);
		try {
			// hdaSpi is then cleared under the same lock as adapterSide, so the next call
			// registers the adapter with the restarted framework and waits for its SPI.
			Program.restart();
			synchronized (DeviceAccessTest.class) {
				hdaSpi = null;
			}
			added(device("probe-4", "Fourth probe"));
			final String body = devices("Fourth probe", true);
			assertTrue(body, body.contains("\"id\":\"da:device:" + ADAPTER + ":probe-4\""));
		} finally {
			// The configuration is deleted in finally, so other tests start without the text
			// setting.
			Program.call(Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", "mbs.da.core.apis", null),
					"delete");
		}
	}

	@Test
	public void aDeviceIsFoundByANameWithAPlus() throws Exception {
		added(device("probe-5", "Fifth+probe"));
		devices("Fifth+probe", true);
		// The plus is sent as %2B, so the query value stays 'Fifth+probe' instead of being decoded
		// to a space.
		final Object[] r = request("GET", "/m2m/dm/devices?name=Fifth%2Bprobe", null);
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("\"id\":\"da:device:" + ADAPTER + ":probe-5\""));
	}

	@Test
	public void unknownAdapterAndDeviceAreDescribedErrors() throws Exception {
		// Makes sure the adapter is registered before the unknown adapter and device are
		// requested.
		adapterSide();
		final Object[] adapter = request("GET", "/m2m/dm/adapters/no-such-adapter", null);
		// Each 404 must carry its own error code in the JSON body.
		assertEquals(404, adapter[0]);
		assertTrue(adapter[1].toString(), adapter[1].toString().contains("\"code\":50140"));
		final Object[] device = request("GET", "/m2m/dm/devices/no-such-device", null);
		assertEquals(404, device[0]);
		assertTrue(device[1].toString(), device[1].toString().contains("\"code\":50101"));
	}

	/** A device the adapter keeps when asked to remove it is not reported to the mappings as removed. */
	@Test
	public void aDeviceTheAdapterKeepsIsNotRemovedFromTheMappings() throws Exception {
		added(device("probe-6", "Sixth probe"));
		devices("Sixth probe", true);
		// The mapping manager is reached through the SPI's device manager, and its private
		// spiMappingManager field is swapped for a proxy.
		final Object mappings = Program.call(Program.call(Program.call(adapterSide(), "getSpiDeviceManager"), "getDeviceManager"),
				"getMappingManager");
		final Field spi = mappings.getClass().getDeclaredField("spiMappingManager");
		spi.setAccessible(true);
		final Object original = spi.get(mappings);
		final List<Object> removed = new ArrayList<Object>();
		// The proxy records the uid of every homeDeviceRemoved call and forwards each call to the
		// original, so nothing but the recording changes.
		spi.set(mappings, Program.implement("com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager", (p, m, a) -> {
			if (m.getName().equals("homeDeviceRemoved")) {
				removed.add(Program.call(a[0], "getSpiUID"));
			}
			return m.invoke(original, a);
		}));
		try {
			// The stand-in adapter does not support removal, so the device stays.
			Program.call(Program.service("com.zalnoren.mbs.services.da.DeviceAdmin"), "remove", "da:device:" + ADAPTER + ":probe-6");
			fail("the removal was not refused");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		} finally {
			// The original manager is put back in finally, so later tests see the usual mappings.
			spi.set(mappings, original);
		}
		// The removal was refused, so the mappings must not have been told that the device was
		// removed.
		assertTrue(removed.toString(), !removed.contains("probe-6"));
	}

	private static Object create(final String type, final Object... args) throws Exception {
		// Picks the first public constructor with the given number of parameters; types are not
		// compared, so the arguments must fit that constructor.
		for (final Constructor<?> c : Program.type(type).getConstructors()) {
			if (c.getParameterTypes().length == args.length) {
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(type);
	}

	/** A polling pass that yields to waiting work goes on from the next property when resumed. */
	@Test
	public void aResumedPollingPassGoesOnFromTheNextProperty() throws Exception {
		final String pkg = "com.zalnoren.mbs.impl.services.da.hdmspi.devices.";
		final Object manager = Program.call(adapterSide(), "getSpiDeviceManager");
		// The caches are chained: device cache, device SPI, device class object cache, then the
		// polling cache; the nulls leave the other collaborators unset.
		final Object cache = create(pkg + "HomeDeviceCache", manager, null, null, null, null, null, null, null, null);
		final Object deviceSpi = create(pkg + "HomeDeviceSpiImpl", manager, "probe-7", "probe-7", ADAPTER, "1", false, cache, 0L, null, null, null);
		final Object dcoCache = create(pkg + "DeviceClassObjectSpiCache", deviceSpi, null, new ArrayList<Object>(), 1000L, false);
		final Object polling = create(pkg + "PollingCache", dcoCache, 1000L, new Object());
		// 'once' is built with 0 where 'polled' has 1000, and 'once' is added second, so it sits
		// after 'polled'.
		final Object once = create(pkg + "CacheProperty", "once", null, false, 0L, false, false);
		Program.call(polling, "addProperty", create(pkg + "CacheProperty", "polled", null, false, 1000L, false, false));
		Program.call(polling, "addProperty", once);
		// Other processing waits, so each pass yields after one property.
		final Field next = Program.type("com.zalnoren.mbs.impl.services.da.internal.thread.PollingThread").getDeclaredField("nextProcessing");
		// nextProcessing is declared on PollingThread, so the field is looked up on that class
		// rather than on the polling cache's own class.
		next.setAccessible(true);
		next.set(polling, 5L);
		// Each pass returns 1: the first handles 'polled', and the second must resume at 'once'
		// instead of starting again at index 0.
		assertEquals(1L, Program.call(polling, "processPolling"));
		assertEquals(1L, Program.call(polling, "processPolling"));
		// The second pass read the one-time property and dropped it.
		assertEquals(-1, Program.call(polling, "indexOf", once));
	}

	// ---------------------------------------------------------------- device configurations (342)

	/** Installs a bundle whose DAConfig header names cfg.xml holding the text; its configuration by uid (or null). */
	private static Object configurationOf(final String xml, final String uid) throws Exception {
		// A minimal bundle manifest with the uid as symbolic name and a DAConfig header naming the
		// cfg.xml entry written below.
		final Manifest mf = new Manifest();
		mf.getMainAttributes().putValue("Manifest-Version", "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", uid);
		mf.getMainAttributes().putValue("DAConfig", "xml=cfg.xml;version=1.0");
		final ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar, mf)) {
			out.putNextEntry(new JarEntry("cfg.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		// Waits up to about 10 seconds for the DeviceConfigAdminSpi service before the bundle is
		// installed.
		Object admin = null;
		for (int i = 0; i < 100 && admin == null; i++, Thread.sleep(100)) {
			admin = Program.service("com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi");
		}
		assertNotNull("no DeviceConfigAdminSpi", admin);
		// The uid also serves as the bundle's install location.
		final Bundle b = Program.context().installBundle(uid, new ByteArrayInputStream(jar.toByteArray()));
		try {
			Object config = null;
			// Polls getConfiguration by uid up to 30 times at 100 ms; null after that means the
			// configuration was not taken in.
			for (int i = 0; i < 30 && config == null; i++, Thread.sleep(100)) {
				config = Program.type("com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi")
						.getMethod("getConfiguration", String.class).invoke(admin, uid);
			}
			return config;
		} finally {
			// The bundle is uninstalled whether or not a configuration appeared.
			b.uninstall();
		}
	}

	@Test
	public void aBundlesDeviceConfigurationIsTakenIn() throws Exception {
		final Object config = configurationOf("<configurations><configuration uid=\"h6.cellar\"><device-config>"
				+ "<name value=\"Cellar lamp\"/></device-config></configuration></configurations>", "h6.cellar");
		assertNotNull("the configuration was not taken in", config);
		// The name comes from the value attribute of the name element inside device-config.
		assertEquals("Cellar lamp", Program.call(Program.call(config, "getData"), "getName"));
	}

	@Test
	public void aConfigurationWithoutDeviceOrItemConfigIsRefused() throws Exception {
		// A configuration holding only config-priority, with neither device-config nor item
		// config, yields no configuration for its uid.
		assertEquals(null, configurationOf("<configurations><configuration uid=\"h6.empty\"><config-priority value=\"1\"/>"
				+ "</configuration></configurations>", "h6.empty"));
	}

	// ---------------------------------------------------------------- stored configurations and values (340)

	@Test
	public void aStoredHomeDeviceConfigurationWithOnlyItsIdKeepsTheId() throws Exception {
		final Class<?> idType = Program.type("com.zalnoren.mbs.impl.services.da.common.hdm.config.ConfigurationIDImpl");
		final Class<?> configType = Program.type("com.zalnoren.mbs.impl.services.da.common.hdm.config.HomeDeviceConfigurationImpl");
		final Object config = configType.newInstance();
		// init gives the configuration only its ID, name h6.leaf and version 3, with no other
		// data.
		configType.getMethod("init", idType).invoke(config, idType.getConstructor(String.class, int.class).newInstance("h6.leaf", 3));
		final Class<?> extType = Program.type("com.zalnoren.mbs.impl.services.da.hdmapi.config.ExternalizableHomeDeviceConfiguration");
		final Object written = extType.newInstance();
		Program.call(written, "setConfiguration", config);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written to a byte array and read back by a new instance, so only what writeObject stored
		// survives.
		Program.call(written, "writeObject", out);
		final Object read = extType.newInstance();
		Program.call(read, "readObject", new ByteArrayInputStream(out.toByteArray()));
		// The read configuration sits in the private field configuration, reached through
		// reflection.
		final Field stored = extType.getDeclaredField("configuration");
		stored.setAccessible(true);
		final Object id = Program.call(stored.get(read), "getConfigurationID");
		assertNotNull("the configuration ID was not stored", id);
		assertEquals("h6.leaf", Program.call(id, "getName"));
		assertEquals(3, Program.call(id, "getVersion"));
	}

	@Test
	public void aStoredPropertyNameWithoutDataReadsBackWithoutProperty() throws Exception {
		final String pkg = "com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.";
		final Object pool = Program.type(pkg + "ExternalizableDCOPropertySpiPool17").newInstance();
		final Object written = Program.type(pkg + "ExternalizableDCOSpi19").newInstance();
		// Only the property name 'level' is given, with no data for it; the other arguments are
		// nulls, an empty map and false.
		Program.call(written, "set", "probe.Class", null, new String[] { "level" }, null, new HashMap<String, Object>(), null, null,
				null, null, null, null, false);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing and reading share the same pool object.
		Program.call(written, "writeObject", out, "probe-8", ADAPTER, pool);
		final Object read = Program.type(pkg + "ExternalizableDCOSpi19").newInstance();
		Program.call(read, "readObject", new ByteArrayInputStream(out.toByteArray()), null, pool);
		assertArrayEquals(new String[] { "level" }, (String[]) Program.call(read, "getPropertyNames"));
		// The name survives the round trip, but the properties map holds no value for it.
		assertEquals(null, ((Map<?, ?>) Program.call(read, "getProperties")).get("level"));
	}

	@Test
	public void aPooledRetryIsHandedOutAgainWithTheDefaults() throws Exception {
		final Class<?> pools = Program.type("com.zalnoren.mbs.impl.services.da.common.hdm.config.ConfigurationPools");
		// A retry taken from the pool is changed to 7, 5 and true and then released back.
		final Object used = pools.getMethod("getConfigurationRetry").invoke(null);
		Program.call(used, "setRetries", 7);
		Program.call(used, "setInterval", 5L);
		Program.call(used, "setApplyAll", true);
		pools.getMethod("release", used.getClass()).invoke(null, used);
		// The next one handed out must carry the defaults again, 2, 60000L and false, whether or
		// not it is the same object.
		final Object retry = pools.getMethod("getConfigurationRetry").invoke(null);
		assertEquals(2, Program.call(retry, "getRetries"));
		assertEquals(60000L, Program.call(retry, "getInterval"));
		assertEquals(false, Program.call(retry, "isApplyAll"));
	}

	@Test
	public void valuesAreConvertedToTheParameterTypes() throws Exception {
		// getCorrectValue is static, and its first argument is null in each case below.
		final Method convert = Program.type("com.zalnoren.mbs.impl.services.da.common.hdm.convert.HDMConvert")
				.getMethod("getCorrectValue", Object.class, Class.class, Object.class, boolean.class);
		// With Object as the target, the String passes through unchanged.
		assertEquals("on", convert.invoke(null, null, Object.class, "on", false));
		// A quoted one-character String becomes a char.
		assertEquals('x', convert.invoke(null, null, char.class, "'x'", false));
		// A list mixing the String "1" and the Long 2 becomes an int array of 1 and 2, with each
		// element converted on its own.
		assertArrayEquals(new int[] { 1, 2 }, (int[]) convert.invoke(null, null, int[].class, Arrays.asList("1", 2L), false));
	}

	// ---------------------------------------------------------------- REST on 127.0.0.1

	private static Object[] request(final String method, final String path, final String body) throws Exception {
		// Every REST call goes through Program.http with credentials from Program.login; the
		// result holds the status at index 0 and the body at index 1.
		return Program.http(method, path, body, Program.login());
	}
}
