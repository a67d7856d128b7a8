package com.zalnoren.mbs.impl.services.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The peripheral admin (384_peripheral) as its console commands (385_commands, and the driver
 * schedule commands of 384) and its inventory printer (386_inventory) use it.
 */
public class PeripheralAdminTest {

	private static final String RUN = Long.toString(System.nanoTime(), 36);

	@Test
	public void aPeripheralMadeAtTheConsoleIsListedAndRemoved() throws Exception {
		final String uid = "test.lamp." + RUN;
		assertTrue(Program.command("per.create " + uid + " vendor=acme,version=1.0").contains("created successfully"));
		try {
			final String list = Program.command("per.ls");
			assertTrue(list, list.contains(uid) && list.contains("Not Associated"));
			final String details = Program.command("per.d " + uid);
			assertTrue(details, details.matches("(?s).*Interface Properties\\s+vendor +acme.*"));
		} finally {
			assertTrue(Program.command("per.rm " + uid).contains("removed successfully"));
		}
		assertTrue(!Program.command("per.ls").contains(uid));
	}

	@Test
	public void theDriverScheduleRefusesAnUnknownOperation() throws Exception {
		final String out = Program.command("drvsch.sch some.descriptor reboot");
		assertTrue(out, out.contains("Invalid Operation: reboot"));
	}

	@Test
	public void inventoryPrintsThePeripherals() throws Exception {
		final String uid = "test.sensor." + RUN;
		Program.command("per.create " + uid);
		try {
			final StringWriter out = new StringWriter();
			Program.call(printer(), "print", new PrintWriter(out),
					Program.type("org.apache.felix.inventory.Format").getField("TEXT").get(null), false);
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
		final Object observer = Program.service("org.osgi.service.cm.ManagedService",
				"(service.pid=peripheral.observer.onvif.config)");
		Program.call(observer, "updated", (Object) null);
		final java.lang.reflect.Field interval = observer.getClass().getDeclaredField("interval");
		interval.setAccessible(true);
		assertEquals(60, interval.getInt(observer));
	}

	/** The peripheral inventory printer, offered once the HTTP service is there. */
	private static Object printer() throws Exception {
		final BundleContext bc = Program.bundle().getBundleContext();
		for (int i = 0; i < 100; i++) {
			final ServiceReference<?>[] refs = bc.getServiceReferences("org.apache.felix.inventory.InventoryPrinter",
					"(felix.inventory.printer.name=Peripheral)");
			if (refs != null) {
				return bc.getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no peripheral inventory printer");
	}
}
