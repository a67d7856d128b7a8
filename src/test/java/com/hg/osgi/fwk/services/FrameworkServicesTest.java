/*
 * Exercises framework services shared with other parts, reaching them by name through the Program
 * helpers. Inputs and outputs are driven through value files under /tmp/sys, platform logs through
 * a temporary file named in the configuration admin, and remote access through its REST resource
 * and the tunnel daemon process, found with pgrep. Asynchronous effects are checked in poll loops
 * with 100 ms sleeps. Event-based behaviour goes through the event admin: a topology wipe after an
 * installation-switch event, and REST dispatchers forwarding update and report events under their
 * REST topics. A bundle built in memory checks that a permission file reaches the policy admin.
 */
package com.hg.osgi.fwk.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The framework services that the program hands to other parts: inputs/outputs (switch files under
 * /tmp/sys, as the code reads them), platform, remote access configuration, date-time
 * configuration, topology installation switcher, permission extender and the two REST event
 * dispatchers.
 */
public class FrameworkServicesTest {

	private static Object constant(final String type, final String name) throws Exception {
		// Reads a public static field by reflection, where null stands for the missing instance.
		return Program.type(type).getField(name).get(null);
	}

	private static Object event(final String topic) throws Exception {
		// Builds an event of the given topic with no properties.
		return Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class).newInstance(topic,
				Collections.emptyMap());
	}

	@Test
	public void theNetworkSwitchFollowsItsValueFileAndANullLedIsRefused() throws Exception {
		final Object manager = Program.service("com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager");
		final String dir = "/tmp/sys/class/gpio/gpio235/";
		new File(dir).mkdirs();
		// The value file exists and holds "1" before the watch is added.
		Files.write(new File(dir, "value").toPath(), "1".getBytes(StandardCharsets.UTF_8));
		// the watch service posts the changes of the folder the manager listens to
		Program.call(Program.service("com.hg.osgi.fwk.file.services.watchservice.WatchService"), "addWatch", dir);
		for (String value : new String[] { "0", "1" }) {
			// The first write, "0", changes the value from the initial "1", and the expected
			// states are ROUTER for "0" and NONE for "1".
			final String expected = value.equals("0") ? "ROUTER" : "NONE";
			Files.write(new File(dir, "value").toPath(), value.getBytes(StandardCharsets.UTF_8));
			// After each write, the state is polled for up to 10 s, and String.valueOf turns an
			// enum or a null into comparable text.
			for (int i = 0; i < 100 && !expected.equals(String.valueOf(Program.call(manager, "getNetworkSwitchState"))); i++) {
				Thread.sleep(100);
			}
			assertEquals(expected, String.valueOf(Program.call(manager, "getNetworkSwitchState")));
		}
		try {
			// Wrapping null in an array passes one null argument instead of a null varargs array.
			Program.call(manager, "setLed", new Object[] { null });
			fail("a null LED is refused");
		} catch (InvocationTargetException e) {
			assertEquals("The new State LED is null", e.getCause().getMessage());
		}
	}

	@Test
	public void frameworkLogsComeFromTheConfiguredFileAndAMissingFileGivesNone() throws Exception {
		final Object platform = Program.service("com.hg.osgi.fwk.services.platform.PlatformManager");
		final File logs = File.createTempFile("framework", ".log");
		Files.write(logs.toPath(), "started".getBytes(StandardCharsets.UTF_8));
		final Object configuration = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "com.hg.osgi.fwk.services.platform.PlatformManager.pid", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("watchdogenabled", false);
		props.put("frameworklogs", logs.getPath());
		Program.call(configuration, "update", props);
		// The configuration reaches the platform asynchronously, so the logs are polled until
		// non-empty, for up to 10 s.
		for (int i = 0; i < 100 && ((byte[]) Program.call(platform, "getFrameworkLogs")).length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("started", new String((byte[]) Program.call(platform, "getFrameworkLogs"), StandardCharsets.UTF_8));
		logs.delete();
		// Once the file is deleted, the logs come back as an empty array rather than as an error.
		assertArrayEquals(new byte[0], (byte[]) Program.call(platform, "getFrameworkLogs"));
	}

	@Test
	public void theDefaultHostnameIsStoredUnderThePlatformConfigurable() throws Exception {
		final Object dao = Program.service("com.hg.osgi.fwk.services.platform.system.configuration.SystemConfigurationDAOService");
		Program.call(dao, "updateSystemConfiguration",
				Program.type("com.hg.osgi.fwk.services.platform.system.configuration.entity.SystemConfiguration")
						.getConstructor(String.class).newInstance("gateway-test"));
		assertEquals("gateway-test", Program.call(dao, "getDefaultHostname"));
	}

	@Test
	public void aRenamedHostsFileKeepsItsLinesInFileOrder() throws Exception {
		final Object processor = Program.type("com.hg.osgi.fwk.services.platform.impl.HostnameLineProcessor")
				.getConstructor(String.class, String.class).newInstance("box", "hub");
		// The comment line is left as it is, "box" is renamed to "hub" on its host line, and "hub"
		// is appended to the localhost line, all in input order.
		for (String line : new String[] { "# gateway", "192.168.1.2\tbox", "127.0.0.1\tlocalhost" }) {
			Program.call(processor, "processLine", line);
		}
		assertEquals(Arrays.asList("# gateway", "192.168.1.2\thub", "127.0.0.1\tlocalhost\thub"),
				new ArrayList<Object>((Collection<?>) Program.call(processor, "getResult")));
	}

	@Test
	public void powerUpTurnsThePowerLedGreen() throws Exception {
		// The component.name filter picks the inputs-outputs power handler among the PowerHandler
		// services.
		final Object handler = Program.context().getService(Program.context().getAllServiceReferences(
				"com.hg.osgi.fwk.services.power.PowerHandler",
				"(component.name=com.hg.osgi.fwk.services.inputsoutputs.impl.InputsOutputsPowerHandlerImpl)")[0]);
		Program.call(handler, "onPowerUp");
		final Object led = Program.call(Program.service("com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager"),
				"getLedByFunction", constant("com.hg.osgi.fwk.services.inputsoutputs.LedFunction", "POWER"));
		assertEquals("GREEN", String.valueOf(Program.call(led, "getColor")));
		assertEquals("ON", String.valueOf(Program.call(led, "getState")));
	}

	@Test
	public void remoteAccessStartsInactiveAndAnActiveConfigurationNeedsALongerPassword() throws Exception {
		final Object service = Program.service("com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationService");
		final Object configuration = Program.call(service, "readRemoteAccessConfiguration");
		assertFalse((Boolean) Program.call(configuration, "isActive"));
		assertEquals("https://", Program.call(configuration, "getPublicProtocol"));
		// the defaults were stored under the platform configurable on the first read
		assertNotNull(Program.call(Program.service("com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationDAO"),
				"getRemoteAccessConfiguration"));
		Program.call(configuration, "setActive", true);
		Program.call(configuration, "setPassword", "12345");
		try {
			Program.call(service, "updateRemoteAccessConfiguration", configuration);
			fail("a password of 5 characters is refused");
		} catch (InvocationTargetException e) {
			// The cause carries an exception code, read by name and compared as text.
			assertEquals("VALIDATION_ERROR", String.valueOf(Program.call(e.getCause(), "getExceptionCode")));
		}
	}

	@Test
	public void stoppingTheTunnelWithNoDaemonRunningKillsLeftoversWithoutError() throws Exception {
		// runs "killall ngrok" through the process monitor; a failure to run it gives KILL_ALL_ERROR
		Program.call(Program.service("com.hg.osgi.fwk.services.remoteaccess.TunnelDaemonManager"), "stopTunnel");
	}

	@Test
	public void anActivatedRemoteAccessRunsTheTunnelDaemonOnItsWrittenFileUntilDeactivated() throws Exception {
		final String cookie = Program.login();
		// Framework properties give the tunnel configuration path and the WAN status file path.
		final String config = Program.context().getProperty("remoteaccess.tunnel.config");
		final File wan = new File(Program.context().getProperty("remoteaccess.wanstatus.file"));
		wan.getParentFile().mkdirs();
		// the file the tunnel's poller reads every 20 s: "1" when the WAN is reachable
		Files.write(wan.toPath(), "1".getBytes(StandardCharsets.UTF_8));
		// The old configuration is deleted so that any content found later must have been written
		// by this activation.
		new File(config).delete();
		try {
			// Program.http returns the response status as its first element.
			assertEquals(204, Program.http("PUT", "/v1/remoteaccess",
					"{\"login\":\"remote\",\"password\":\"secret1\",\"active\":true}", cookie)[0]);
			assertTrue(new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8)
					.contains("auth: \"remote:secret1\""));
			assertTrue("the tunnel daemon runs", daemonRuns(config, true));
			// the poller lights the WAN led green (there are no led files here, so the led write that
			// comes before the WAN_UP event fails, and no event comes)
			final Object led = Program.call(Program.service("com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager"),
					"getLedByFunction", constant("com.hg.osgi.fwk.services.inputsoutputs.LedFunction", "WAN"));
			// Up to 400 polls 100 ms apart, about 40 s, which covers more than one 20 s poll of
			// the WAN file.
			for (int i = 0; i < 400 && !"GREEN ON".equals(Program.call(led, "getColor") + " " + Program.call(led, "getState")); i++) {
				Thread.sleep(100);
			}
			assertEquals("GREEN ON", Program.call(led, "getColor") + " " + Program.call(led, "getState"));
		} finally {
			// Deactivation runs in finally so no daemon outlives the test, even when an assertion
			// above fails.
			assertEquals(204, Program.http("PUT", "/v1/remoteaccess",
					"{\"login\":\"remote\",\"password\":\"secret1\",\"active\":false}", cookie)[0]);
		}
		assertFalse("no daemon is left", daemonRuns(config, false));
	}

	/** Whether the tunnel daemon runs on the file, once it is as expected (waits up to 10 s). */
	private static boolean daemonRuns(final String config, final boolean expected) throws Exception {
		// runs starts opposite to expected, so pgrep runs at least once. The loop stops at the
		// expected state or after 100 tries, about 10 s, and returns the last state seen.
		boolean runs = !expected;
		for (int i = 0; i < 100 && runs != expected; i++) {
			// pgrep -f matches against the full command line and exits with 0 when a process
			// matches.
			runs = new ProcessBuilder("pgrep", "-f", "ngrok start -config " + config + " -all").start().waitFor() == 0;
			if (runs != expected) {
				Thread.sleep(100);
			}
		}
		return runs;
	}

	@Test
	public void dateTimeConfigurationIsStoredAndReadBack() throws Exception {
		final Object dao = Program.service("com.hg.osgi.fwk.services.datetime.configuration.DateTimeConfigurationDAO");
		final Object configuration = Program.call(dao, "getSystemConfiguration");
		Program.call(configuration, "setUserNtpServer", "ntp.test");
		Program.call(configuration, "setTimeZoneId", "Europe/Berlin");
		// The configuration is stored and then read back through a fresh getSystemConfiguration
		// call.
		Program.call(dao, "updateConfiguration", configuration);
		final Object read = Program.call(dao, "getSystemConfiguration");
		assertEquals("ntp.test", Program.call(read, "getUserNtpServer"));
		assertEquals("Europe/Berlin", Program.call(read, "getTimeZoneId"));
	}

	@Test
	public void openingAnotherInstallationWipesTheTopology() throws Exception {
		final Object locations = Program.service("com.hg.osgi.fwk.services.topology.LocationsService");
		final Object location = Program.type("com.hg.osgi.fwk.services.topology.Location")
				.getConstructor(String.class, String.class, Long.class).newInstance("Cellar", "", 1L);
		Program.call(locations, "addLocation", location);
		assertTrue(names(locations).contains("Cellar"));
		// EventAdmin.sendEvent delivers synchronously, so the check right after already sees the
		// wiped topology.
		Program.call(Program.service("org.osgi.service.event.EventAdmin"), "sendEvent",
				event((String) constant("com.hg.osgi.fwk.utils.events.InstallationSwitcherEvents", "TOPIC_BEFORE_OPENING")));
		assertFalse(names(locations).contains("Cellar"));
	}

	/**
	 * java.util.List is written out because List is not imported in this file.
	 */
	private static java.util.List<Object> names(final Object locations) throws Exception {
		final java.util.List<Object> names = new java.util.ArrayList<Object>();
		for (Object location : (java.util.List<?>) Program.call(locations, "getLocations")) {
			names.add(Program.call(location, "getName"));
		}
		return names;
	}

	@Test
	public void aStartingBundleGivesItsPermissionFileToThePolicyAdminSkippingAnUnknownRole() throws Exception {
		// A symbolic name made unique with nanoTime in base 36 keeps reruns from clashing with a
		// bundle left from an earlier run.
		final String name = "perm-" + Long.toString(System.nanoTime(), 36);
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		// PermissionInfos-Path names the JSON entry, inside this jar, that is handed to the policy
		// admin.
		manifest.getMainAttributes().putValue("PermissionInfos-Path", "perms.json");
		final ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
			out.putNextEntry(new ZipEntry("perms.json"));
			// One permission is named after the bundle, and one role mapping names a role that
			// does not exist. The function must still be created from the file despite that role.
			out.write(("{\"permissions\":[{\"accessDecision\":true,\"action\":\"get\",\"description\":\"\",\"name\":\"" + name
					+ "\",\"policies\":[\"java.util.PropertyPermission\"],\"scope\":\"user.dir\"}],"
					+ "\"permissionsperrole\":[{\"role\":\"no-such-role\",\"permissions\":[\"" + name + "\"]}]}")
							.getBytes(StandardCharsets.UTF_8));
		}
		final Bundle bundle = Program.context().installBundle(name, new ByteArrayInputStream(jar.toByteArray()));
		try {
			bundle.start();
			final Object function = Program.call(Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin"),
					"getFunction", name, "perms");
			assertNotNull(function);
		} finally {
			// The bundle is uninstalled even when the assertion fails, so it does not stay in the
			// framework.
			bundle.uninstall();
		}
	}

	@Test
	public void updateAndReportEventsAreForwardedUnderTheirRestTopics() throws Exception {
		// Each pair holds a source topic and the REST topic it must be forwarded under, the REST
		// topics read from constants.
		final String[][] topics = {
				{ "com/welvera/services/update/UpdateEvent/AVAILABLE", (String) constant(
						"com.hg.osgi.fwk.update.rest.core.events.EventDispatcherConstants", "REST_TOPIC_UPDATE_AVAILABLE") },
				{ "com/hg/osgi/fwk/services/reportgenerator/event/progress", (String) constant(
						"com.hg.osgi.fwk.rest.reportmanager.services.events.EventDispatcherConstants", "EVENT_PROGRESS") } };
		for (String[] topic : topics) {
			final BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(10);
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("event.topics", topic[1]);
			final ServiceRegistration<?> registration = Program.context().registerService(
					"org.osgi.service.event.EventHandler", Program.implement("org.osgi.service.event.EventHandler",
							(proxy, m, args) -> {
								if (m.getName().equals("handleEvent")) {
									received.add(args[0]);
								}
								return m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : null;
							}),
					props);
			try {
				// postEvent delivers asynchronously, so the forwarded event is awaited for up to
				// 10 s.
				Program.call(Program.service("org.osgi.service.event.EventAdmin"), "postEvent", event(topic[0]));
				final Object forwarded = received.poll(10, TimeUnit.SECONDS);
				assertNotNull(topic[0], forwarded);
				assertEquals(topic[1], Program.call(forwarded, "getTopic"));
			} finally {
				registration.unregister();
			}
		}
	}

}
