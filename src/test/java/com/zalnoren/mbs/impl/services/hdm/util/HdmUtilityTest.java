/*
 * Calls home device manager utilities through reflection on classes looked up with Program.type:
 * property value conversion for a device class, both registered zone utilities, and
 * HomeDevicePermission behaviour. Methods invoked by reflection wrap their exceptions in
 * InvocationTargetException, so the tests check getCause.
 */
package com.zalnoren.mbs.impl.services.hdm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The home device manager utilities as the start joins them: value conversion to the types of device class
 * properties (283_mbs), and the zone utilities of both utility parts (283_mbs and 275_mbs), which refuse an
 * event handler without topics.
 */
public class HdmUtilityTest {

	/**
	 * Invokes the static convertToDCOProperty with a null receiver, converting the value for the
	 * named property of ProgrammableAppliance.
	 */
	private static Object convert(final String property, final Object value) throws Exception {
		final Method m = Program.type("com.zalnoren.mbs.services.hdm.util.convert.Convert")
				.getMethod("convertToDCOProperty", Class.class, String.class, Object.class);
		return m.invoke(null,
				Program.type("com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods.ProgrammableAppliance"), property, value);
	}

	@Test
	public void aTextValueBecomesThePropertyType() throws Exception {
		// The returned context is unused; the call only comes before the type lookups.
		Program.context();
		// The surrounding spaces are dropped: " 90 " becomes Integer 90 for the duration property.
		assertEquals(Integer.valueOf(90), convert("duration", " 90 "));
	}

	@Test
	public void aPropertyWithoutSetterIsRefused() throws Exception {
		Program.context();
		try {
			convert("colour", "red");
			fail("converted a property the device class has no setter for");
		} catch (final InvocationTargetException e) {
			// colour has no setter on the device class, so the conversion fails with
			// NoSuchMethodException.
			assertTrue(e.getCause().toString(), e.getCause() instanceof NoSuchMethodException);
		}
	}

	@Test
	public void bothZoneUtilitiesRefuseAHandlerWithoutTopics() throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.hdm.util.event.ZoneUtility", null);
		// Exactly two ZoneUtility services are expected, one for each utility part.
		assertEquals(2, refs.length);
		// Returns null for every method; it never needs to answer, since the registration must
		// fail.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (p, m, a) -> null);
		for (final ServiceReference<?> ref : refs) {
			final Object utility = Program.context().getService(ref);
			try {
				// An empty topic array, with the remaining arguments null, null and false.
				Program.call(utility, "registerEventHandler", handler, new String[0], null, null, false);
				fail("registered a handler without topics");
			} catch (final InvocationTargetException e) {
				assertTrue(e.getCause().toString(), e.getCause() instanceof IllegalArgumentException);
			}
		}
	}

	@Test
	public void aReadOnlyHomeDevicePermissionCollectionTakesNoMore() throws Exception {
		Program.context();
		final Permission permission = (Permission) Program.type("com.zalnoren.mbs.services.hdm.HomeDevicePermission")
				.getConstructor(String.class, String.class).newInstance(null, "device");
		final PermissionCollection collection = permission.newPermissionCollection();
		collection.setReadOnly();
		try {
			collection.add(permission);
			fail("a read-only collection took a permission");
		} catch (final SecurityException e) {
			// as PermissionCollection asks of a read-only collection
		}
		// The refused add leaves the collection empty.
		assertFalse(collection.elements().hasMoreElements());
	}

	@Test
	public void aUidListKeepsTheEscapedCommaOfAUid() throws Exception {
		Program.context();
		final Class<?> type = Program.type("com.zalnoren.mbs.services.hdm.HomeDevicePermission");
		// The name lists two uids: zb:1\,2 with its comma escaped, and knx:3.
		final Permission granted = (Permission) type.getConstructor(String.class, String.class).newInstance("[zb:1\\,2,knx:3]", "get");
		final Permission request = (Permission) type.getConstructor().newInstance();
		final Hashtable<String, Object> device = new Hashtable<String, Object>();
		device.put("UID", "zb:1,2");
		// The request carries device UID zb:1,2; implies holds only if the escaped comma stayed
		// inside the granted uid instead of splitting it into zb:1 and 2.
		type.getMethod("setDeviceProperties", Dictionary.class, String.class).invoke(request, device, "get");
		assertTrue(granted.implies(request));
	}
}
