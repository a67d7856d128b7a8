/*
 * Each test starts a local HttpServer on a free port and points the HTTP cloud connector at it.
 * The server records every request as "METHOD URI BODY" in a queue and answers with the status
 * held in an AtomicInteger, so a test chooses acceptance (200), refusal (403) or a later retry
 * (404). After each test the connector gets back its default URL and the server stops. Tests drive
 * the message admin through its NOTIFIED event handler, through send and its pending list, and
 * through a hand-built admin instance with a proxied timer.
 */
package com.hg.osgi.fwk.cloud.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import com.sun.net.httpserver.HttpServer;

import bundle.Program;

/**
 * Cloud messaging as the program starts it: the message admin sends through the HTTP cloud
 * connector, here pointed at a cloud stand-in on 127.0.0.1.
 */
public class CloudMessagingTest {

	private static final String CONNECTOR = "com.hg.osgi.fwk.cloud.messaging.connector.CloudConnector";
	private static final String ADMIN = "com.hg.osgi.fwk.cloud.messaging.MessageAdmin";

	private HttpServer cloud;
	/**
	 * The HTTP handler reads the status on the server's thread while tests set it on their own,
	 * hence the atomic.
	 */
	private final AtomicInteger status = new AtomicInteger(200);
	/**
	 * The queue lets tests block on poll with a timeout until the connector's request arrives.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Before
	public void startCloud() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
		cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/", exchange -> {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				final byte[] buf = new byte[4096];
				// Reads the whole request body in 4 KB chunks. read returns -1 at end of stream,
				// which ends the loop.
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
			}
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
			// A response length of -1 tells HttpExchange that no body follows.
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		cloud.start();
		// The first test expects DEVICE_ID in this URL to arrive as "gateway" in the request path.
		configureConnector("http://127.0.0.1:" + cloud.getAddress().getPort() + "/devices/DEVICE_ID/messages");
	}

	@After
	public void stopCloud() throws Exception {
		configureConnector(null);
		cloud.stop(0);
	}

	/** Gives the connector its configuration, the defaults but the URL (null: the default one). */
	private void configureConnector(final String url) throws Exception {
		final Object config = Program.implement(
				"com.hg.osgi.fwk.cloud.messaging.connector.config.HttpConnectorConfig", (proxy, m, args) -> {
					// Only url is overridden, and only when one is given. Other methods get the
					// element's annotation default through getDefaultValue, which is null for a
					// method that is not an annotation element.
					if (m.getName().equals("url") && url != null) {
						return url;
					}
					if (m.getName().equals("readtimeout") || m.getName().equals("connecttimeout")) {
						return 2000;
					}
					return m.getDefaultValue();
				});
		// modified is called directly on the live connector, so the new configuration takes effect
		// without going through the configuration admin.
		Program.call(service(CONNECTOR), "modified", config);
	}

	private static Object service(final String name) throws Exception {
		// Polls up to 100 times, 100 ms apart, for a service that may not be registered yet.
		for (int i = 0; i < 100; i++) {
			final Object service = Program.service(name);
			if (service != null) {
				return service;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(name + " not registered");
	}

	private static Object message(final String topic, final Object payload) throws Exception {
		// Every test message has the push type and version "1.0". Only topic and payload vary.
		return Program.type("com.hg.osgi.fwk.cloud.messaging.CloudMessage")
				.getConstructor(String.class, String.class, Object.class, String.class)
				.newInstance("message.notification.push", topic, payload, "1.0");
	}

	@Test
	public void notifiedEventIsPostedToTheCloud() throws Exception {
		// Waiting for the admin first makes its NOTIFIED event handler likely to be registered
		// before the lookup.
		service(ADMIN);
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"org.osgi.service.event.EventHandler",
				"(event.topics=com/welvera/services/messageadmin/MessageEvent/NOTIFIED)");
		assertNotNull(refs);
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("type", "message.notification.mail");
		props.put("topic", "alarm");
		props.put("payload", "{\"from\":\"gateway@example.org\",\"culture\":\"fr-FR\"}");
		props.put("version", "1.0");
		final Object event = Program.type("org.osgi.service.event.Event")
				.getConstructor(String.class, Map.class)
				.newInstance("com/welvera/services/messageadmin/MessageEvent/NOTIFIED", props);
		// The handler is called directly rather than through an event admin, using the first
		// matching reference.
		Program.call(Program.context().getService(refs[0]), "handleEvent", event);

		final String request = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(request);
		// The body starts with "[", so the message is posted inside a JSON array.
		assertTrue(request, request.startsWith("POST /devices/gateway/messages ["));
		assertTrue(request, request.contains("\"type\":\"message.notification.mail\""));
		assertTrue(request, request.contains("\"topic\":\"alarm\""));
		assertTrue(request, request.contains("\"from\":\"gateway@example.org\""));
	}

	@Test
	public void messageTheCloudRefusesIsDropped() throws Exception {
		status.set(403);
		final Object admin = service(ADMIN);
		// A refused message gives no id.
		assertNull(Program.call(admin, "send", message("refused", "x")));
		// three tries, then given up: nothing is kept for later
		for (int i = 0; i < 3; i++) {
			assertNotNull(received.poll(5, TimeUnit.SECONDS));
		}
		// getPendingMessages returns an array, whose length is read with Array.getLength since its
		// element type is not known here.
		assertEquals(0, Array.getLength(Program.call(admin, "getPendingMessages")));
	}

	@Test
	public void messageTheCloudCannotTakeYetIsSentAgainLater() throws Exception {
		status.set(404);
		final Object admin = service(ADMIN);
		// With 404 the send still returns an id, and the message stays in the pending list.
		final Object id = Program.call(admin, "send", message("later", "{}"));
		assertNotNull(id);
		assertEquals(1, Array.getLength(Program.call(admin, "getPendingMessages")));
		// The 404 attempts are cleared from the queue before the cloud starts accepting.
		received.clear();
		status.set(200);
		// the retry timer (every 10 s) sends the pending messages again
		String request;
		// Requests that do not carry this message's id are skipped, each wait being up to 15 s to
		// cover the retry period.
		do {
			request = received.poll(15, TimeUnit.SECONDS);
			assertNotNull("not sent again", request);
		} while (!request.contains((String) id));
		assertTrue(request, request.contains("\"topic\":\"later\""));
		// Removal from the pending list may follow the successful send, so the list is polled for
		// up to 5 s.
		for (int i = 0; i < 50 && Array.getLength(Program.call(admin, "getPendingMessages")) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, Array.getLength(Program.call(admin, "getPendingMessages")));
	}

	@Test
	public void aMessageAdminDeactivatedInBatchModeTakesItsSenderOffTheTimer() throws Exception {
		final List<Object> added = new ArrayList<Object>();
		final List<Object> removed = new ArrayList<Object>();
		// The timer proxy records every listener added with addNotifyListener and every one
		// removed with removeListener.
		final Object timer = Program.implement("com.zalnoren.util.timer.Timer", (proxy, m, args) -> {
			if (m.getName().equals("addNotifyListener")) {
				added.add(args[0]);
			} else if (m.getName().equals("removeListener")) {
				removed.add(args[0]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Object context = Program.implement("org.osgi.service.component.ComponentContext",
				(proxy, m, args) -> m.getName().equals("getBundleContext") ? Program.context() : null);
		final Object config = Program.implement("com.hg.osgi.fwk.cloud.messaging.config.MessageAdminConfig",
				(proxy, m, args) -> m.getName().equals("mode") ? "BATCH" : m.getDefaultValue());
		// The admin is built and wired by hand, with timer and connector set before activate, so
		// its timer use can be watched. Batch mode in activate is expected to add exactly one
		// listener.
		final Object admin = Program.type("com.hg.osgi.fwk.cloud.messaging.impl.MessageAdminImpl").newInstance();
		Program.call(admin, "setTimer", timer);
		Program.call(admin, "setConnector", service(CONNECTOR));
		Program.call(admin, "activate", context, config);
		assertEquals(1, added.size());
		Program.call(admin, "deactivate");
		// List equality checks that the same listeners, in the same order, were removed on
		// deactivate.
		assertEquals(added, removed);
	}
}
