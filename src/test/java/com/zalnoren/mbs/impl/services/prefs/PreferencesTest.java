/*
 * Uses the OSGi preferences service entirely by reflection, fetching it through the test bundle's
 * context and calling each method by name via Program.call. The first test writes a user node and
 * flushes it. It then gives the service back and gets it anew, checking that the values come back
 * from the store. The second test checks that a node path with an empty segment is refused. Each
 * getService is paired with an ungetService, and the first test relies on that release between the
 * writes and the reads.
 */
package com.zalnoren.mbs.impl.services.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/** The program's preferences service stores a bundle's preferences and reads them back. */
public class PreferencesTest {

	@Test
	public void storedPreferencesAreReadBackByANewService() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		ServiceReference<?> ref = bc.getServiceReference("org.osgi.service.prefs.PreferencesService");
		Object prefs = bc.getService(ref);
		Object node = Program.call(Program.call(prefs, "getUserPreferences", "anna"), "node", "display/colors");
		Program.call(node, "put", "background", "dark");
		Program.call(node, "putInt", "contrast", 7);
		// flush must happen before the service is given back; otherwise the values live only in
		// the node that is dropped, and the second service finds nothing.
		Program.call(node, "flush");
		// Giving the service back drops the bundle's nodes; the next one reads them from the store.
		bc.ungetService(ref);

		prefs = bc.getService(ref);
		try {
			// The exact array check means the store may hold no user other than this one when the
			// test runs.
			assertArrayEquals(new String[] {"anna"}, (String[]) Program.call(prefs, "getUsers"));
			Object user = Program.call(prefs, "getUserPreferences", "anna");
			assertTrue((Boolean) Program.call(user, "nodeExists", "display/colors"));
			Object again = Program.call(user, "node", "display/colors");
			// get and getInt return their default (null, 0) for a missing key, so a lost value
			// shows as null or 0, not as an exception.
			assertEquals("dark", Program.call(again, "get", "background", null));
			assertEquals(7, Program.call(again, "getInt", "contrast", 0));
		} finally {
			// The second getService raised the use count again, so it is released here even when
			// an assertion fails.
			bc.ungetService(ref);
		}
	}

	@Test
	public void refusesANodePathWithAnEmptyName() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		ServiceReference<?> ref = bc.getServiceReference("org.osgi.service.prefs.PreferencesService");
		Object system = Program.call(bc.getService(ref), "getSystemPreferences");
		try {
			// 'a//b' splits into 'a', '' and 'b'; the empty middle name is the one that must be
			// refused.
			Program.call(system, "node", "a//b");
			fail("a path with an empty name was taken");
		} catch (InvocationTargetException e) {
			// The call is reflective, so the service's IllegalArgumentException arrives as the
			// cause of an InvocationTargetException.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		} finally {
			bc.ungetService(ref);
		}
	}
}
