/*
 * Drives the remote management handlers in two ways: directly, through the services they register,
 * and over HTTP, by posting JSON-RPC to /remote/json-rpc with a login cookie. Handler services are
 * found by class name and filter, polling until they appear. Where a handler needs a backing
 * service (DmtAdmin, BackupAdmin), the test registers a dynamic proxy first and unregisters it in
 * finally. Names created in the shared framework carry the RUN suffix, and configurations are
 * deleted again, so runs don't clash.
 */
package com.zalnoren.mbs.impl.services.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The remote management handlers that the JSON-RPC gateway exports: user admin (411), resource
 * provider (410), DMT (407), backup (405) and configuration admin (406), each over the service it hands on.
 */
public class RemoteHandlersTest {

	/**
	 * Base-36 nanoTime stamp appended to user, group and pid names. For example, a nanoTime of
	 * 1296 gives "100".
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s). getAllServiceReferences returns null when
	 * nothing matches, which is what the loop tests. The sleep sits in the for-update, so it only
	 * runs after a miss. On a hit, the first reference's service is returned; when time runs out,
	 * an AssertionError names the class and filter.
	 */
	private static Object service(final String name, final String filter) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(name, filter);
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no " + name + " " + filter);
	}

	@Test
	public void userAdminHandlerCreatesUsersAndGroups() throws Exception {
		final Object ua = service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler", null);
		Program.call(ua, "createUser", "ua-" + RUN, "pw");
		Program.call(ua, "createGroup", "staff-" + RUN);
		// addMember answers true once the user has been put into the group.
		assertEquals(true, Program.call(ua, "addMember", "staff-" + RUN, "ua-" + RUN));
		assertArrayEquals(new String[] { "staff-" + RUN }, (String[]) Program.call(ua, "getMembership", "ua-" + RUN));
		// A user that was never created yields null, not an empty array.
		assertNull(Program.call(ua, "getMembership", "nobody-" + RUN));
	}

	@Test
	public void userAdminHandlerCreatesAndListsAUserOverJsonRpc() throws Exception {
		// The session cookie from Program.login must go with every JSON-RPC post.
		final String cookie = Program.login();
		// The "UA/" prefix selects the user admin handler; params are createUser's positional
		// arguments.
		Object[] r = Program.http("POST", "/remote/json-rpc",
				"{\"id\":1,\"method\":\"UA/createUser\",\"params\":[\"rpc-" + RUN + "\",\"pw\"]}", cookie);
		// r[0] is the HTTP status and r[1] the body; the body is passed as the assertion message,
		// so a failure shows what came back.
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("\"name\":\"rpc-" + RUN + "\""));
		r = Program.http("POST", "/remote/json-rpc", "{\"id\":2,\"method\":\"UA/getUsers\",\"params\":[]}", cookie);
		// The getUsers reply is a JSON object whose text includes the user just created.
		assertTrue(r[1].toString(), r[1].toString().startsWith("{") && r[1].toString().contains("\"rpc-" + RUN + "\""));
	}

	@Test
	public void resourceProviderHandlerHandsTheLocaleOn() throws Exception {
		// the started provider, with a text of its own for the locale de_AT
		final Object provider = service("com.zalnoren.util.resprovider.ResourceProvider", "(component.name=*)");
		// Adds a resource bundle texts_de_AT with one key; the finally block removes it so later
		// tests see the provider unchanged.
		Program.call(provider, "setResources", "texts_de_AT", "greeting=Servus");
		try {
			// The handler is registered as a plain Object and is told apart only by service.pid
			// RP.
			final Object rp = service("java.lang.Object", "(service.pid=RP)");
			assertTrue(java.util.Arrays.asList((String[]) Program.call(rp, "getTypes")).contains("texts_de_AT"));
			final Class<?> locale = Program.type("com.zalnoren.mbs.impl.services.remote.rphandler.structures.Locale");
			// The handler's own Locale structure, built from language, country and an empty
			// variant.
			final Object deAt = locale.getConstructor(String.class, String.class, String.class).newInstance("de", "AT", "");
			// getString is found by its exact signature. Base name texts with locale de_AT
			// resolves to the texts_de_AT bundle added above, so "Servus" comes back.
			assertEquals("Servus", rp.getClass().getMethod("getString", String[].class, String.class, locale, String[].class)
					.invoke(rp, new String[] { "texts" }, "greeting", deAt, null));
		} finally {
			Program.call(provider, "removeResources", "texts_de_AT");
		}
	}

	@Test
	public void dmtHandlerReadsNodesOfItsSessions() throws Exception {
		final Class<?> data = Program.type("org.osgi.service.dmt.DmtData");
		// getNodeValue returns a string DmtData of "value of " plus the path asked for; every
		// method not listed returns null.
		final Object session = Program.implement("org.osgi.service.dmt.DmtSession", (proxy, m, args) -> {
			switch (m.getName()) {
			case "getState":
				return 0; // STATE_OPEN
			case "getSessionId":
				return 42;
			case "getNodeValue":
				return data.getConstructor(String.class).newInstance("value of " + args[0]);
			default:
				return null;
			}
		});
		// Registered with no properties; every getSession call returns the one session proxy,
		// whatever its arguments.
		final ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.dmt.DmtAdmin",
				Program.implement("org.osgi.service.dmt.DmtAdmin",
						(proxy, m, args) -> m.getName().equals("getSession") ? session : null),
				new Hashtable<String, Object>());
		try {
			final Object dmt = service("com.zalnoren.mbs.services.remote.dmt.Dmt", null);
			// The handler returns the id of the session it obtained, which is the proxy's 42.
			assertEquals(42, Program.call(dmt, "getSession", null, "./Settings", 1));
			// Node values are read by session id; the path is handed on to the proxy, which
			// prefixes it.
			final Object value = Program.call(dmt, "getNodeValue", 42, "./Settings/a");
			assertEquals(4, Program.call(value, "getFormat")); // FORMAT_STRING
			assertEquals("value of ./Settings/a", Program.call(value, "getValue"));
			try {
				// Id 7 names no session the handler opened, so the call fails with an exception
				// carrying error code -32602.
				Program.call(dmt, "commit", 7);
				fail("a session that was never opened");
			} catch (final InvocationTargetException e) {
				assertEquals(-32602, Program.call(e.getCause(), "getErrorCode"));
			}
		} finally {
			// Removed even when an assertion fails, so later tests don't find this DmtAdmin.
			reg.unregister();
		}
	}

	@Test
	public void backupHandlerBacksUpThroughTheBackupAdmin() throws Exception {
		final Class<?> status = Program.type("com.zalnoren.mbs.services.backup.BackupStatus");
		// A MultiBackupStatus of 0 with an empty BackupStatus array; the array parameter type is
		// taken from the class of an empty instance.
		final Object none = Program.type("com.zalnoren.mbs.services.backup.MultiBackupStatus")
				.getConstructor(int.class, Array.newInstance(status, 0).getClass()).newInstance(0, Array.newInstance(status, 0));
		// The proxy's backup method always returns that status; every other method returns null.
		final ServiceRegistration<?> reg = Program.context().registerService("com.zalnoren.mbs.services.backup.BackupAdmin",
				Program.implement("com.zalnoren.mbs.services.backup.BackupAdmin",
						(proxy, m, args) -> m.getName().equals("backup") ? none : null),
				new Hashtable<String, Object>());
		// the handler looks the backup admin up at its start
		final BundleActivator backup = (BundleActivator) Program.type("com.zalnoren.mbs.impl.services.remote.backup.Activator")
				.newInstance();
		// Started only after the admin registration above, so its lookup finds the proxy.
		backup.start(Program.bundle().getBundleContext());
		try {
			final Object remote = service("com.zalnoren.mbs.services.remote.json.RemoteService", "(service.pid=BACKUP)");
			final Class<?> json = Program.type("org.json.JSONArray");
			// handleRequest takes the method name, a JSONArray of parameters and a third argument,
			// here null; one empty object is enough parameters for backup.
			final Object done = Program.call(remote, "handleRequest", "backup",
					json.getConstructor(String.class).newInstance("[{}]"), null);
			assertTrue(done.toString(), done.toString().contains("\"status\":0"));
			// With an empty parameter array, the handler answers an error array ('#error', then
			// the message) instead of throwing.
			final Object noArgs = Program.call(remote, "handleRequest", "backup", json.newInstance(), null);
			assertEquals("[\"#error\",\"Not enough arguments\"]", noArgs.toString());
		} finally {
			// Stopped before the admin is unregistered, the reverse of the set-up order.
			backup.stop(Program.bundle().getBundleContext());
			reg.unregister();
		}
	}

	@Test
	public void caHandlerCreatesReadsAndDeletesConfigurations() throws Exception {
		final Object ca = service("com.zalnoren.mbs.impl.services.remote.cahandler.ConfigurationAdminRPCHandler", "(service.pid=CA)");
		final String pid = "test.ca." + RUN;
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("answer", 42);
		// Arguments are the pid, null and the properties; true means the configuration was made.
		assertEquals(true, Program.call(ca, "createConfiguration", pid, null, props));
		assertEquals(42, ((java.util.Dictionary<?, ?>) Program.call(ca, "getConfigurationProperties", pid)).get("answer"));
		// The filter matches only this run's pid, so exactly one pid comes back.
		assertArrayEquals(new String[] { pid }, (String[]) Program.call(ca, "listConfigurationPids", "(service.pid=" + pid + ")"));
		assertEquals(true, Program.call(ca, "deleteConfiguration", pid));
		// After the delete, the pid has no properties: null, not an empty dictionary.
		assertNull(Program.call(ca, "getConfigurationProperties", pid));
	}

	@Test
	public void caHandlerCreatesAndChangesAConfigurationOverJsonRpc() throws Exception {
		final String cookie = Program.login();
		final String pid = "test.ca.rpc." + RUN;
		// The first %s is the CA method and the second the parameters after the pid. For example,
		// createConfiguration with null,{"answer":42} gives params [pid,null,{"answer":42}].
		final String call = "{\"id\":1,\"method\":\"CA/%s\",\"params\":[\"" + pid + "\",%s]}";
		Object[] r = Program.http("POST", "/remote/json-rpc", String.format(call, "createConfiguration", "null,{\"answer\":42}"), cookie);
		assertTrue(r[1].toString(), r[1].toString().contains("\"result\":true"));
		r = Program.http("POST", "/remote/json-rpc", String.format(call, "setConfigurationProperties", "{\"answer\":7,\"name\":\"x\"}"), cookie);
		assertTrue(r[1].toString(), r[1].toString().contains("\"result\":true"));
		// A bare string in place of a properties object is rejected with -32602 in the reply.
		r = Program.http("POST", "/remote/json-rpc", String.format(call, "setConfigurationProperties", "\"answer\""), cookie);
		assertTrue(r[1].toString(), r[1].toString().contains("-32602"));
		final Object ca = service("com.zalnoren.mbs.impl.services.remote.cahandler.ConfigurationAdminRPCHandler", "(service.pid=CA)");
		// Read and deleted before the asserts, so a failing assert leaves no configuration behind.
		final java.util.Dictionary<?, ?> props = (java.util.Dictionary<?, ?>) Program.call(ca, "getConfigurationProperties", pid);
		Program.call(ca, "deleteConfiguration", pid);
		// The rejected third call left the values of the second call in place.
		assertEquals(7, props.get("answer"));
		assertEquals("x", props.get("name"));
	}

	@Test
	public void caHandlerDoesNotCreateAConfigurationTwice() throws Exception {
		final Object ca = service("com.zalnoren.mbs.impl.services.remote.cahandler.ConfigurationAdminRPCHandler", "(service.pid=CA)");
		final String pid = "test.ca.twice." + RUN;
		assertEquals(true, Program.call(ca, "createConfiguration", pid, null));
		try {
			// A second create of the same pid answers false rather than throwing.
			assertEquals(false, Program.call(ca, "createConfiguration", pid, null));
		} finally {
			Program.call(ca, "deleteConfiguration", pid);
		}
	}
}
