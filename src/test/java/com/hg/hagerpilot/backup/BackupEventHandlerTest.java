/*
 * Checks that a framework backup or restore event, sent through the event admin, is posted again
 * under the server's backup topic, and that other framework events are not. A handler proxy is
 * registered for the server topic and queues the topic of each event it gets. The test then reads
 * that queue after each send.
 */
package com.hg.hagerpilot.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The backup event handler (032_rest) re-posts the framework's backup and restore events under the
 * server's backup topics.
 */
public class BackupEventHandlerTest {

	private static final String EVENT = "org.osgi.service.event.Event";

	@Test
	public void frameworkBackupEventsArePostedUnderTheServerTopics() throws Exception {
		// Waiting through DatabaseServices also registers an event admin that does nothing if the
		// program has none.
		final Object eventAdmin = DatabaseServices.await("org.osgi.service.event.EventAdmin");
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The wildcard subscribes to every event under the server's BackupEvent topic.
		props.put("event.topics", "com/welvera/server/backup/BackupEvent/*");
		final ServiceRegistration<?> listener = Program.context().registerService("org.osgi.service.event.EventHandler",
				Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
					if ("handleEvent".equals(m.getName())) {
						received.add((String) Program.call(args[0], "getTopic"));
					}
					return null;
				}), props);
		try {
			// The event keeps its last segment, RESTORE_FINISHED_OK, when it is posted under the
			// server topic.
			Program.call(eventAdmin, "sendEvent", event("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_OK"));
			assertEquals("com/welvera/server/backup/BackupEvent/RESTORE_FINISHED_OK", received.poll(10, TimeUnit.SECONDS));
			// a framework event of another kind is not re-posted
			Program.call(eventAdmin, "sendEvent", event("org/osgi/framework/FrameworkEvent/STARTED"));
			// A one second wait with nothing queued shows that STARTED is not passed on.
			assertNull(received.poll(1, TimeUnit.SECONDS));
		} finally {
			// Unregistered in finally so the handler does not outlive the test.
			listener.unregister();
		}
	}

	/**
	 * Builds an Event by reflection from a topic and an empty property map.
	 */
	private static Object event(final String topic) throws Exception {
		return Program.type(EVENT).getConstructor(String.class, java.util.Map.class).newInstance(topic,
				Collections.emptyMap());
	}
}
