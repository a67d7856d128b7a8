/*
 * Drives the installation REST resource over HTTP with a logged-in session and checks each
 * answer's status code and JSON body by plain text search. Ids are taken from response bodies, so
 * that later calls address the same installation. Opening is checked by registering a switcher
 * listener and an event handler as OSGi services. Both write into one shared queue, which is
 * drained until every expected entry has arrived or nothing comes for 10 s. Each registration is
 * undone in a finally block, so no listener or handler outlives its test.
 */
package com.welvera.knxng.services.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The installation manager and switcher (192) behind the installation REST resource (180) on
 * 127.0.0.1: installations are added, listed, read, copied and deleted, opening one runs the
 * switcher listeners and posts the OPENED event, and an unknown or invalid installation is refused.
 */
public class InstallationManagerTest {

	/**
	 * Every item path is this base plus "/" and an id, for example
	 * "/v1/system/installations/17/open".
	 */
	private static final String PATH = "/v1/system/installations";

	@Test
	public void addedInstallationIsListedAndReadBack() throws Exception {
		final String id = add("Cottage");
		final Object[] read = request("GET", PATH + "/" + id, null);
		// The body is the assertion message, so a failing status shows what the server answered.
		assertEquals(read[1].toString(), 200, read[0]);
		// A substring match, so it holds only while the JSON is written with no spaces around the
		// colon.
		assertTrue(read[1].toString(), read[1].toString().contains("\"name\":\"Cottage\""));
		final Object[] list = request("GET", PATH, null);
		assertEquals(200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().contains("\"id\":\"" + id + "\""));
	}

	@Test
	public void openingRunsTheSwitcherListenersAndPostsOpened() throws Exception {
		final String id = add("Villa");
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		// Only "on…" methods are recorded, each with its first argument, as in "onBeforeOpening
		// 17".
		final Object listener = Program.implement("com.welvera.knxng.services.installation.InstallationSwitcherListener",
				(proxy, m, args) -> {
					if (m.getName().startsWith("on")) {
						calls.add(m.getName() + " " + args[0]);
					}
					// hashCode and equals are answered by identity so the service registry can
					// hold and compare the proxy; every other method returns null.
					return m.getName().equals("hashCode") ? System.identityHashCode(proxy)
							: m.getName().equals("equals") ? proxy == args[0] : null;
				});
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				// Recorded as topic, a space and the event's "Id" property, so it can be compared
				// with the listener entries in one list.
				calls.add(Program.call(args[0], "getTopic") + " " + Program.call(args[0], "getProperty", "Id"));
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		// Limits delivery to the OPENED topic, so other installation events do not fill the queue.
		props.put("event.topics", "com/welvera/knxng/services/installation/InstallationEvent/OPENED");
		final ServiceRegistration<?> listening = Program.context()
				.registerService("com.welvera.knxng.services.installation.InstallationSwitcherListener", listener, null);
		final ServiceRegistration<?> handling = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			assertEquals(204, request("POST", PATH + "/" + id + "/open", null)[0]);
			// Checked with containsAll, so the order of these three entries is not asserted.
			final List<String> expected = Arrays.asList("onBeforeOpening " + id, "onAfterOpening " + id,
					"com/welvera/knxng/services/installation/InstallationEvent/OPENED " + id);
			final List<String> seen = new ArrayList<String>();
			// Stops once all expected entries are seen, or when poll gives null after 10 s of
			// silence; extra entries are kept but do not matter.
			for (String call; !seen.containsAll(expected) && (call = calls.poll(10, TimeUnit.SECONDS)) != null;) {
				seen.add(call);
			}
			assertTrue(seen.toString(), seen.containsAll(expected));
			// After a successful open, the current installation must be the one just opened.
			final Object[] current = request("GET", PATH + "/current", null);
			assertTrue(current[1].toString(), current[1].toString().contains("\"id\":\"" + id + "\""));
		} finally {
			listening.unregister();
			handling.unregister();
		}
	}

	@Test
	public void copyIsANewInstallationAndDeletedOneIsGone() throws Exception {
		final String id = add("Barn");
		final Object[] copy = request("POST", PATH + "/" + id + "/copy", null);
		assertEquals(copy[1].toString(), 200, copy[0]);
		// The copy's name is the source name with "-copy" appended: "Barn" becomes "Barn-copy".
		assertTrue(copy[1].toString(), copy[1].toString().contains("\"name\":\"Barn-copy\""));
		final String copyId = id(copy[1].toString());
		assertNotEquals(id, copyId);

		// Only the copy is deleted; the original must still answer 200, so deleting one does not
		// touch the other.
		assertEquals(204, request("DELETE", PATH + "/" + copyId, null)[0]);
		// a deleted installation, like any unknown one, is not found
		assertEquals(404, request("GET", PATH + "/" + copyId, null)[0]);
		assertEquals(200, request("GET", PATH + "/" + id, null)[0]);
	}

	@Test
	public void anInstallationWithATooLongNameIsRefused() throws Exception {
		// The array holds 101 '\0' characters, and replace turns them into 101 'x', so the name is
		// 101 characters long.
		final String name = new String(new char[101]).replace('\0', 'x');
		assertEquals(400, request("POST", PATH, "{\"name\":\"" + name + "\"}")[0]);
	}

	@Test
	public void anExportWithAModeThatIsNoNumberLeavesTheNextExportFreeToRun() throws Exception {
		assertEquals(204, request("POST", PATH + "/" + add("Loft") + "/open", null)[0]);
		final Object exports = Program.service("com.welvera.knxng.services.easyexport.ExportManager", null);
		final BlockingQueue<Object> running = new LinkedBlockingQueue<Object>();
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				running.add(args[0]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", "com/welvera/services/export/ExportEvent/RUNNING");
		final ServiceRegistration<?> handling = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			try {
				// The reflective call wraps what export throws in an InvocationTargetException, so
				// the cause is checked; fail is reached only if nothing is thrown.
				Program.call(exports, "export", new HashMap<String, String>(Collections.singletonMap("ExportMode", "usb")));
				fail("a mode that is no number is refused");
			} catch (final InvocationTargetException e) {
				assertEquals(NumberFormatException.class, e.getCause().getClass());
			}
			try {
				// Mode "0" is a number; its failure is ignored because only the RUNNING event is
				// checked.
				Program.call(exports, "export", new HashMap<String, String>(Collections.singletonMap("ExportMode", "0")));
			} catch (final InvocationTargetException e) {
				// the file export may fail here; it ran all the same
			}
			// A RUNNING event within 10 s shows the refused export did not leave the manager
			// behaving as if an export were running.
			assertNotNull("the next export was refused as if one were running", running.poll(10, TimeUnit.SECONDS));
		} finally {
			handling.unregister();
			// Runs even when an assertion fails, before the next test.
			Program.call(exports, "clean");
		}
	}

	/** Adds an installation of the given name through the REST resource and returns its id. */
	private static String add(final String name) throws Exception {
		final Object[] added = request("POST", PATH, "{\"name\":\"" + name + "\"}");
		assertEquals(added[1].toString(), 200, added[0]);
		return id(added[1].toString());
	}

	private static String id(final String json) {
		// Matches the "id" key, optional spaces, and a quoted, possibly negative integer; only the
		// first match counts, so on a list body this is the first id. For example, {"id":"-42"}
		// gives "-42".
		final Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(-?\\d+)\"").matcher(json);
		assertTrue(json, id.find());
		return id.group(1);
	}

	private static Object[] request(final String method, final String path, final String body) throws Exception {
		// Element 0 is compared with status codes and element 1 is read as the body; a login is
		// fetched for every request.
		return Program.http(method, path, body, Program.login());
	}
}
