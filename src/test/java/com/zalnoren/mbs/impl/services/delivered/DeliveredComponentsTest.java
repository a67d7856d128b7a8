/*
 * Tests the delivered components service against the delivered area under target/delivered. An
 * empty .dp file is created there, looked up by its absolute path, listed and then removed. A
 * second test checks that the service refuses to delete a file outside that area and leaves it in
 * place.
 */
package com.zalnoren.mbs.impl.services.delivered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import bundle.Program;

/**
 * The delivered components service (346_services): the packages and descriptors found in the
 * delivered area (org.osgi.impl.service.deploymentadmin.deliveredarea, target/delivered).
 */
public class DeliveredComponentsTest {

	/**
	 * Base-36 nanoTime gives each run its own file names.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	private static Object service() throws Exception {
		return Program.service("com.zalnoren.mbs.services.deploymentadmin.DeliveredComponentsService");
	}

	@Test
	public void listsAndRemovesADeliveredPackage() throws Exception {
		final File area = new File("target/delivered");
		area.mkdirs();
		final File dp = new File(area, "probe-" + RUN + ".dp");
		// An empty file is enough for the service to report it as a delivered package.
		new FileOutputStream(dp).close();

		// The component's id is the absolute path it was looked up by.
		final Object found = Program.call(service(), "getDeliveredComponent", dp.getAbsolutePath());
		assertEquals(dp.getAbsolutePath(), Program.call(found, "getId"));
		// At least one rather than exactly one, since the area may still hold files from other
		// runs.
		assertTrue(((Object[]) Program.call(service(), "listDeliveredComponents")).length >= 1);

		// Removing the component deletes its file from disk.
		Program.call(service(), "removeDeliveredComponent", dp.getAbsolutePath());
		assertFalse(dp.exists());
	}

	@Test
	public void aFileOutsideTheDeliveredAreaIsNotRemoved() throws Exception {
		// The file sits in target, a sibling of the delivered area, not inside it.
		final File outside = new File("target/outside-" + RUN + ".dp");
		new FileOutputStream(outside).close();
		try {
			Program.call(service(), "removeDeliveredComponent", outside.getAbsolutePath());
			fail("removed a file outside the delivered area");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Cannot delete delivered component"));
		}
		// The refused removal must leave the file on disk.
		assertTrue(outside.exists());
	}
}
