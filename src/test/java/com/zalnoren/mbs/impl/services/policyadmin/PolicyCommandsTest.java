/*
 * Drives the policy console commands as typed text through Program.command and checks the text
 * they print. Each test first calls PolicyAdminTest.policyAdmin(), then creates functions,
 * identities or groups under ids ending in RUN, and the later commands in the same test refer back
 * to those ids. Assertions pass the whole output as the message, so a failure shows what the
 * command printed.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Program;

/** The "policy" console commands (400_services), typed at the console. */
public class PolicyCommandsTest {

	/**
	 * The current nanosecond time in base 36, added to each id so the ids one run creates are
	 * unlikely to clash with ids left in the store by another run.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	@Test
	public void createsAFunctionAndAnIdentityAndGrantsIt() throws Exception {
		PolicyAdminTest.policyAdmin();
		// The -f function's perms field holds the permission text, and create echoes it back, so
		// the output is checked for that permission.
		final String function = Program.command("policy.create -f -t perms -id all-" + RUN
				+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
		assertTrue(function, function.contains("(java.security.AllPermission)"));
		Program.command("policy.create -i -t useradmin -id carol-" + RUN + " {name:'Carol',description:'operator'}");

		// The -m argument names a function as id@type: the id created above followed by its type
		// perms. The output reports the grant as allowed and mutable.
		final String set = Program.command("policy.sp -t useradmin -id carol-" + RUN + " -m all-" + RUN + "@perms");
		assertTrue(set, set.contains("allow 'Everything' (mutable)"));
		final String list = Program.command("policy.ls -i -v -t useradmin -id carol-" + RUN);
		assertTrue(list, list.contains("carol-" + RUN) && list.contains("allow 'Everything'"));
	}

	@Test
	public void listingGroupsWithoutSearchTermsLeavesOutPlainIdentities() throws Exception {
		PolicyAdminTest.policyAdmin();
		Program.command("policy.create -i -t useradmin -id erin-" + RUN + " {name:'Erin',description:'member'}");
		Program.command("policy.create -g -t useradmin -id staff-" + RUN + " {name:'Staff',description:'group'}");
		// Listing with -g and no id or search terms must show the group and leave out the identity
		// created just before it.
		final String list = Program.command("policy.ls -g -t useradmin");
		assertTrue(list, list.contains("staff-" + RUN) && !list.contains("erin-" + RUN));
	}

	@Test
	public void aFunctionWithoutItsTypeIsRefused() throws Exception {
		PolicyAdminTest.policyAdmin();
		Program.command("policy.create -i -t useradmin -id dave-" + RUN + " {name:'Dave',description:'guest'}");
		// The function is given as a bare word with no @type part, which sp rejects as an invalid
		// encoded function.
		final String out = Program.command("policy.sp -t useradmin -id dave-" + RUN + " everything");
		assertTrue(out, out.contains("Error! Invalid encoded function: everything"));
	}
}
