/*
 * Runs against the program as it starts with its ZigBee bundles and a separate coordinator
 * process. Class setup starts that process, waits for its first line of output, then for the
 * metadata service and the zigbee command group; teardown destroys the process. Tests drive the
 * console through awaitOutput, fetch services by interface name, and build proxies of the ZigBee
 * interfaces with Program.implement. The waiting helpers poll every 100 ms up to 300 times, about
 * 30 s, because the services and the coordinator come up in the background.
 */
package com.zalnoren.mbs.impl.services.zigbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * ZigBee as the start brings it up: the ZCL metadata provider (446) serving the program's own
 * metadata (zcl-metadata/, named by conf/cm), the ZigBee console commands (443) answered from it,
 * the HA items provider (444), the HDM adapter (445) configured from conf/cm, and the TI coordinator
 * driver (262) on the stand-in coordinator of conf/cm, a device of which joins; the driver refuses a
 * connection configuration whose port does not open.
 */
public class ZigBeeTest {

	/**
	 * Shared between setup and teardown so the process started before the tests is destroyed after
	 * them.
	 */
	private static Process coordinator;

	/**
	 * Starts the stand-in coordinator (stubs/bin/zigbee-coordinator) before the program, as the README
	 * says, then waits for the metadata service and the zigbee command group that the start brings up.
	 */
	@BeforeClass
	public static void awaitMetadata() throws Exception {
		// The process gets the device path /tmp/ttyZB0; errors are merged into standard output so
		// the single read below sees either stream.
		coordinator = new ProcessBuilder("python3", "stubs/bin/zigbee-coordinator", "/tmp/ttyZB0").redirectErrorStream(true).start();
		// readLine blocks until the process prints its first line or its output ends.
		new BufferedReader(new InputStreamReader(coordinator.getInputStream())).readLine();
		assertNotNull("metadata service", await("com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService"));
		// Both the command service and a group named zigbee must appear before any test runs.
		assertTrue(await("com.zalnoren.util.pcommands.PluggableCommands") != null && waitCommands());
	}

	@AfterClass
	public static void stopCoordinator() {
		coordinator.destroy();
	}

	@Test
	public void metadataProviderServesTheParsedDescriptions() throws Exception {
		final Object md = Program.service("com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService");
		// The second argument matches the -r revision used by the console tests below.
		final Object cluster = Program.call(md, "getGeneralClusterDescription", 6, 0);
		assertEquals("On/Off", Program.call(cluster, "getName"));
		final Object server = Program.call(cluster, "getServerSectionDescription");
		// Command 1 received by the On/Off server must be named On.
		assertEquals("On", Program.call(Program.call(server, "getReceivedCommandDescription", 1), "getName"));
		assertEquals("Home Automation", Program.call(Program.call(md, "getProfileDescription", 0x0104), "getName"));
		// A cluster id the metadata lacks gives null rather than an exception.
		assertNull(Program.call(md, "getGeneralClusterDescription", 0x0301, 0));
	}

	@Test
	public void metadataCommandLooksUpClustersAndAttributes() throws Exception {
		// The first argument repeats the command so a failure shows its output.
		assertTrue(Program.command("zigbee.md -c 6 -r 0"), Program.command("zigbee.md -c 6 -r 0").contains("On/Off"));
		assertTrue(Program.command("zigbee.md -c 6 -r 0 -sa 0").contains("OnOff"));
		assertTrue(Program.command("zigbee.md -p 0x0104").contains("Home Automation"));
		// a cluster the metadata does not hold, and two options that exclude each other
		assertTrue(Program.command("zigbee.md -c 0x0301 -r 0").contains("No meta data found for the specified cluster."));
		// -p and -mc exclude each other, and the command says so.
		assertTrue(Program.command("zigbee.md -c 6 -p 0x0104 -mc 5").contains("Only one of the options -p and -mc is allowed!"));
	}

	@Test
	public void metadataCommandWithoutRevisionTakesTheLowest() throws Exception {
		final String out = Program.command("zigbee.md -c 6");
		assertTrue(out, out.contains("On/Off"));
		// Revision 7 is not held; the call without -r above still answers, so it is not asking for
		// a fixed high revision.
		assertTrue(Program.command("zigbee.md -c 6 -r 7").contains("No meta data found for the specified cluster."));
	}

	/** The command's output once it contains the text (or the last output after 30 s). */
	private static String awaitOutput(final String command, final String text) throws Exception {
		String out = "";
		// After 300 polls the last output is returned even without the text, so the caller's
		// assertion can show it.
		for (int i = 0; i < 300 && !out.contains(text); i++, Thread.sleep(100)) {
			out = Program.command(command);
		}
		return out;
	}

	@Test
	public void configuredCoordinatorIsListedAndALightJoinsWhenJoiningIsPermitted() throws Exception {
		// Waits until the configured coordinator on /tmp/ttyZB0 is listed.
		String out = awaitOutput("zigbee.lc", "/tmp/ttyZB0");
		assertTrue(out, out.contains("ZigBee TI coordinator") && out.contains("/tmp/ttyZB0"));
		// the network scan finds the coordinator's own network on the first channel of its list
		assertTrue(Program.command("zigbee.ic 1").contains("currentChannel = 11"));
		out = awaitOutput("zigbee.ls", "0x0000");
		// The coordinator's own address is listed while the light's network address 0x4A21 is not,
		// since joining is not yet permitted.
		assertTrue(out, out.contains("0x00124B00C0FFEE01") && !out.contains("0x4A21"));
		assertTrue(Program.command("zigbee.pj -b 60").contains("Permit join duration set successfully."));
		out = awaitOutput("zigbee.ls", "0x4A21");
		// The line holding 0x4A21 starts after the newline before it; when it is the first line
		// lastIndexOf gives -1 and the substring starts at 0.
		final String line = out.substring(out.lastIndexOf('\n', out.indexOf("0x4A21")) + 1);
		assertTrue(out, line.contains("0x00124B00C0FFEE02"));
		// The first whitespace-separated field of that line is passed to zigbee.ep -d.
		out = Program.command("zigbee.ep -d " + line.split("\\s+")[0]);
		assertTrue(out, out.contains("Endpoint: 1") && out.contains("0x0006 (On/Off)"));
		// An argument to a command that takes none is refused.
		assertTrue(Program.command("zigbee.tm extra").contains("No parameters are expected"));
	}

	/**
	 * The joined light becomes a device of the program with a Switch item (its Basic attributes read,
	 * its On/Off cluster bound and its reporting configured); the light is off, and the item switches it on.
	 */
	@Test
	public void joinedLightBecomesASwitchItemThatSwitchesOn() throws Exception {
		// Joining is permitted here as well, so the light can join even when this test runs alone.
		awaitOutput("zigbee.pj -b 60", "Permit join duration set successfully.");
		final String uid = "da:item:ZigBee:00124b00c0ffee02#1:Switch";
		// The filter selects items whose uid contains the light's address in lower case.
		final String out = awaitOutput("fim.ls -f (uid=*00124b00c0ffee02*)", uid);
		assertTrue(out, out.contains("da:device:ZigBee:00124b00c0ffee02") && out.contains(uid));
		final Object light = Program.service("com.zalnoren.mbs.services.da.items.Switch", "(uid=" + uid + ")");
		// The light starts off; after the on operation the same service must report it on.
		assertEquals(Boolean.FALSE, Program.call(light, "isOn"));
		assertTrue(Program.command("fim.exec " + uid + " on").contains("Operation executed successfully"));
		assertEquals(Boolean.TRUE, Program.call(light, "isOn"));
	}

	@Test
	public void hdmAdapterComesUpFromItsConfiguration() throws Exception {
		// Only presence is checked, within the 30 s await allows.
		assertNotNull(await("com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter"));
	}

	/** The ZigBee adapter's info gives meta data for each default home device property it lists. */
	@Test
	public void hdmAdapterInfoDescribesEachDefaultProperty() throws Exception {
		Object info = null;
		// Every pass scans all protocol adapters and stops at the first whose info is named
		// ZigBee.
		for (int i = 0; i < 300 && info == null; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context()
					.getAllServiceReferences("com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter", null);
			for (int j = 0; refs != null && j < refs.length && info == null; j++) {
				final Object candidate = Program.call(Program.context().getService(refs[j]), "getInfo");
				info = "ZigBee".equals(Program.call(candidate, "getName")) ? candidate : null;
			}
		}
		assertNotNull("ZigBee protocol adapter", info);
		// The cast makes null one argument of the call rather than its whole argument array.
		for (final Object name : ((Map<?, ?>) Program.call(info, "getProperties", (Object) null)).keySet()) {
			final Map<?, ?> meta = (Map<?, ?>) Program.call(info, "getPropertyMetaData", name);
			// Each listed property must carry both a description and an access entry in its
			// metadata.
			assertTrue(name + ": " + meta, meta != null && meta.get("description") != null && meta.get("access") != null);
		}
		// primary.power.source is read-only: its access is R.
		assertEquals("R", ((Map<?, ?>) Program.call(info, "getPropertyMetaData", "primary.power.source")).get("access"));
	}

	@Test
	public void itemsProviderMatchesClustersOfPublicProfilesOnly() throws Exception {
		final Object provider = Program.service("com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassProvider");
		final Object device = Program.implement("com.zalnoren.mbs.services.zigbee.ZigBeeDevice",
				(proxy, m, args) -> "getNetworkAddress".equals(m.getName()) ? new byte[] { 0x12, 0x34 } : null);
		// The dictionary describes one server cluster on endpoint 1 of the profile 0x0104.
		final Hashtable<String, Object> cluster = new Hashtable<String, Object>();
		cluster.put("profileId", 0x0104);
		cluster.put("clusterId", 514);
		cluster.put("clusterType", "server");
		cluster.put("endpointNumber", 1);
		Object[] matches = (Object[]) Program.call(provider, "getDeviceClassMatch", cluster, device);
		// Cluster 514 in that profile matches the FanControl device class.
		assertEquals("com.zalnoren.mbs.services.zigbee.da.items.FanControl", Program.call(matches[0], "getDeviceClassName"));
		// a profile the metadata does not hold gets no device class
		cluster.put("profileId", 0x0109);
		matches = (Object[]) Program.call(provider, "getDeviceClassMatch", cluster, device);
		// An unknown profile still yields one match, whose class name is null, rather than an
		// empty array.
		assertEquals(1, matches.length);
		assertNull(Program.call(matches[0], "getDeviceClassName"));
	}

	@Test
	public void tiDriverRefusesAPortThatDoesNotOpen() throws Exception {
		// add throws once all ten slots are full.
		final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if ("handleEvent".equals(m.getName())) {
				events.add(args[0]);
			}
			return null;
		});
		final Hashtable<String, Object> hp = new Hashtable<String, Object>();
		// Only DISCONNECTED events of the driver reach the handler.
		hp.put("event.topics", "com/zalnoren/util/driver/EventConstants/DISCONNECTED");
		// The handler is registered through the context of Program.bundle() rather than
		// Program.context().
		final ServiceRegistration<?> reg = Program.bundle().getBundleContext()
				.registerService("org.osgi.service.event.EventHandler", handler, hp);
		try {
			// Waits up to 30 s for the TI connection factory.
			final Object factory = factory("mbs.zb.ti.comm.fpid");
			final Dictionary<String, Object> comm = new Hashtable<String, Object>();
			comm.put("service.factoryPid", "mbs.zb.ti.comm.fpid");
			comm.put("service.pid", "mbs.zb.ti.comm.fpid.test");
			comm.put("configurationId", "zbtest");
			// The connection configuration names a port that does not exist, under the id zbtest.
			comm.put("commPort", "/dev/ttyZigBeeNone");
			Program.call(factory, "updated", "mbs.zb.ti.comm.fpid.test", comm);
			final Dictionary<String, Object> pan = new Hashtable<String, Object>();
			pan.put("service.factoryPid", "mbs.zb.ti.pan.fpid");
			pan.put("service.pid", "mbs.zb.ti.pan.fpid.test");
			// The network configuration points at the connection configuration through
			// configurationRef zbtest and is fed to the same factory.
			pan.put("configurationRef", "zbtest");
			Program.call(factory, "updated", "mbs.zb.ti.pan.fpid.test", pan);
			// The driver has up to 30 s to report the failed port.
			final Object event = events.poll(30, TimeUnit.SECONDS);
			assertNotNull("disconnected event", event);
			assertEquals(Integer.valueOf(1), Program.call(event, "getProperty", "disconnected.code"));
			// No connection may be registered for the port that did not open.
			assertNull(Program.context().getAllServiceReferences("com.zalnoren.mbs.services.zigbee.CoordinatorConnection", "(commPort=/dev/ttyZigBeeNone)"));
		} finally {
			reg.unregister();
		}
	}

	/** A profile handler whose profileId changed gets no more messages of its first profile once it is unregistered. */
	@Test
	public void aGoneProfileHandlerGetsNoMessages() throws Exception {
		final org.osgi.framework.BundleContext bc = Program.bundle().getBundleContext();
		final Class<?> log = Program.type("com.zalnoren.util.ref.Log");
		// The manager is built with no coordinator connection, the test bundle's context and a Log
		// made from it.
		final Object manager = Program.type("com.zalnoren.mbs.services.zigbee.driver.ProfileHandlersManager")
				.getConstructor(Program.type("com.zalnoren.mbs.services.zigbee.CoordinatorConnection"), org.osgi.framework.BundleContext.class, log)
				.newInstance(null, bc, log.getConstructor(org.osgi.framework.BundleContext.class).newInstance(bc));
		final List<Object> received = new ArrayList<Object>();
		// The handler records the second argument of every processRequestData call it gets.
		final Object handler = Program.implement("com.zalnoren.mbs.services.zigbee.ConnectedProfileHandler", (proxy, m, args) -> {
			if ("processRequestData".equals(m.getName())) {
				received.add(args[1]);
			}
			return "equals".equals(m.getName()) ? (Object) (proxy == args[0]) : "hashCode".equals(m.getName()) ? (Object) System.identityHashCode(proxy) : null;
		});
		final Object message = Program.implement("com.zalnoren.mbs.services.zigbee.ZigBeeMessage",
				(proxy, m, args) -> "getProfileId".equals(m.getName()) ? (Object) 0x7F01 : null);
		// The manager is opened before the handler registers so that it sees the registration.
		Program.call(manager, "open");
		try {
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("profileId", 0x7F01);
			final ServiceRegistration<?> reg = bc.registerService("com.zalnoren.mbs.services.zigbee.ConnectedProfileHandler", handler, props);
			// The profileId changes to 0x7F02 before unregistering, so the manager must drop the
			// handler from 0x7F01 although its current properties no longer name that profile.
			props.put("profileId", 0x7F02);
			reg.setProperties(props);
			reg.unregister();
			Program.call(manager, "processRequestData", message);
			// No delivery: the unregistered handler got nothing.
			assertEquals(0, received.size());
		} finally {
			// close runs even when the assertion fails.
			Program.call(manager, "close");
		}
	}

	/**
	 * The TI driver's backup provider stops the driver for a restore; a backup that cannot be read
	 * leaves it running again: its configuration factory is back and it lists its coordinator.
	 */
	@Test
	public void tiDriverRunsAgainAfterARestoreThatFails() throws Exception {
		// The coordinator must be listed before the restore stops the driver.
		awaitOutput("zigbee.lc", "/tmp/ttyZB0");
		final Object backup = Program.service("com.zalnoren.mbs.services.backup.BackupProvider",
				"(mbs.backupadmin.provider.aliases=com.zalnoren.mbs.zigbee.ti)");
		// The stream fails on its first read, so the backup cannot be read at all.
		Program.call(backup, "restore", new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("the backup medium cannot be read");
			}
		}, "1");
		// The configuration factory must be registered again after the failed restore.
		assertNotNull(factory("mbs.zb.ti.comm.fpid"));
		final String out = awaitOutput("zigbee.lc", "/tmp/ttyZB0");
		assertTrue(out, out.contains("/tmp/ttyZB0"));
	}

	/**
	 * A device whose node descriptor is not yet known and that does not answer a read of an attribute
	 * is taken as not supporting it, as any other device that does not answer.
	 */
	@Test
	public void anUnansweredAttributeReadOfADeviceWithNoNodeDescriptorYetGivesUnsupported() throws Exception {
		final Object md = await("com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService");
		// the coordinator gets no answer to the read
		final Object transmit = Program.implement("com.zalnoren.mbs.services.zigbee.TransmitService", (proxy, m, args) -> null);
		final Object connection = Program.implement("com.zalnoren.mbs.services.zigbee.CoordinatorConnection",
				(proxy, m, args) -> "getTransmitService".equals(m.getName()) ? transmit : null);
		final Object device = Program.implement("com.zalnoren.mbs.services.zigbee.ZigBeeDevice", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getCoordinatorConnection": return connection;
				case "getIEEEAddress": return new byte[] { 0x00, 0x12, 0x4B, 0x00, (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0x09 };
				case "getNetworkAddress": return new byte[] { 0x12, 0x34 };
				// getNodeDescriptor falls to the default and returns null.
				default: return null; // no node descriptor yet
			}
		});
		final Object simple = Program.implement("com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor",
				(proxy, m, args) -> "getApplicationProfileId".equals(m.getName()) ? (Object) 0x0104 : m.getReturnType() == int.class ? (Object) 1 : null);
		final Object access = Program.implement("com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess",
				(proxy, m, args) -> "getZigBeeDevice".equals(m.getName()) ? device : "getSimpleDescriptor".equals(m.getName()) ? simple : null);
		final Object supported = Program.type("com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils")
				.getMethod("isAttributeSupported", Program.type("com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService"),
						Program.type("com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess"), int.class, int.class)
				.invoke(null, md, access, 6, 0);
		// No answer must give FALSE rather than an exception.
		assertEquals(Boolean.FALSE, supported);
	}

	private static Object factory(final String pid) throws Exception {
		// Waits for a configuration factory registered under the given service.pid.
		return registered("org.osgi.service.cm.ManagedServiceFactory", pid);
	}

	private static Object registered(final String iface, final String pid) throws Exception {
		// Up to 300 tries 100 ms apart; the first matching reference's service is returned.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(iface, "(service.pid=" + pid + ")");
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		// After about 30 s without a match the test fails here.
		throw new AssertionError("no " + iface + " " + pid);
	}

	/**
	 * Returns null rather than failing after 30 s, so the caller's assertion reports the missing
	 * service.
	 */
	private static Object await(final String iface) throws Exception {
		Object s = null;
		for (int i = 0; i < 300 && s == null; i++, Thread.sleep(100)) {
			s = Program.service(iface);
		}
		return s;
	}

	/**
	 * Each pass collects the group names of all registered command services and succeeds once
	 * zigbee is among them; false after about 30 s.
	 */
	private static boolean waitCommands() throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("com.zalnoren.util.pcommands.PluggableCommands", null);
			final List<Object> names = new ArrayList<Object>();
			for (int j = 0; refs != null && j < refs.length; j++) {
				names.add(Program.call(Program.context().getService(refs[j]), "getGroupName"));
			}
			if (names.contains("zigbee")) {
				return true;
			}
		}
		return false;
	}
}
