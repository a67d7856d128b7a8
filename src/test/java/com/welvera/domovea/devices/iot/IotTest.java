package com.welvera.domovea.devices.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The IoT part (131_iot): the KNX bridge manager keeps the KNX-to-item mappings as configurations of the
 * bridge's factory, its backup provider saves and restores them, and the IoT adapter configuration services
 * show a device's KNX addresses from them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IotTest {

	private static final String MANAGER = "com.welvera.domovea.devices.iot.service.KnxBridgeManager";
	private static final String ADAPTER_SERVICE = "com.welvera.domovea.devices.services.AdapterConfigurationService";

	/**
	 * The filter picks one service among several registered under the same interface, for example
	 * by adapter name. The first matching reference is used, and the registry is retried every 100
	 * ms until the deadline.
	 */
	private static Object await(final String iface, final String filter) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(iface, filter);
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(iface + " " + filter + " not registered");
	}

	private static Object manager() throws Exception {
		return await(MANAGER, null);
	}

	/**
	 * Returns the innermost cause, which is the exception the service threw under the reflective
	 * wrapper.
	 */
	private static Throwable cause(final InvocationTargetException e) {
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	@Test
	public void aMappingIsKeptAndFoundForItsItem() throws Exception {
		final Object manager = manager();
		// Takes a group address, a datapoint type, an item UID and a property name, and returns
		// the PID of the configuration made for the mapping.
		final String pid = (String) Program.call(manager, "addMappingKnxToFiProperty", "1/1/21", "1.001", "fim:test:lamp1", "isOn");
		assertNotNull("the bridge's factory took the mapping", pid);
		try {
			assertTrue(((List<?>) Program.call(manager, "listMappings")).contains(pid));
			assertEquals("1/1/21", ((Map<?, ?>) Program.call(manager, "getMappingDetails", pid)).get("knxGroupAddress"));
			// The last argument picks operation mappings when true and property mappings when
			// false. This mapping maps a property, so only the false lookup finds it.
			final Object config = Program.call(manager, "getKnxGroupAddressForFunctionalItem", "fim:test:lamp1", "isOn", false);
			assertEquals("1/1/21", Program.call(config, "getKnxGroupAddressString"));
			// it maps a property, not an operation
			assertNull(Program.call(manager, "getKnxGroupAddressForFunctionalItem", "fim:test:lamp1", "isOn", true));
		} finally {
			// removeMapping must return true for this PID. Asserting it in finally fails the test
			// if the mapping could not be removed.
			assertTrue((Boolean) Program.call(manager, "removeMapping", pid));
		}
		assertFalse(((List<?>) Program.call(manager, "listMappings")).contains(pid));
	}

	@Test
	public void theSonosAdapterShowsTheKnxAddressesOfAnItem() throws Exception {
		final Object manager = manager();
		// An operation mapping from group address 2/1/5, datapoint type 1.001, to the item's play
		// operation.
		final String pid = (String) Program.call(manager, "addMappingKnxToFiOperation", "2/1/5", "1.001", "fim:test:player", "play");
		assertNotNull(pid);
		try {
			final Object service = await(ADAPTER_SERVICE, "(deviceAdapter=Sonos)");
			final Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "1.001");
			// A device class entry with prefix play, whose operation parameter is 1.001. Its class
			// and third argument are null.
			final Object withPrefix = Program.type("com.welvera.domovea.devices.objects.DeviceClassWithPrefix")
					.getConstructor(Class.class, String.class, String.class, Map.class).newInstance(null, "play", null, parameters);
			// The beans come back named by prefix, such as play.operation.type and
			// play.operation.address, and are filled from the mapping for that item and operation.
			final List<?> beans = (List<?>) Program.call(service, "getConfiguration", "fim:test:player", "device1", Collections.singletonList(withPrefix));
			final Map<Object, Object> values = new HashMap<Object, Object>();
			for (final Object bean : beans) {
				values.put(Program.call(bean, "getName"), Program.call(bean, "getValue"));
			}
			assertEquals("1.001", values.get("play.operation.type"));
			assertEquals("2/1/5", values.get("play.operation.address"));
		} finally {
			Program.call(manager, "removeMapping", pid);
		}
	}

	@Test
	public void anIotAdapterCanNotGiveTheDeviceObjectOfAnItem() throws Exception {
		final Object service = await(ADAPTER_SERVICE, "(deviceAdapter=Netatmo)");
		try {
			// For an IoT adapter, getDeviceClassObject must throw UnsupportedOperationException
			// whatever the arguments.
			Program.call(service, "getDeviceClassObject", "fim:test:x", Object.class, "p");
			fail("an IoT adapter gave a device object");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(cause(e)), cause(e) instanceof UnsupportedOperationException);
		}
	}

	@Test
	public void theBackupOfTheMappingsRestoresThem() throws Exception {
		final Object manager = manager();
		final Object provider = await("com.welvera.domovea.devices.iot.service.BackupProviderExtended", null);
		final String pid = (String) Program.call(manager, "addMappingKnxToFiOperation", "3/2/1", "1.001", "fim:test:lamp2", "switchOn");
		assertNotNull(pid);
		final ByteArrayOutputStream backup = new ByteArrayOutputStream();
		// backup writes a zip archive to the stream, and it must hold at least one entry.
		Program.call(provider, "backup", backup);
		final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup.toByteArray()));
		assertNotNull(zip.getNextEntry());
		// The item's mappings are removed first, so a mapping found after the restore has to come
		// from the archive.
		Program.call(manager, "removeAllMappingsForFunctionalItem", "fim:test:lamp2");
		assertNull(Program.call(manager, "getKnxGroupAddressForFunctionalItem", "fim:test:lamp2", "switchOn", true));

		// restore reads the same bytes and returns true on success. The version string is passed
		// through as it is.
		assertTrue((Boolean) Program.call(provider, "restore", new ByteArrayInputStream(backup.toByteArray()), "0.0.1"));
		final Object config = Program.call(manager, "getKnxGroupAddressForFunctionalItem", "fim:test:lamp2", "switchOn", true);
		assertEquals("the operation mapping is back", "3/2/1", Program.call(config, "getKnxGroupAddressString"));
		Program.call(manager, "removeAllMappingsForFunctionalItem", "fim:test:lamp2");
	}

	@Test
	public void aBackupLineWithoutItsFiveFieldsIsSkipped() throws Exception {
		final Object manager = manager();
		final Object provider = await("com.welvera.domovea.devices.iot.service.BackupProviderExtended", null);
		final ByteArrayOutputStream archive = new ByteArrayOutputStream();
		final java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(archive);
		zip.putNextEntry(new java.util.zip.ZipEntry("0"));
		// Each mapping line needs five fields and this one has three. restore still returns true,
		// but the mapping count stays where it was.
		zip.write("4/4/4 1.001 isOn\n".getBytes("UTF-8"));
		zip.close();
		final int before = ((List<?>) Program.call(manager, "listMappings")).size();
		assertTrue((Boolean) Program.call(provider, "restore", new ByteArrayInputStream(archive.toByteArray()), "0.0.1"));
		assertEquals(before, ((List<?>) Program.call(manager, "listMappings")).size());
	}
	@Test
	public void theFallbackReappliesTheAcceptedDevicesUnlessABackupWasRestored() throws Exception {
		final Object fallback = await("com.welvera.domovea.devices.iot.knxbridge.backup.KnxBridgeFallbackService", null);
		final java.util.concurrent.atomic.AtomicInteger reapplied = new java.util.concurrent.atomic.AtomicInteger();
		final java.util.Hashtable<String, Object> props = new java.util.Hashtable<String, Object>();
		props.put("deviceType", "LIGHT");
		props.put("discoveryState", "DISCOVERED_AND_ACCEPTED");
		final String iface = "com.welvera.domovea.devices.functional.CommonDeviceFunctional";
		// Stands for a discovered and accepted light device, registered with those properties, and
		// counts reapplyConfiguration calls. Its hashCode is answered by identity.
		final org.osgi.framework.ServiceRegistration<?> reg = Program.context().registerService(iface, Program.implement(iface, (proxy, m, args) -> {
			if (m.getName().equals("reapplyConfiguration")) {
				reapplied.incrementAndGet();
			}
			return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy)) : null;
		}), props);
		try {
			// no backup restored: the device's configuration is applied again shortly after
			Program.call(fallback, "resetAllBackupProviderExtendedStates");
			Program.call(fallback, "startFallbackKnxBridgeWhenNoKnxBridgeBackupExists");
			// Waits up to 10 seconds for the first reapply, and then expects exactly one.
			for (int i = 0; i < 100 && reapplied.get() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, reapplied.get());

			// after a restore the mappings are there already: nothing is applied again
			final Object provider = await("com.welvera.domovea.devices.iot.service.BackupProviderExtended", null);
			// restore with a null stream returns false, but it still marks a backup as restored,
			// so the fallback then skips the reapply.
			assertFalse((Boolean) Program.call(provider, "restore", null, "0.0.1"));
			Program.call(fallback, "startFallbackKnxBridgeWhenNoKnxBridgeBackupExists");
			// A fixed wait leaves time for a reapply to happen before the count is checked again.
			Thread.sleep(1500);
			assertEquals(1, reapplied.get());
		} finally {
			reg.unregister();
			// The states are reset in finally so the restored mark does not carry into later
			// tests.
			Program.call(await("com.welvera.domovea.devices.iot.knxbridge.backup.KnxBridgeFallbackService", null), "resetAllBackupProviderExtendedStates");
		}
	}
	@Test
	public void theDeviceManagerTakesTheProgramsDeviceTypesAndTheIotManagersStart() throws Exception {
		// the program bundle's own device types file makes the device manager register itself
		final Object devices = await("com.welvera.domovea.devices.manager.DeviceManager", null);
		// The expected adapter lists per device type come from the program bundle's device types
		// file, in the order the file gives.
		assertEquals(Collections.singletonList("Netatmo"), Program.call(devices, "getSupportedAdapterListByDeviceType", "WEATHER_STATION"));
		assertEquals(java.util.Arrays.asList("KNX", "PhilipsHue"), Program.call(devices, "getSupportedAdapterListByDeviceType", "LIGHT"));
		assertEquals("AUDIO", Program.call(devices, "getDeviceFamily", "AUDIO"));
		// so the Hue and Sonos managers, which wait for it, come up (Netatmo's waits for its connect item too)
		await("com.welvera.domovea.devices.iot.service.PhilipsHueManager", null);
		await("com.welvera.domovea.devices.iot.service.SonosManager", null);
		// a device type the file does not declare is refused before anything is made
		try {
			// RADIO is not declared in the file, so createDevice throws IllegalArgumentException.
			Program.call(devices, "createDevice", "Sonos", "RADIO", null);
			fail("an unknown device type was taken");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(cause(e)), cause(e) instanceof IllegalArgumentException);
		}
	}

	@Test
	public void theNetatmoDriverListsTheCloudsStationAndTheNetatmoManagerStarts() throws Exception {
		// the driver, configured for the stand-in cloud's address, gives the adapter its connect item
		await("com.welvera.domovea.devices.iot.service.NetatmoManager", null);
		// Waits for the driver's command group so the shell commands below exist.
		await("com.zalnoren.util.pcommands.PluggableCommands", "(group=netatmo)");
		// The cloud object is built by reflection from a port and two strings, and it is closed in
		// finally.
		final Object cloud = Program.type("standin.netatmo.NetatmoCloud").getConstructor(int.class, String.class, String.class)
				.newInstance(18095, "user@example.com", "netatmo");
		try {
			// Before any login, ls reports that the driver is not logged in, and a wrong login
			// reports invalid_grant.
			assertTrue(Program.command("netatmo.ls").contains("Not logged in"));
			assertTrue(Program.command("netatmo.login user@example.com wrong").contains("invalid_grant"));
			assertFalse(Program.command("netatmo.login user@example.com netatmo").contains("Failed"));
			final String devices = Program.command("netatmo.ls");
			assertTrue(devices, devices.contains("stationName: Home") && devices.contains("Temperature: 21.5 "));
			// a login that fails again leaves the driver logged out, and its service says so
			final String connect = "com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect";
			// The svc.prm.logged.in property on the connect service's registration follows the
			// login state: TRUE after a good login and FALSE after the failed one that follows.
			assertEquals(Boolean.TRUE, Program.context().getAllServiceReferences(connect, null)[0].getProperty("svc.prm.logged.in"));
			assertTrue(Program.command("netatmo.login user@example.com wrong").contains("invalid_grant"));
			assertEquals(Boolean.FALSE, Program.context().getAllServiceReferences(connect, null)[0].getProperty("svc.prm.logged.in"));
		} finally {
			// Logging out before closing the cloud leaves the driver logged out for later tests.
			Program.command("netatmo.logout");
			Program.call(cloud, "close");
		}
	}

	/** Runs last: a restore of the backup admin makes the permissions part update the program bundle. */
	@Test
	public void whenTheBackupAdminRestoresItFirstClearsTheRestoredFlag() throws Exception {
		final Object provider = await("com.welvera.domovea.devices.iot.service.BackupProviderExtended", null);
		final Object admin = await("com.zalnoren.mbs.services.backup.BackupAdmin", null);
		// restore with a null stream sets the flag that hasBackupFile reports.
		Program.call(provider, "restore", null, "0.0.1");
		assertTrue((Boolean) Program.call(provider, "hasBackupFile"));
		// only the (no) providers of the framework bundle take part
		final List<Object> system = Collections.singletonList((Object) Program.context().getBundle(0));
		final ByteArrayOutputStream archive = new ByteArrayOutputStream();
		// A backup through the admin leaves the flag set, while a restore through the admin clears
		// it as its first step.
		Program.call(admin, "backup", system, archive, true);
		assertTrue("a backup keeps the flag", (Boolean) Program.call(provider, "hasBackupFile"));
		Program.call(admin, "restore", system, new ByteArrayInputStream(archive.toByteArray()), true);
		assertFalse("a restore begins by clearing it", (Boolean) Program.call(provider, "hasBackupFile"));
	}

	@Test
	public void aKnxScalingValueSetsTheSameLightIntensity() throws Exception {
		final java.util.concurrent.atomic.AtomicReference<Object> set = new java.util.concurrent.atomic.AtomicReference<Object>();
		// The proxy reports fim:test:light as its UID, the one item the configuration names, and
		// records the argument given to setIntensity.
		final Object light = Program.implement("com.welvera.domovea.devices.functional.Light", (proxy, m, args) -> {
			if (m.getName().equals("setIntensity")) {
				set.set(args[0]);
			}
			switch (m.getName()) {
				case "hashCode": return Integer.valueOf(System.identityHashCode(proxy));
				case "equals": return Boolean.valueOf(proxy == args[0]);
				case "getUID": return "fim:test:light";
				default: return null;
			}
		});
		// Maps group address 1/1/30 with datapoint type 5.001 to the light's intensity property.
		final Object configuration = Program.type("com.welvera.knxbridge.processor.KNXBridgeConfiguration")
				.getConstructor(String.class, String.class, java.util.Set.class, String.class, String[].class)
				.newInstance("1/1/30", "5.001", Collections.singleton("fim:test:light"), "intensity", new String[] { "int" });
		// No data link and no item admin are passed. The light reaches the processor directly
		// through processDatapointChange.
		final Object processor = Program.type("com.welvera.domovea.devices.iot.knxbridge.KnxLightIntensityProcessor")
				.getConstructor(configuration.getClass(), Program.type("com.zalnoren.mbs.services.knx.layerData.DataLink"),
						Program.type("com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi"))
				.newInstance(configuration, null, null);
		// 50 % on the bus: the raw byte 0x80
		final Object frame = Program.type("com.zalnoren.mbs.services.knx.layerApp.MulticastService")
				.getMethod("A_GroupValue_Write", int.class, int.class, byte[].class, boolean.class)
				.invoke(null, Program.call(configuration, "getKnxGroupAddress"), 1, new byte[] { (byte) 0x80 }, false);
		// The byte 0x80 is 128 out of 255 on the scaling type 5.001, and 128 × 100 / 255 ≈ 50.2
		// rounds to 50. setIntensity must get exactly the Integer 50.
		Program.call(processor, "processDatapointChange", frame, Collections.singletonList(light), true);
		assertEquals(Integer.valueOf(50), set.get());
	}
}
