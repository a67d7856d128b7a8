/*
 * Registers two permission provider proxies, one that stores what add hands it and one that
 * answers null to everything, then checks the admin against them. Add must reach the storing
 * provider, and get for installer must return just its list. Get for a role that no provider
 * answers must be an empty list. The JSON form of a permission is checked too, and both
 * registrations are removed in finally.
 */
package com.hg.osgi.fwk.services.permissionext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The permission admin that the program hands to other parts, in front of their providers. */
public class PermissionExtAdminTest {

	@Test
	public void addReachesTheProvidersAndGetMergesThemSkippingOneWithoutAnswer() throws Exception {
		final List<Object> stored = new ArrayList<Object>();
		final Object keeping = Program.implement("com.hg.osgi.fwk.services.permissionext.PermissionExtProvider",
				(proxy, m, args) -> {
					if (m.getName().equals("add")) {
						// args[0] is the role name and args[1] the permission.
						stored.add(args[1]);
					}
					if (m.getName().equals("getPermissions")) {
						// Returns a copy of the stored list for installer and null for any other
						// role, the same null the silent provider gives.
						return "installer".equals(args[0]) ? new ArrayList<Object>(stored) : null;
					}
					return basics(proxy, m.getName(), args);
				});
		final Object silent = Program.implement("com.hg.osgi.fwk.services.permissionext.PermissionExtProvider",
				(proxy, m, args) -> basics(proxy, m.getName(), args));
		final ServiceRegistration<?> r1 = Program.context()
				.registerService("com.hg.osgi.fwk.services.permissionext.PermissionExtProvider", keeping, null);
		final ServiceRegistration<?> r2 = Program.context()
				.registerService("com.hg.osgi.fwk.services.permissionext.PermissionExtProvider", silent, null);
		try {
			final Object admin = Program.service("com.hg.osgi.fwk.services.permissionext.PermissionExtAdmin");
			final Object permission = Program.type("com.hg.osgi.fwk.services.permissionext.PermissionExt")
					.getConstructor(boolean.class, String.class, String.class, String.class, String[].class, String.class)
					.newInstance(true, "get", "", "P1", new String[] { "java.util.PropertyPermission" }, "user.dir");
			Program.call(admin, "add", "installer", permission);
			// Only the storing provider answers for installer, so the merged list holds the one
			// permission despite the silent provider's null.
			assertEquals(Arrays.asList(permission), Program.call(admin, "get", "installer"));
			assertTrue(((List<?>) Program.call(admin, "get", "guest")).isEmpty());
			// The perms field is the permission in policy syntax: class, quoted target, quoted
			// action, all in parentheses.
			assertEquals("{\"name\":\"P1\",\"description\":\"\",\"perms\":\"(java.util.PropertyPermission \\\"user.dir\\\" \\\"get\\\")\"}",
					Program.call(permission, "getEncoded"));
		} finally {
			r1.unregister();
			r2.unregister();
		}
	}

	/** What a proxy answers to Object's methods; null to the rest. */
	static Object basics(final Object proxy, final String method, final Object[] args) {
		if (method.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (method.equals("equals")) {
			return proxy == args[0];
		}
		return method.equals("toString") ? "test proxy" : null;
	}
}
