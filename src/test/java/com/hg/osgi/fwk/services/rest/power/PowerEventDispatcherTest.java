/*
 * Checks that the power event dispatcher turns a power-up event into a REST power-source event
 * with the same source property. With no event admin in the program, the test registers its own
 * top-ranked EventAdmin that records posted events and calls the dispatcher's handleEvent
 * directly. Otherwise it listens on the REST topic with a handler and posts through the existing
 * admin. Either way the outgoing event lands in one queue, read with a five-second timeout.
 */
package com.hg.osgi.fwk.services.rest.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** Power source events are sent on to the REST clients under the REST power source topics. */
public class PowerEventDispatcherTest {

	private static final String POWER_UP = "com/welvera/osgi/fw/services/powermanager/PowerEvent/UP";
	private static final String REST_UP = "com/welvera/server/powersource/UP";

	@Test
	public void powerUpEventIsSentOnAsRestEvent() throws Exception {
		final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
		final Object eventAdmin = Program.service("org.osgi.service.event.EventAdmin");
		final ServiceRegistration<?> reg;
		if (eventAdmin == null) {
			// no event admin in the program yet: one that keeps what the dispatcher posts
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			// The highest possible ranking makes this admin the one preferred when the framework
			// chooses among several.
			props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
			reg = Program.context().registerService("org.osgi.service.event.EventAdmin",
					Program.implement("org.osgi.service.event.EventAdmin", (proxy, m, args) -> {
						if (m.getName().equals("postEvent")) {
							sent.add(args[0]);
						}
						return null;
					}), props);
		} else {
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("event.topics", REST_UP);
			reg = Program.context().registerService("org.osgi.service.event.EventHandler",
					Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
						if (m.getName().equals("handleEvent")) {
							sent.add(args[0]);
						}
						return null;
					}), props);
		}
		try {
			ServiceReference<?>[] dispatcher = null;
			// The sleep sits in the loop's update part, so it follows each failed lookup, for up
			// to 100 tries of 100 ms; getAllServiceReferences gives null, not an empty array, when
			// nothing matches.
			for (int i = 0; i < 100 && dispatcher == null; i++, Thread.sleep(100)) {
				dispatcher = Program.context().getAllServiceReferences("org.osgi.service.event.EventHandler",
						"(event.topics=" + POWER_UP + ")");
			}
			assertNotNull("dispatcher not listening", dispatcher);
			final Map<String, Object> props = new HashMap<String, Object>();
			props.put("source", 1);
			final Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
					.newInstance(POWER_UP, props);
			if (eventAdmin == null) {
				// With no event admin to deliver it, the event goes straight to the first matching
				// handler.
				Program.call(Program.context().getService(dispatcher[0]), "handleEvent", event);
			} else {
				Program.call(eventAdmin, "postEvent", event);
			}
			// poll returns null after five seconds, which the next assertion reports as no event
			// sent.
			final Object restEvent = sent.poll(5, TimeUnit.SECONDS);
			assertNotNull(restEvent);
			assertEquals(REST_UP, Program.call(restEvent, "getTopic"));
			// The source value 1 must come through unchanged.
			assertEquals(1, Program.call(restEvent, "getProperty", "source"));
		} finally {
			reg.unregister();
		}
	}
}
