/*
 * Builds a bundle jar in memory whose manifest header Domovea-DeviceType-Extension names an XML
 * file inside it, installs and starts it, then asks the device manager service by reflection what
 * it took from that file. TYPES declares one functional item, device class, family and device
 * type, linked by ids, with one KNX adapter and one parameter, so every list checked holds one
 * entry. A second bundle, whose type names a family it does not declare, must leave those lists
 * unchanged. Another test gathers the configuration metadata names of two of the program's own KNX
 * types.
 */
package com.welvera.domovea.devices.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;

import bundle.Program;

/**
 * The device manager item (127_devices) takes the device types of the bundles that declare a
 * device types XML file in their manifest.
 */
public class DeviceTypesExtenderTest {

	/**
	 * The device type refers to the family through deviceFamilyId='lighting', to the item through
	 * functionalItemId='light' and to the class through deviceClassId='onoff'.
	 */
	private static final String TYPES = "<deviceTypeExtender>"
			+ "<functionalItemsDefinition><functionalItemDefinition id='light' javaClass='com.welvera.domovea.devices.functional.Light'/></functionalItemsDefinition>"
			+ "<deviceClassesDefinition><deviceClassDefinition id='onoff' javaClass='com.welvera.domovea.devices.dco.OnOff'/></deviceClassesDefinition>"
			+ "<deviceFamilies><deviceFamily id='lighting' name='Lighting'/></deviceFamilies>"
			+ "<deviceTypes><deviceType id='light.onoff' name='On/off light' deviceFamilyId='lighting' functionalItemId='light'>"
			+ "<adapter type='knx'><deviceClass deviceClassId='onoff' name='Switch' prefix='sw'>"
			+ "<param key='dpt' value='1.001' display='Switch'/></deviceClass></adapter>"
			+ "</deviceType></deviceTypes></deviceTypeExtender>";

	/** A bundle whose manifest names the given device types file. */
	private static Bundle install(final String name, final String xml) throws Exception {
		final Manifest mf = new Manifest();
		final Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 marks an OSGi release 4 manifest, under which
		// Bundle-SymbolicName is read.
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", name);
		// This value must match the jar entry name written below.
		a.putValue("Domovea-DeviceType-Extension", "devices.xml");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes the jar, so the bytes are complete before toByteArray is
		// taken.
		try (JarOutputStream jar = new JarOutputStream(bytes, mf)) {
			jar.putNextEntry(new JarEntry("devices.xml"));
			jar.write(xml.getBytes("UTF-8"));
		}
		// Under OSGi, installing the same location again returns the bundle already there, so each
		// test uninstalls its bundles in finally.
		final Bundle b = Program.context().installBundle("test:" + name, new ByteArrayInputStream(bytes.toByteArray()));
		b.start();
		return b;
	}

	private static Object manager() throws Exception {
		// Up to 100 tries 100 ms apart, about 10 s in all, because the manager may register only
		// after device types appear; null if it never does.
		for (int i = 0; i < 100; i++) {
			final Object manager = Program.service("com.welvera.domovea.devices.manager.DeviceManager");
			if (manager != null) {
				return manager;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** The program's KNX light and shutter (src/main/resources/devicetypes.xml) name the datapoints their configuration sets. */
	@Test
	public void theKnxLightAndShutterTakeTheirDatapointAddresses() throws Exception {
		final Object manager = manager();
		// The filter picks the adapter configuration service whose deviceAdapter property is KNX.
		final Object knx = Program.service("com.welvera.domovea.devices.services.AdapterConfigurationService", "(deviceAdapter=KNX)");
		String keys = "";
		for (final String type : new String[] { "LIGHT", "SHUTTER_BLINDS" }) {
			// Names go into one space-separated string, so one contains check covers both types
			// and the failure message lists them all.
			for (final Object bean : (List<?>) Program.call(manager, "getConfigurationMetadata", type, knx)) {
				keys += Program.call(bean, "getName") + " ";
			}
		}
		assertTrue(keys, keys.contains("onoff.dp_activate.address") && keys.contains("shutter.dp_updown_command.address"));
	}

	@Test
	public void takesTheDeviceTypesOfAnExtensionBundle() throws Exception {
		final Bundle types = install("test.devicetypes", TYPES);
		Bundle wrong = null;
		try {
			final Object manager = manager();
			assertNotNull("the device manager registers once device types are there", manager);
			assertEquals(Arrays.asList("light.onoff"), Program.call(manager, "getAllDeviceTypes"));
			assertEquals(Arrays.asList("lighting"), Program.call(manager, "getAllDeviceFamilies"));
			assertEquals("lighting", Program.call(manager, "getDeviceFamily", "light.onoff"));
			assertEquals(Arrays.asList("knx"), Program.call(manager, "getSupportedAdapterListByDeviceType", "light.onoff"));
			// Takes the first element at each step, device type to adapter to device class to
			// parameter, which is the only one in TYPES.
			final Object type = ((List<?>) Program.call(Program.call(manager, "getDeviceTypeExtender"), "getDeviceTypes")).get(0);
			final Object adapter = ((List<?>) Program.call(type, "getAdapters")).get(0);
			final Object deviceClass = ((List<?>) Program.call(adapter, "getDeviceClasses")).get(0);
			final Object param = ((List<?>) Program.call(deviceClass, "getParameters")).get(0);
			// Key, value and display are joined to match the param element in one assertion:
			// "dpt=1.001 (Switch)".
			assertEquals("dpt=1.001 (Switch)", Program.call(param, "getKey") + "=" + Program.call(param, "getValue")
					+ " (" + Program.call(param, "getDisplay") + ")");

			// a file whose device type names a family it does not declare is refused: the types stay
			try {
				// The family id becomes 'heating', which this file never declares, and the type id
				// becomes 'heater' so it would not merely repeat the first.
				wrong = install("test.devicetypes.wrong", TYPES.replace("deviceFamilyId='lighting'", "deviceFamilyId='heating'")
						.replace("light.onoff", "heater"));
			} catch (final Exception e) {
				// the framework may report the extender's refusal
			}
			// Unchanged lists show that the refused file added neither its type nor anything else.
			assertEquals(Arrays.asList("light.onoff"), Program.call(manager, "getAllDeviceTypes"));
			assertEquals(Arrays.asList("lighting"), (Collection<?>) Program.call(manager, "getAllDeviceFamilies"));
		} finally {
			// wrong stays null when the install itself threw.
			if (wrong != null) {
				wrong.uninstall();
			}
			types.uninstall();
		}
	}
}
