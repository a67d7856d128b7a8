/*
 * Checks the migration service against the program bundle after start-up: exactly one recorded
 * version, number 1, marked successful and validated. It also checks that asking about a bundle
 * without a database fails. Calls go through reflection, so an exception arrives wrapped in
 * InvocationTargetException and the test inspects the message of its cause.
 */
package com.hg.osgi.fwk.migration.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Test;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/** The migration service: it brings the database of the program bundle to its script's last version. */
public class MigrationServiceTest {

	private static Object service() throws Exception {
		return DatabaseServices.await("com.hg.osgi.fwk.migration.database.MigrationService");
	}

	@Test
	public void migratedTheProgramDatabaseAtTheStart() throws Exception {
		final Object version = Program.call(service(), "getCurrentDatabaseVersion", Program.bundle());
		assertEquals(1, Program.call(version, "getVersion"));
		assertEquals(Boolean.TRUE, Program.call(version, "getSuccess"));
		assertEquals(Boolean.TRUE, Program.call(service(), "validate", Program.bundle()));
		assertEquals(1, ((List<?>) Program.call(service(), "getVersions", Program.bundle())).size());
	}

	@Test
	public void refusesABundleWithoutDatabase() throws Exception {
		try {
			// Bundle 0 is the OSGi system bundle, used here as a bundle that carries no database
			// script.
			Program.call(service(), "getCurrentDatabaseVersion", Program.context().getBundle(0));
			fail("read the versions of a bundle without database");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("bundle manifest is null"));
		}
	}
}
