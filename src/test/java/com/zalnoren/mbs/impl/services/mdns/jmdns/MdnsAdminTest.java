/*
 * Tests the mDNS admin service through reflection. Each test first polls the framework for the
 * admin, then either registers an instance and follows its status, registers an event handler
 * whose properties name a service type, or asks for a listing without a type. Status changes and
 * type listening happen after the call returns, so the tests poll in 100 ms steps, up to 100
 * tries, before asserting. Errors from the admin arrive wrapped in InvocationTargetException, and
 * the tests check the wrapped cause.
 */
package com.zalnoren.mbs.impl.services.mdns.jmdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The mDNS admin (367, API 481), the service the program hands to the parts that announce or look for
 * DNS-SD services: an instance announced on 127.0.0.1 becomes registered, its type is listened to, and a
 * registration that has ended takes no TXT record; an event handler naming a type in "reg.type.domain" makes the
 * admin listen to that type.
 */
public class MdnsAdminTest {

	/**
	 * Polls Program.service up to 100 times with a 100 ms sleep after each try, so a test waits
	 * about ten seconds for the admin before failing with "no MDNSAdmin".
	 */
	private static Object admin() throws Exception {
		Object admin = null;
		for (int i = 0; i < 100 && admin == null; i++, Thread.sleep(100)) {
			admin = Program.service("com.zalnoren.mbs.services.mdns.MDNSAdmin");
		}
		assertNotNull("no MDNSAdmin", admin);
		return admin;
	}

	/**
	 * Boxes the wanted status so it can be compared with the Object the reflective getStatus call
	 * returns; after 100 tries the final assertEquals reports the last status seen.
	 */
	private static void awaitStatus(final Object registration, final int status) throws Exception {
		for (int i = 0; i < 100 && !Integer.valueOf(status).equals(Program.call(registration, "getStatus")); i++) {
			Thread.sleep(100);
		}
		assertEquals(status, Program.call(registration, "getStatus"));
	}

	@Test
	public void anInstanceIsAnnouncedUntilUnregistered() throws Exception {
		final Object admin = admin();
		final Object descriptor = Program.type("com.zalnoren.mbs.services.mdns.ServiceDescriptor")
				.getConstructor(String.class, String.class, Map.class)
				.newInstance("probe", "_gwtest._tcp", Collections.singletonMap("model", "test"));
		// Constructors are looked up by exact parameter types, so the first parameter uses the
		// descriptor's runtime class; the two String arguments are left null.
		final Object instance = Program.type("com.zalnoren.mbs.services.mdns.ServiceInstance")
				.getConstructor(descriptor.getClass(), String.class, String.class, int.class, String.class, InetAddress[].class)
				.newInstance(descriptor, "local", null, 4711, null, new InetAddress[] { InetAddress.getByName("127.0.0.1") });
		final Object registration = Program.call(admin, "register", instance);
		awaitStatus(registration, 1);
		// The type is expected with the domain and a trailing dot appended, so "_gwtest._tcp" is
		// listed as "_gwtest._tcp.local.".
		assertTrue(((List<?>) Program.call(admin, "getServiceTypes")).contains("_gwtest._tcp.local."));
		// While the registration is live this update must not throw; the same call after
		// unregister must fail.
		Program.call(registration, "updateTXTRecord", Collections.singletonMap("model", "changed"));

		Program.call(registration, "unregister");
		awaitStatus(registration, 3);
		try {
			Program.call(registration, "updateTXTRecord", Collections.singletonMap("model", "late"));
			fail("an ended registration took a TXT record");
		} catch (final InvocationTargetException e) {
			assertEquals("com.zalnoren.mbs.services.mdns.MDNSException", e.getCause().getClass().getName());
		}
	}

	@Test
	public void anEventHandlerOfATypeMakesTheAdminListenToIt() throws Exception {
		final Object admin = admin();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The topic covers every ServiceInstance event, and reg.type.domain names the type the
		// admin should start listening to.
		props.put("event.topics", "com/zalnoren/mbs/services/mdns/ServiceInstance/*");
		props.put("reg.type.domain", "_gwwatch._tcp");
		// The handler answers hashCode with a constant and equals by identity, and returns null
		// for every other method.
		final ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.event.EventHandler",
				Program.implement("org.osgi.service.event.EventHandler", (p, m, a) -> m.getName().equals("hashCode") ? 4
						: m.getName().equals("equals") ? p == a[0] : null), props);
		try {
			List<?> types = null;
			for (int i = 0; i < 100; i++, Thread.sleep(100)) {
				types = (List<?>) Program.call(admin, "getServiceTypes");
				if (types.contains("_gwwatch._tcp.local.")) {
					break;
				}
			}
			// The message shows the last list read, so a failure shows which types the admin did
			// have.
			assertTrue(String.valueOf(types), types.contains("_gwwatch._tcp.local."));
		} finally {
			// Unregistering in finally keeps the handler out of later tests even when the
			// assertion fails.
			reg.unregister();
		}
	}

	@Test
	public void listingWithoutATypeIsRefused() throws Exception {
		try {
			// A null type with domain "local" must be rejected with IllegalArgumentException and
			// not with any other error.
			Program.call(admin(), "list", null, "local");
			fail("listed without a type");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof IllegalArgumentException);
		}
	}
}
