/*
 * Tests the SQL storage set admin. One test creates a numeric set, adds a sample, reads it back by
 * id and deletes the set. The other checks that an id below one is refused. The admin is fetched
 * again for each call.
 */
package com.hg.osgi.fwk.database.storage.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Test;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/** The SQL storage sets service, on the program's SQLite database. */
public class StorageSetAdminTest {

	private static final String PKG = "com.hg.osgi.fwk.database.storage.";

	/**
	 * DatabaseServices waits up to 20 s for the admin.
	 */
	private static Object admin() throws Exception {
		return DatabaseServices.await(PKG + "services.StorageSetAdmin");
	}

	@Test
	public void storesAndReadsBackNumericSamples() throws Exception {
		final Class<?> kind = Program.type(PKG + "items.StorageItemType");
		// A NUMERICAL set with a null property map.
		final Object config = Program.type(PKG + "StorageSetConfiguration")
				.getConstructor(kind, java.util.Map.class).newInstance(Enum.valueOf(kind.asSubclass(Enum.class), "NUMERICAL"), null);
		// The cache is turned off on the configuration before the set is created from it.
		Program.call(config, "setCacheEnabled", false);
		final Object set = Program.call(admin(), "create", config);
		final int id = (Integer) Program.call(set, "getId");
		try {
			final Class<?> dateTime = Program.type("org.joda.time.DateTime");
			// One sample at 1500000000000 ms since the epoch, with the value 21.5.
			final Object item = Program.type(PKG + "items.NumericStorageItem").getConstructor(dateTime, Double.class)
					.newInstance(dateTime.getConstructor(long.class).newInstance(1500000000000L), 21.5);
			// getMethod needs the declared parameter type StorageItem, because the item's own
			// class is NumericStorageItem.
			Program.type(PKG + "StorageSet").getMethod("add", Program.type(PKG + "items.StorageItem")).invoke(set, item);

			// The set is fetched again by id, and must hold exactly the one item.
			final Object again = Program.call(admin(), "getById", id);
			assertEquals(1, Program.call(again, "getNumberOfItems"));
			// Casting null to Object passes a single null argument instead of a null argument
			// array.
			final List<?> items = (List<?>) Program.call(again, "get", (Object) null);
			assertEquals(21.5, Program.call(items.get(0), "getValue"));
			assertEquals(1500000000000L, Program.call(Program.call(items.get(0), "getBeginDate"), "getMillis"));
		} finally {
			// The set is deleted even when an assertion fails.
			Program.call(admin(), "delete", id);
		}
	}

	@Test
	public void refusesAnIdBelowOne() throws Exception {
		try {
			// Zero is below the smallest valid id of one, so getById throws
			// InvalidParameterException, wrapped by the reflective call.
			Program.call(admin(), "getById", 0);
			fail("got a storage set of id 0");
		} catch (final InvocationTargetException e) {
			assertEquals(java.security.InvalidParameterException.class, e.getCause().getClass());
		}
	}
}
