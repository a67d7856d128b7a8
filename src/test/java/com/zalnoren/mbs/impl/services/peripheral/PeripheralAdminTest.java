/*
 * Drives the peripheral admin through its console commands, its inventory printer, its services
 * and the remote descriptor handler, all by reflection or by command text. Every peripheral and
 * descriptor id ends in a suffix unique to the run, so entries left from an earlier run cannot
 * collide. Each test removes what it created in a finally block. A few lookups poll, because
 * services register asynchronously.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The peripheral admin (384_peripheral) as its console commands (385_commands, and the driver
 * schedule commands of 384) and its inventory printer (386_inventory) use it.
 */
public class PeripheralAdminTest {

	/**
	 * The start time in nanoseconds, written in base 36; it is appended to every id that a test
	 * creates.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	@Test
	public void aPeripheralMadeAtTheConsoleIsListedAndRemoved() throws Exception {
		final String uid = "test.lamp." + RUN;
		// The second argument is a comma-separated list of key=value properties for the new
		// peripheral.
		assertTrue(Program.command("per.create " + uid + " vendor=acme,version=1.0").contains("created successfully"));
		try {
			final String list = Program.command("per.ls");
			// A peripheral made by hand has no driver yet, so the list shows it as not associated.
			assertTrue(list, list.contains(uid) && list.contains("Not Associated"));
			final String details = Program.command("per.d " + uid);
			// (?s) lets ".*" run across line breaks, so the vendor row may appear anywhere after
			// the "Interface Properties" heading.
			assertTrue(details, details.matches("(?s).*Interface Properties\\s+vendor +acme.*"));
		} finally {
			assertTrue(Program.command("per.rm " + uid).contains("removed successfully"));
		}
		// After removal the uid must be gone from the list as well as reported as removed.
		assertTrue(!Program.command("per.ls").contains(uid));
	}

	@Test
	public void theDriverScheduleRefusesAnUnknownOperation() throws Exception {
		// The descriptor name does not matter here; the command refuses the operation word reboot.
		final String out = Program.command("drvsch.sch some.descriptor reboot");
		assertTrue(out, out.contains("Invalid Operation: reboot"));
	}

	@Test
	public void inventoryPrintsThePeripherals() throws Exception {
		final String uid = "test.sensor." + RUN;
		Program.command("per.create " + uid);
		try {
			final StringWriter out = new StringWriter();
			// The Format enum is read from the bundle's class through reflection, and TEXT is
			// passed as a plain Object. The final false is the last parameter of print.
			Program.call(printer(), "print", new PrintWriter(out),
					Program.type("org.apache.felix.inventory.Format").getField("TEXT").get(null), false);
			// The printer writes each peripheral's uid in parentheses followed by ", ".
			assertTrue(out.toString(), out.toString().contains("(" + uid + "), "));
		} finally {
			Program.command("per.rm " + uid);
		}
	}

	/**
	 * The ONVIF peripheral observer (272) has no configuration, as the configuration admin tells it
	 * with updated(null): it keeps its default rediscovery of the cameras every 60 seconds.
	 */
	@Test
	public void theOnvifObserverKeepsItsRediscoveryWithoutAConfiguration() throws Exception {
		// Found by its configuration PID through an LDAP filter on the ManagedService
		// registrations.
		final Object observer = Program.service("org.osgi.service.cm.ManagedService",
				"(service.pid=peripheral.observer.onvif.config)");
		// Cast to Object so updated receives one null argument, as a call with no configuration
		// would.
		Program.call(observer, "updated", (Object) null);
		// The interval is a private field, so it is read directly after setAccessible.
		final java.lang.reflect.Field interval = observer.getClass().getDeclaredField("interval");
		interval.setAccessible(true);
		assertEquals(60, interval.getInt(observer));
	}

	/**
	 * Disabling a descriptor at the console records its UID in the disabled list of its driver; a
	 * descriptor of the same driver whose UID is a prefix of that one stays enabled.
	 */
	@Test
	public void disablingADescriptorLeavesTheOneWithAPrefixUidEnabled() throws Exception {
		final String uid = "test.descriptor.p" + RUN;
		final Object admin = Program.service("com.zalnoren.mbs.services.peripheral.PeripheralAdmin", null);
		// Both descriptors share one driver. The second uid is the first plus "0", so the first is
		// a prefix of the second.
		Program.call(admin, "addDescriptor", descriptor(uid, "test.driver.p" + RUN));
		Program.call(admin, "addDescriptor", descriptor(uid + "0", "test.driver.p" + RUN));
		try {
			// Only the longer uid is disabled; the assertion below checks that its prefix uid is
			// not disabled with it.
			final String out = Program.command("per.dis -d " + uid + "0");
			assertTrue(out, out.contains("disabled successfully"));
			assertTrue((Boolean) Program.call(admin, "isDescriptorEnabled", uid));
		} finally {
			// Enables the descriptor again before removing both, so the driver's disabled list is
			// left as it was.
			Program.command("per.en -d " + uid + "0");
			Program.call(admin, "removeDescriptor", uid);
			Program.call(admin, "removeDescriptor", uid + "0");
		}
	}

	/**
	 * A descriptor handed to the remote descriptor handler (389_remote) as a map, its driver info in
	 * the form the handler gives it out, keeps that driver info.
	 */
	@Test
	public void aDescriptorAddedAsAMapKeepsItsDriverInfo() throws Exception {
		final String uid = "test.descriptor.m" + RUN;
		final Map<String, Object> driverInfo = new HashMap<>();
		driverInfo.put("FPID", "test.driver.m" + RUN);
		final HashMap<String, Object> descriptor = new HashMap<>();
		descriptor.put("UID", uid);
		// The match properties are copied into a mutable HashMap rather than passed as the
		// immutable singleton map.
		descriptor.put("MatchProperties", new HashMap<>(Collections.singletonMap("test.match", RUN)));
		descriptor.put("DriverInfo", driverInfo);
		final Object handler = Program.service(
				"com.zalnoren.mbs.services.peripheral.remote.PeripheralDescriptorAdminHandler", null);
		// The handler takes the descriptor as a map wrapped under the key "PeripheralDescriptor".
		Program.call(handler, "addDescriptor", Collections.singletonMap("PeripheralDescriptor", descriptor));
		try {
			final Map<?, ?> added = (Map<?, ?>) Program.call(handler, "getDescriptor", uid);
			// The failure message prints the whole returned map, so a lost or renamed DriverInfo
			// entry is visible.
			assertEquals(added.toString(), "test.driver.m" + RUN, ((Map<?, ?>) added.get("DriverInfo")).get("FPID"));
		} finally {
			Program.call(handler, "removeDescriptor", uid);
		}
	}

	/** A descriptor that matches no peripheral, with a driver of the given factory PID and no elements. */
	private static Object descriptor(final String uid, final String fpid) throws Exception {
		// Built through its public no-argument constructor and filled by its setters, all by
		// reflection.
		final Object descriptor = Program.type("com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor")
				.getConstructor().newInstance();
		Program.call(descriptor, "setUID", uid);
		Program.call(descriptor, "setMatchProperties", new HashMap<>(Collections.singletonMap("test.match", RUN)));
		// The class of DriverElementInfo[] is taken from a zero-length array, since the
		// constructor lookup needs the array type.
		final Class<?> elements = Array
				.newInstance(Program.type("com.zalnoren.mbs.services.peripheral.DriverElementInfo"), 0).getClass();
		Program.call(descriptor, "setDriverInfo",
				Program.type("com.zalnoren.mbs.services.peripheral.DefaultDriverInfo")
						.getConstructor(elements, String.class, String.class, Map.class).newInstance(null, fpid, null, null));
		return descriptor;
	}

	/** The peripheral inventory printer, offered once the HTTP service is there. */
	private static Object printer() throws Exception {
		final BundleContext bc = Program.bundle().getBundleContext();
		// Polls 100 times at 100 ms, so the test waits up to about 10 seconds for the printer to
		// register.
		for (int i = 0; i < 100; i++) {
			final ServiceReference<?>[] refs = bc.getServiceReferences("org.apache.felix.inventory.InventoryPrinter",
					"(felix.inventory.printer.name=Peripheral)");
			if (refs != null) {
				// Takes the first matching reference if several printers carry the Peripheral
				// name.
				return bc.getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no peripheral inventory printer");
	}
}
