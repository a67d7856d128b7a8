/*
 * Registers event handlers as services and sends or posts events through the program's EventAdmin
 * to see which handlers receive them. Each handler records "name:topic" in a queue shared with its
 * test, so the test can read what arrived and at which handler. sendEvent is checked right after
 * the call returns, while postEvent is awaited with a timed poll. Handlers are always unregistered
 * in finally, so later tests see only their own.
 */
package com.zalnoren.mbs.impl.services.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The program's own event admin (349_event), as the parts use it. */
public class EventAdminTest {

	/** Registers an event handler for the topics that adds "name:topic" for each event it gets. */
	private static ServiceRegistration<?> handler(final String name, final Object topics, final String filter,
			final BlockingQueue<String> got, final boolean fail) throws Exception {
		// The proxy answers hashCode and equals by its own identity; handleEvent and every other
		// method return null.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				got.add(name + ":" + Program.call(args[0], "getTopic"));
				// The handler records the event before it throws, so a failing handler still shows
				// up in the queue.
				if (fail) {
					throw new IllegalStateException("handler fails on purpose");
				}
			}
			return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
					: m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// event.topics takes either a single String or a String[], and the tests pass both. The
		// event.filter property is set only when a filter is given.
		props.put("event.topics", topics);
		if (filter != null) {
			props.put("event.filter", filter);
		}
		return Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
	}

	private static Object event(final String topic, final Map<String, ?> props) throws Exception {
		return Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class).newInstance(topic,
				props);
	}

	private static Object eventAdmin() throws Exception {
		return Program.service("org.osgi.service.event.EventAdmin");
	}

	@Test
	public void sentEventReachesTheHandlersOfItsTopicAtOnce() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final ServiceRegistration<?> exact = handler("exact", "test/g/send/one", null, got, false);
		final ServiceRegistration<?> wild = handler("wild", new String[] { "test/g/send/*" }, null, got, false);
		try {
			// sendEvent has returned, so both entries must already be in the queue. Sorting them
			// into a TreeSet makes the check independent of the order in which the two handlers
			// were called.
			Program.call(eventAdmin(), "sendEvent", event("test/g/send/one", Collections.<String, Object>emptyMap()));
			assertEquals(2, got.size());
			assertEquals("[exact:test/g/send/one, wild:test/g/send/one]", new java.util.TreeSet<String>(got).toString());
		} finally {
			exact.unregister();
			wild.unregister();
		}
	}

	@Test
	public void postedEventReachesItsHandler() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final ServiceRegistration<?> reg = handler("h", "test/g/post", null, got, false);
		try {
			Program.call(eventAdmin(), "postEvent", event("test/g/post", Collections.singletonMap("k", "v")));
			// A posted event may be delivered after the call returns, so the test waits up to ten
			// seconds for the entry.
			assertEquals("h:test/g/post", got.poll(10, TimeUnit.SECONDS));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void handlerThatFailsDoesNotKeepTheEventFromTheOthers() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final ServiceRegistration<?> bad = handler("bad", "test/g/fail", null, got, true);
		final ServiceRegistration<?> good = handler("good", "test/g/fail", null, got, false);
		try {
			Program.call(eventAdmin(), "sendEvent", event("test/g/fail", Collections.<String, Object>emptyMap()));
			// Both entries must be present: the exception thrown by bad did not stop delivery to
			// good.
			assertEquals("[bad:test/g/fail, good:test/g/fail]", new java.util.TreeSet<String>(got).toString());
		} finally {
			bad.unregister();
			good.unregister();
		}
	}

	@Test
	public void filterAndWildcardKeepOtherEventsAway() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final ServiceRegistration<?> filtered = handler("filtered", "test/g/filter", "(level=high)", got, false);
		final ServiceRegistration<?> below = handler("below", new String[] { "test/g/filter/*" }, null, got, false);
		try {
			// "test/g/filter/*" covers the topics below test/g/filter, not test/g/filter itself.
			Program.call(eventAdmin(), "sendEvent", event("test/g/filter", Collections.singletonMap("level", "low")));
			// level=low fails the (level=high) filter of filtered, and below does not cover this
			// topic, so nothing may have arrived.
			assertNull(got.poll());
			Program.call(eventAdmin(), "sendEvent", event("test/g/filter", Collections.singletonMap("level", "high")));
			// With level=high only filtered gets the event; the poll that follows proves that
			// below still got nothing.
			assertEquals("filtered:test/g/filter", got.poll());
			assertNull(got.poll());
		} finally {
			filtered.unregister();
			below.unregister();
		}
	}

	@Test
	public void publishPermissionDoesNotGrantSubscribe() throws Exception {
		final Class<?> type = Program.type("com.zalnoren.mbs.services.eventadmin.EventPropertiesPermission");
		final Permission publish = (Permission) type.getConstructor(String.class, String.class).newInstance("*", "publish");
		final Map<String, Object> props = Collections.<String, Object>singletonMap("level", "high");
		// A "*" publish permission implies publish for an event with any properties.
		assertTrue(publish.implies((Permission) type.getConstructor(Map.class, String.class).newInstance(props, "publish")));
		// Every asked action must be held: "publish" alone does not cover "publish,subscribe".
		assertFalse(publish.implies((Permission) type.getConstructor(Map.class, String.class).newInstance(props, "publish,subscribe")));
	}
}
