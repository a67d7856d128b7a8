/*
 * Registers a notification provider as a dynamic proxy that records each send. It then drives the
 * notification console commands to list providers, add a rule for that provider, dispatch
 * notifications and wait for the record to fill. The rule's filter decides which dispatches reach
 * the provider. A second test builds attachments from URLs and checks their names.
 */
package com.zalnoren.mbs.impl.services.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import bundle.Program;

/**
 * The notification admin (374_notification) through its console commands (375_commands, group
 * notification): a rule routes dispatched notifications to a provider service.
 */
public class NotificationCommandsTest {

	@Test
	public void ruleRoutesSeriousNotificationsToTheProvider() throws Exception {
		// Thread-safe, as sends may arrive on another thread while the test polls.
		final List<String> sent = new CopyOnWriteArrayList<String>();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The pid names the provider in the rule's -p option; provider.type groups it in the
		// listing.
		props.put("service.pid", "test.sms");
		props.put("provider.type", "sms");
		Program.context().registerService("com.zalnoren.mbs.services.notification.spi.NotificationProvider",
				Program.implement("com.zalnoren.mbs.services.notification.spi.NotificationProvider", (proxy, m, args) -> {
					if (m.getName().equals("send")) {
						sent.add(Program.call(args[0], "getSubject") + " to " + String.join(",", (String[]) args[1]));
					}
					return null;
				}), props);
		assertTrue(Program.command("notification.ls").contains("sms:\n\ttest.sms"));

		assertTrue(Program.command("notification.ar -f (severity>=3) -p test.sms -r bob").startsWith("Done."));
		assertTrue(Program.command("notification.lr").contains("test.sms"));
		// Severity 4 meets the rule's severity>=3 filter.
		assertTrue(Program.command("notification.d -e 4 -s Flood").startsWith("Done."));
		// Waits at most 50 × 100 ms, about five seconds, for the first send.
		for (int i = 0; i < 50 && sent.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// The exact text proves a single send, to the rule's recipient bob.
		assertEquals("[Flood to bob]", sent.toString());

		// a notification that no rule's filter matches goes nowhere
		assertTrue(Program.command("notification.d -e 1 -s Drip").contains("cannot be routed"));
		// A send that names no provider is refused in the output.
		assertTrue(Program.command("notification.send -R bob -s Hi").contains("No provider PID"));
	}

	/** A URL attachment is named by the last segment of its path, without slashes. */
	@Test
	public void urlAttachmentIsNamedByItsFileAlone() throws Exception {
		final java.lang.reflect.Constructor<?> c = Program.type("com.zalnoren.mbs.services.notification.Attachment")
				.getConstructor(java.net.URL.class);
		assertEquals("report.txt", Program.call(c.newInstance(new java.net.URL("http://127.0.0.1/report.txt")), "getName"));
		// The trailing slash and the query are dropped, leaving "logs".
		assertEquals("logs", Program.call(c.newInstance(new java.net.URL("http://127.0.0.1/a/logs/?since=1")), "getName"));
	}
}
