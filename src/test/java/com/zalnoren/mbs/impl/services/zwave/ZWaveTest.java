package com.zalnoren.mbs.impl.services.zwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The Z-Wave parts as the start joins them, without a Z-Wave stick: the protocol adapter (260) lists the
 * device classes of the default (252), custom (251) and system (259) device class providers, and the
 * configuration provider (255) gives a node its default association and wake-up configuration, the
 * wake-up interval coming from the configuration admin; the Z-Wave managed log (250) turns a class's debug
 * entries on as its configuration says; the Z-Wave driver (257) backs its database up and restores it; with
 * the stand-in controller on the port that conf/cm names, the driver opens it and lists its nodes.
 */
public class ZWaveTest {

	private static Process controller;

	/** The stand-in controller (stubs/bin/zwave-controller) runs before the program starts, as the README says. */
	@BeforeClass
	public static void startController() throws Exception {
		controller = new ProcessBuilder("python3", "stubs/bin/zwave-controller", "/tmp/ttyZW0").redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(controller.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopController() {
		controller.destroy();
	}

	@Test
	public void theConfiguredControllerListsItsNodes() throws Exception {
		String nodes = "";
		for (int i = 0; i < 300 && !nodes.contains("2. "); i++, Thread.sleep(100)) {
			nodes = Program.command("zw.ls");
		}
		assertTrue(nodes, nodes.contains("1. ") && nodes.contains("2. ") && nodes.contains("Binary Switch"));
		assertTrue(Program.command("help zw").contains("List available ZWave devices."));
	}

	/** The Z-Wave home protocol adapter's info, once the adapter is registered. */
	private static Object adapterInfo() throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context()
					.getAllServiceReferences("com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter", null);
			for (int j = 0; refs != null && j < refs.length; j++) {
				final Object adapter = Program.context().getService(refs[j]);
				if (adapter.getClass().getName().startsWith("com.zalnoren.mbs.impl.services.zwave.")) {
					return Program.call(adapter, "getInfo");
				}
			}
		}
		throw new AssertionError("no Z-Wave protocol adapter");
	}

	/** A node supporting the given command classes, without manufacturer information. */
	private static Object node(final boolean plus, final Integer... classes) throws Exception {
		final List<Integer> supported = Arrays.asList(classes);
		return Program.implement("com.zalnoren.mbs.services.zwave.ZWaveDevice", (proxy, m, args) -> {
			switch (m.getName()) {
			case "supportsCommandClass":
				return supported.contains(args[0]);
			case "isPlus":
				return plus;
			case "getNodeID":
				return 7;
			default:
				return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	private static Object[] configFor(final Object node) throws Exception {
		return (Object[]) Program.call(Program.service("com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider"),
				"getConfigForDevice", node);
	}

	private static Object field(final Object target, final String name) throws Exception {
		return target.getClass().getField(name).get(target);
	}

	@Test
	public void adapterListsTheDeviceClassesOfAllProviders() throws Exception {
		final Object info = adapterInfo();
		final List<String> classes = Arrays.asList((String[]) Program.call(info, "getDeviceClasses"));
		assertTrue(classes.toString(), classes.contains("com.zalnoren.mbs.services.zwave.da.items.DoorLock"));
		assertTrue(classes.toString(), classes.contains("com.zalnoren.mbs.services.da.items.KeyInput"));
		assertTrue(classes.toString(), classes.contains("com.zalnoren.mbs.services.da.items.maintenance.Discovery"));
		// a device class no provider offers has no types
		assertNull(Program.call(info, "getDeviceClassTypes", "com.zalnoren.mbs.services.da.items.NoSuchItem"));
	}

	@Test
	public void configProviderGivesTheDefaultWakeUpIntervalAndLifeLine() throws Exception {
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
				"com.zalnoren.mbs.services.zwave.config.provider.defaults", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("wakeUpInterval", 4200);
		Program.call(config, "update", props);
		final Object node = node(true, 132, 133);
		Object[] cfgs = configFor(node);
		for (int i = 0; i < 100 && (int) field(field(cfgs[1], "config"), "interval") != 4200; i++, Thread.sleep(50)) {
			cfgs = configFor(node);
		}
		assertEquals(2, cfgs.length);
		assertEquals(133, field(cfgs[0], "targetClassId"));
		assertArrayEquals(new int[] { 1 }, (int[]) field(cfgs[0], "groups"));
		assertEquals(132, field(cfgs[1], "targetClassId"));
		assertEquals(4200, field(field(cfgs[1], "config"), "interval"));
	}

	@Test
	public void debugLogOfAClassIsSwitchedOnThroughTheConfigurationAdmin() throws Exception {
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
				"gateway.managedLog.perClass", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("gateway.enable", true);
		props.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProvider", true);
		Program.call(config, "update", props);
		final Object reader = Program.service("org.osgi.service.log.LogReaderService");
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			configFor(node(true, 133));
			for (final Enumeration<?> e = (Enumeration<?>) Program.call(reader, "getLog"); e.hasMoreElements();) {
				final String message = (String) Program.call(e.nextElement(), "getMessage");
				if (message.contains("ZWCfgProvider") && message.contains("hasGroups: true")) {
					return;
				}
			}
		}
		throw new AssertionError("no debug entry of the configuration provider");
	}

	/** The backup provider of the Z-Wave driver (257), once it has its database. */
	private static Object backupProvider() throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
					"com.zalnoren.mbs.services.backup.BackupProvider",
					"(mbs.backupadmin.provider.aliases=*com.zalnoren.mbs.services.zwave.driver*)");
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no Z-Wave backup provider");
	}

	@Test
	public void driverDatabaseIsBackedUpAndRestored() throws Exception {
		final Object provider = backupProvider();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		Program.call(provider, "backup", out);
		assertTrue(out.size() > 0);
		assertEquals(true, Program.call(provider, "restore", new ByteArrayInputStream(out.toByteArray()),
				Program.call(provider, "getDataVersion")));
	}

	@Test
	public void driverRefusesABackupOfANewerDataVersion() throws Exception {
		try {
			Program.call(backupProvider(), "restore", new ByteArrayInputStream(new byte[0]), "3");
			throw new AssertionError("restored");
		} catch (final InvocationTargetException e) {
			assertEquals("Incompatible ZWave DB version.", e.getCause().getMessage());
		}
	}

	/** A restore that fails after the controllers were stopped still starts them again. */
	@Test
	public void controllerComesBackAfterAFailedRestore() throws Exception {
		final Object provider = backupProvider();
		try {
			Program.call(provider, "restore", new ByteArrayInputStream(new byte[4]), Program.call(provider, "getDataVersion"));
			throw new AssertionError("restored");
		} catch (final InvocationTargetException e) {
			assertEquals("Not a database", e.getCause().getMessage());
		}
		String nodes = "";
		for (int i = 0; i < 600 && !nodes.contains("2. "); i++, Thread.sleep(100)) {
			nodes = Program.command("zw.ls");
		}
		assertTrue(nodes, nodes.contains("1. ") && nodes.contains("2. "));
	}

	@Test
	public void configProviderAssociatesAllGroupsOfAnOlderNode() throws Exception {
		final Object[] cfgs = configFor(node(false, 133));
		assertEquals(1, cfgs.length);
		assertEquals(true, field(cfgs[0], "allGroups"));
	}

	@Test
	public void configProviderHasNothingForANodeWithoutGroupsOrWakeUp() throws Exception {
		assertNull(configFor(node(true, 37)));
	}

	@Test
	public void heatingAndCoolingMetersGetTheirKilowattHourScale() throws Exception {
		final Class<?> report = Program.type("com.zalnoren.mbs.services.zwave.commandclasses.CCMeter$MeterSupportedReport");
		final Class<?> util = Program.type("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveMeterTypeUtil");
		final String[] kinds = { "heating", "cooling" };
		// the meter supported report of a heating (type 4) and of a cooling (type 5) meter, scale 0 (kWh)
		for (int type = 4; type <= 5; type++) {
			final Object supported = report.getConstructor(int.class, boolean.class, byte.class, int.class, BitSet.class)
					.newInstance(type, false, (byte) 0x01, 0, null);
			final Map<?, ?> groups = (Map<?, ?>) util.getMethod("getQuantityToScaleInfosMap", report).invoke(null, supported);
			assertEquals(1, groups.size());
			final Object scale = ((TreeMap<?, ?>) groups.values().iterator().next()).firstEntry().getValue();
			assertEquals(kinds[type - 4], scale.getClass().getField("daSensorType").get(scale));
		}
	}

	/** The managed log's privileged utility (250) registers the given service object under its class, with the given properties. */
	@Test
	public void privilegedUtilRegistersTheServiceWithItsProperties() throws Exception {
		final Constructor<?> make = Program.type("com.zalnoren.mbs.impl.services.zwave.util.loggerv2.PrivilegedUtil").getConstructor(boolean.class);
		make.setAccessible(true);
		final Runnable service = () -> { };
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("zwave.test", "privileged");
		final ServiceRegistration<?> registration = (ServiceRegistration<?>) Program.call(make.newInstance(false), "getConfiguration",
				Program.context(), Runnable.class, service, props);
		try {
			assertEquals("privileged", registration.getReference().getProperty("zwave.test"));
			assertSame(service, Program.context().getService(registration.getReference()));
		} finally {
			registration.unregister();
		}
	}

	/** Two provisioning entries (254) read apart from the same DSK, with the same (no) information types, are equal and hash alike. */
	@Test
	public void provisioningEntriesOfTheSameDskAreEqual() throws Exception {
		final Method parse = Program.type("com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry")
				.getMethod("parseProvisioningEntry", byte[].class, int.class, int.class);
		final byte[] dsk = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		final Object one = parse.invoke(null, dsk.clone(), 0, 16);
		final Object other = parse.invoke(null, dsk.clone(), 0, 16);
		assertEquals(one, other);
		assertEquals(one.hashCode(), other.hashCode());
	}

	/** The link quality (257) of a node with posted messages only is no loss, of one with failures only all lost. */
	@Test
	public void linkQualityOfANodeWithOnlySuccessesOrOnlyFailures() throws Exception {
		String nodes = "";
		for (int i = 0; i < 600 && !nodes.contains("2. "); i++, Thread.sleep(100)) {
			nodes = Program.command("zw.ls");
		}
		final Object commands = Program.service("com.zalnoren.util.pcommands.PluggableCommands", "(group=zw)");
		final Class<?> dev = Program.type("com.zalnoren.mbs.impl.services.zwave.ZWaveDev");
		final Constructor<?> make = dev.getConstructor(Program.type("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl"),
				Program.type("com.zalnoren.mbs.impl.services.zwave.EventsSender"), int.class);
		// nodes that the stand-in network does not have, so that no traffic of the driver counts for them
		final Object succeeding = make.newInstance(field(commands, "ctrl"), null, 200);
		final Object failing = make.newInstance(field(commands, "ctrl"), null, 201);
		final Method posted = dev.getDeclaredMethod("messagePosted");
		posted.setAccessible(true);
		posted.invoke(succeeding);
		final Method failed = dev.getDeclaredMethod("saveFailure", Throwable.class);
		failed.setAccessible(true);
		failed.invoke(failing, new IOException("no answer"));
		assertEquals(0f, (Float) Program.call(succeeding, "getQuallityStatistics"), 0f);
		assertEquals(100f, (Float) Program.call(failing, "getQuallityStatistics"), 0f);
	}

	/** A controller reporting the European bandwidth code 5 gives that bandwidth with the value 5. */
	@Test
	public void europeanBandwidthKeepsItsCode() throws Exception {
		final Object item = Program.type("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNetworkControllerImpl")
				.getConstructor().newInstance();
		final Method toEnum = item.getClass().getDeclaredMethod("bandwidthToEnum", int.class);
		toEnum.setAccessible(true);
		final Object europe = toEnum.invoke(item, 5);
		assertEquals("EUROPE", europe.toString());
		assertEquals(5, Program.call(europe, "getValue"));
	}
}
