/*
 * Constructs the program's DeploymentAdminPermission reflectively from a filter and an action
 * list, then checks implies. The granted filter must cover the asked name and signer chain, and
 * the granted actions must include every asked one. A '-' inside a signer chain, rather than at
 * its start, is rejected when the permission is constructed.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import org.junit.Test;

import bundle.Program;

/** The deployment admin permissions (348_security): name and signer filters, and their actions. */
public class DeploymentPermissionTest {

	private static Permission permission(final String filter, final String actions) throws Exception {
		return (Permission) Program.type("com.zalnoren.mbs.impl.services.deploymentadmin.security.DeploymentAdminPermission")
				.getConstructor(String.class, String.class).newInstance(filter, actions);
	}

	@Test
	public void signerChainAndNameDecideWhatIsImplied() throws Exception {
		// The granted chain starts with '-', which stands for any certificates ahead of the given
		// root. A two-certificate chain ending in that root is implied. A chain ending in another
		// root, a name outside acme.*, or the ungranted uninstall action is not.
		final Permission granted = permission("(&(name=acme.*)(signer=-; CN=Acme Root, O=Acme))", "install, list");
		assertTrue(granted.implies(permission("(&(name=acme.lights)(signer=CN=Dev, O=Acme; CN=Acme Root, O=Acme))", "list")));
		assertFalse(granted.implies(permission("(&(name=acme.lights)(signer=CN=Dev, O=Acme; CN=Other Root, O=Other))", "list")));
		assertFalse(granted.implies(permission("(&(name=other.lights)(signer=CN=Acme Root, O=Acme))", "list")));
		assertFalse(granted.implies(permission("(&(name=acme.lights)(signer=CN=Acme Root, O=Acme))", "uninstall")));
	}

	@Test
	public void aNameFilterImpliesOnlyTheNamesItCovers() throws Exception {
		assertTrue(permission("(name=*.lights)", "list").implies(permission("(name=acme.lights.lights)", "list")));
		// A name filter does not imply "*", which covers every package, although "*" does imply a
		// name filter.
		assertFalse(permission("(name=acme.*)", "list").implies(permission("*", "list")));
		assertTrue(permission("*", "list").implies(permission("(name=acme.lights)", "list")));
	}

	@Test
	public void aWildcardChainInTheMiddleIsRefused() throws Exception {
		try {
			permission("(signer=CN=A; -; CN=Root)", "list");
			fail("'-' was taken in the middle of a chain");
		} catch (final InvocationTargetException e) {
			assertEquals(IllegalArgumentException.class, e.getCause().getClass());
			assertEquals("'-' is not allowed in the middle of the chain", e.getCause().getMessage());
		}
	}
}
