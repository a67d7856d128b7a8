/*
 * Checks parts of the installation REST layer inside the running framework, reaching bundle
 * classes only by name through Program. One test drives the settings resources over HTTP, retrying
 * while they still answer 404. Another registers a proxied event handler and reposts an
 * installation event until it comes back under the REST topic. One looks up the exception mapper
 * component and feeds it each installation exception through status, and the last runs the
 * installation validator directly on built entities.
 */
package com.welvera.knxng.services.rest.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The installation REST part as the start joins it: its event dispatcher republishes the
 * installation manager's events under the REST topics, its exception mapper turns installation
 * errors into HTTP statuses, and the installation rules reject what is too long.
 */
public class InstallationRestTest {

	/** The user settings and rocker settings resources (179) keep what they are given, through their managers (195). */
	@Test
	public void theUserAndRockerSettingsAreStoredAndReadBack() throws Exception {
		// One login cookie serves every request in this test.
		final String cookie = Program.login();
		Object[] put = null;
		// the resources are published a while after their managers came
		for (int i = 0; i < 100 && (put == null || Integer.valueOf(404).equals(put[0])); i++, Thread.sleep(put[0].equals(404) ? 200 : 0)) {
			put = Program.http("PUT", "/v1/system/usersettings", "{\"hasbrowsedwizard\":true}", cookie);
		}
		assertEquals(put[1].toString(), 204, put[0]);
		assertTrue(Program.http("GET", "/v1/system/usersettings", null, cookie)[1].toString().contains("\"hasbrowsedwizard\":true"));
		assertEquals(204, Program.http("PUT", "/v1/system/rockersettings", "{\"rockeractivated\":false}", cookie)[0]);
		assertTrue(Program.http("GET", "/v1/system/rockersettings", null, cookie)[1].toString().contains("\"rockeractivated\":false"));
	}

	@Test
	public void anAddedInstallationIsRepublishedOnTheRestTopic() throws Exception {
		// The program brings its own event admin: events and handlers are of the bundle's classes.
		final BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(10);
		// handleEvent queues the event; hashCode and equals are answered by identity so the proxy
		// acts as one distinct object, and every other method, handleEvent included, returns null.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				received.add(args[0]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		// The wildcard takes every subtopic of the REST root, so only republished events arrive
		// and not the posted one, whose topic lies elsewhere.
		props.put("event.topics", "com/welvera/server/installation/*");
		final ServiceRegistration<?> registration = Program.context()
				.registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			final Object eventAdmin = Program.service("org.osgi.service.event.EventAdmin");
			final Object added = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
					.newInstance("com/welvera/knxng/services/installation/InstallationEvent/ADDED",
							Collections.singletonMap("Id", 42L));
			Object event = null;
			// The event is reposted on each of up to 50 rounds, waiting 200 ms each, since a post
			// made before the dispatcher listens is not delivered to it.
			for (int i = 0; i < 50 && event == null; i++) {
				Program.call(eventAdmin, "postEvent", added);
				event = received.poll(200, TimeUnit.MILLISECONDS);
			}
			assertNotNull("no REST event", event);
			assertEquals("com/welvera/server/installation/ADDED", Program.call(event, "getTopic"));
			// The Id property must survive republishing unchanged as the Long 42.
			assertEquals(42L, Program.call(event, "getProperty", "Id"));
		} finally {
			// Unregistering in finally stops the handler from collecting events in later tests.
			registration.unregister();
		}
	}

	@Test
	public void installationErrorsBecomeHttpStatuses() throws Exception {
		Object mapper = null;
		for (int i = 0; i < 50 && mapper == null; i++) {
			// getAllServiceReferences returns null when no service matches the component.name
			// filter; the loop tries 50 times and still sleeps 100 ms after a hit.
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("javax.ws.rs.ext.ExceptionMapper",
					"(component.name=com.welvera.knxng.services.rest.installation.impl.InstallationExceptionMapper)");
			mapper = refs == null ? null : Program.context().getService(refs[0]);
			Thread.sleep(100);
		}
		assertNotNull("mapper not registered", mapper);
		final String exceptions = "com.welvera.knxng.services.installation.exception.";
		assertEquals(400, status(mapper, exceptions + "InstallationValidationException"));
		assertEquals(404, status(mapper, exceptions + "InstallationNotFoundException"));
		assertEquals(409, status(mapper, exceptions + "InstallationExistException"));
		assertEquals(500, status(mapper, exceptions + "InstallationConfigException"));
	}

	private static int status(final Object mapper, final String exception) throws Exception {
		// Each installation exception class must offer a String constructor; it is built by name
		// since it belongs to the bundle.
		final Object e = Program.type(exception).getConstructor(String.class).newInstance("test");
		return (Integer) Program.call(Program.call(mapper, "toResponse", e), "getStatus");
	}

	@Test
	public void anInstallationWithATooLongCustomerNameIsRejected() throws Exception {
		final Object installation = Program.type("com.welvera.knxng.services.installation.entity.Installation")
				.getConstructor(String.class).newInstance("Home");
		final Object customer = Program.type("com.welvera.knxng.services.installation.entity.Customer").newInstance();
		Program.call(installation, "setCustomer", customer);
		final Object validator = Program.type("com.welvera.knxng.services.installation.validation.impl.InstallationValidator")
				.newInstance();
		// "Ann" must pass: an exception here would fail the test before the long name is tried.
		Program.call(customer, "setName", "Ann");
		Program.call(validator, "validate", installation);
		// new char[101] holds 101 NUL characters, and replacing them gives 101 x's, one past the
		// accepted length.
		Program.call(customer, "setName", new String(new char[101]).replace('\0', 'x'));
		try {
			Program.call(validator, "validate", installation);
			fail("a 101 character name passed");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().toString(), e.getCause().getMessage().contains("name"));
		}
	}
}
