/*
 * Sets up, once for the class, a group, a user, a policy identity made current, and an application
 * provider proxy. It then checks the application admin through its console command and its service
 * API. Registrations are collected in a static list and removed after all tests. Because the admin
 * sees providers only after a while, the command output is polled until the expected id appears.
 */
package com.hg.osgi.fwk.services.applicationcapability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The application admin and its console commands, fed by an application provider and the current
 * user's role (the user admin extension reads it from the policy admin's identities of the thread).
 */
public class ApplicationAdminCommandsTest {

	/**
	 * Holds what registerProviderAndRole registered, so that unregister can remove it after the
	 * last test.
	 */
	private static final List<ServiceRegistration<?>> REGISTRATIONS = new ArrayList<ServiceRegistration<?>>();

	@BeforeClass
	public static void registerProviderAndRole() throws Exception {
		// read by the file application providers (041, 113) when the program starts
		System.setProperty("hagerpilot.minimum.front.version", "3.1");
		System.setProperty("com.welvera.domovea.application.minimum.client.version", "2.1");
		// The current user, as the user admin extension (105_impl) finds it: the policy identity of
		// this thread names a user whose "role" is the group "installer".
		final Object userAdmin = Program.service("org.osgi.service.useradmin.UserAdmin");
		// Each role is created only when missing, so a rerun in the same framework does not trip
		// over an existing role; 2 and 1 are the user admin's group and user role types.
		if (Program.call(userAdmin, "getRole", "installer") == null) {
			Program.call(userAdmin, "createRole", "installer", 2);
		}
		Object user = Program.call(userAdmin, "getRole", "app-installer");
		if (user == null) {
			user = Program.call(userAdmin, "createRole", "app-installer", 1);
		}
		// The role's properties are changed in place; "role" names the group whose capabilities
		// the listing shows.
		@SuppressWarnings("unchecked")
		final java.util.Dictionary<String, Object> userProps = (java.util.Dictionary<String, Object>) Program.call(user,
				"getProperties");
		userProps.put("name", "app-installer");
		userProps.put("role", "installer");
		Object policyAdmin = null;
		// Waits up to 100 tries of 100 ms for the policy admin, which may be registered after this
		// class starts.
		for (int i = 0; i < 100 && policyAdmin == null; i++) {
			policyAdmin = Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin");
			Thread.sleep(100);
		}
		Object identity = Program.call(policyAdmin, "getIdentity", "app-installer", "useradmin");
		if (identity == null) {
			identity = Program.call(policyAdmin, "createIdentity", "app-installer", "useradmin",
					"{name: \"app-installer\", description: \"test\"}");
		}
		// A one-element list makes the app-installer identity the only current one.
		Program.call(policyAdmin, "updateCurrentIdentities", Collections.singletonList(identity));
		// Two capability keys are given so the listing can show that only the installer one,
		// matching the current role, is printed.
		final Map<String, List<Object>> capabilities = new HashMap<String, List<Object>>();
		capabilities.put("installer", new ArrayList<Object>());
		capabilities.put("guest", new ArrayList<Object>());
		// The assertions below read app1 as the id, Probe as the name and 1.2.3 as the version of
		// this application.
		final Object application = Program.type("com.hg.osgi.fwk.services.applicationcapability.Application")
				.getConstructor(Map.class, String.class, String.class, String.class, String.class, String.class,
						String.class, Map.class)
				.newInstance(capabilities, "Test application", "app1", "Probe", "RUNNING", "/probe", "1.2.3",
						Collections.emptyMap());
		// The provider answers get with the single application and isAlive with true; Object's
		// methods go to basics so the proxy works as a service object.
		final Object provider = Program.implement("com.hg.osgi.fwk.services.applicationcapability.ApplicationProvider",
				(proxy, m, args) -> {
					if (m.getName().equals("get")) {
						return application;
					}
					if (m.getName().equals("isAlive")) {
						return true;
					}
					return basics(proxy, m.getName(), args);
				});
		REGISTRATIONS.add(Program.context().registerService(
				"com.hg.osgi.fwk.services.applicationcapability.ApplicationProvider", provider, null));
	}

	@AfterClass
	public static void unregister() {
		for (ServiceRegistration<?> registration : REGISTRATIONS) {
			registration.unregister();
		}
	}

	private static String listAll() throws Exception {
		String out = "";
		// Retries up to 50 times at 100 ms until app1 shows, since the admin may not have bound
		// the provider yet; the last output is returned either way so a failing assertion prints
		// it.
		for (int i = 0; i < 50 && !out.contains("id=app1"); i++) {
			out = Program.command("applicationadminCommands.listAll");
			Thread.sleep(100);
		}
		return out;
	}

	@Test
	public void listAllCommandPrintsTheApplicationWithTheCapabilitiesOfTheCurrentRoleOnly() throws Exception {
		final String out = listAll();
		assertTrue(out, out.contains("id=app1, name=Probe, version=1.2.3"));
		assertTrue(out, out.contains("installer=[]"));
		assertFalse(out, out.contains("guest"));
		// After listing, the application's version is expected as a system property keyed by its
		// name.
		assertEquals("1.2.3", System.getProperty("prm.platform.capability.software.version.Probe"));
	}

	@Test
	public void fileProvidersGiveTheApplicationOfTheBundleWithTheirMinimumClientVersions() throws Exception {
		String out = "";
		// Waits for the second file provider's entry, which may appear later than the gateway
		// entry.
		for (int i = 0; i < 50 && !out.contains("DomoveaV2_client"); i++) {
			out = Program.command("applicationadminCommands.listAll");
			Thread.sleep(100);
		}
		assertTrue(out, out.contains("id=gateway, name=gateway, version=1.0.0"));
		// The minimum client versions, 3.1 and 2.1, are the two system properties set in
		// registerProviderAndRole.
		assertTrue(out, out.contains("WelveraPilot_client=3.1"));
		assertTrue(out, out.contains("DomoveaV2_client=2.1"));
	}

	@Test
	public void filtersMatchOnPartOfTheNameAndAnUnknownIdGivesNothing() throws Exception {
		listAll();
		final Object admin = Program.service("com.hg.osgi.fwk.services.applicationcapability.ApplicationAdmin");
		// "rob" is only part of the name Probe, so this shows the name filter matches substrings
		// and finds only app1.
		assertEquals(1, ((List<?>) Program.call(admin, "get", Collections.singletonMap("name", "rob"))).size());
		assertTrue(((List<?>) Program.call(admin, "get", Collections.singletonMap("id", "nope"))).isEmpty());
		// An empty id gives null rather than an exception.
		assertNull(Program.call(admin, "getById", ""));
		assertFalse((Boolean) Program.call(admin, "isAlive", "nope"));
		assertTrue((Boolean) Program.call(admin, "isAlive", "app1"));
	}

	/** What a proxy answers to Object's methods; null to the rest. */
	static Object basics(final Object proxy, final String method, final Object[] args) {
		// Identity-based hashCode and equals let the proxy serve as a key in the framework's
		// collections; toString gets a fixed text and any other method gets null.
		if (method.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (method.equals("equals")) {
			return proxy == args[0];
		}
		return method.equals("toString") ? "test proxy" : null;
	}
}
