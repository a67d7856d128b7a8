/*
 * Starts an MQTT broker in-process on a free loopback port and connects a Paho client to it,
 * acting as the cloud side. The test then points the things agent's MQTT connector at the broker
 * by updating its configuration through ConfigurationAdmin. The client answers the connector's
 * request on edge/thing/request with tenant t1 and device local:gateway. After that, the tests
 * expect replies on command/… topics and events on e/… topics. Both tests retry for up to 30
 * rounds of one-second waits. Each deletes the configuration, disconnects the client and stops the
 * broker in finally.
 */
package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.osgi.framework.startlevel.FrameworkStartLevel;

import bundle.Program;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/**
 * The things agent's MQTT connector (425): configured with a broker's url, it asks for its ids and then
 * publishes the gateway's things as events.
 */
public class MqttConnectorTest {

	/** A broker on a free port of 127.0.0.1. */
	private static Server broker(final int port) throws Exception {
		final Properties props = new Properties();
		props.put("host", "127.0.0.1");
		props.put("port", String.valueOf(port));
		props.put("allow_anonymous", "true");
		props.put("persistence_enabled", "false");
		props.put("netty.mqtt.message_size", "1048576");
		final Server broker = new Server();
		broker.startServer(new MemoryConfig(props));
		return broker;
	}

	/** The cloud side: it answers the connector's request for its ids (off the client's callback thread). */
	private static void answerIds(final MqttClient edge) throws Exception {
		// Each request triggers one response publish on its own thread; an exception there stays
		// on that thread and does not reach the test.
		edge.subscribe("edge/thing/request", (t, m) -> new Thread(() -> {
			try {
				edge.publish("edge/thing/response", new MqttMessage(
						"{\"tenantId\":\"t1\",\"deviceId\":\"local:gateway\"}".getBytes(StandardCharsets.UTF_8)));
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}).start());
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed before the number is returned,
		// so the broker can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void thingsRegisteredBeforeTheIdsGetTheirCommandTopic() throws Exception {
		final int port = freePort();
		final Server broker = broker(port);
		final MqttClient edge = new MqttClient("tcp://127.0.0.1:" + port, "edge2", new MemoryPersistence());
		// Connector configuration fetched with a null location; update below sets its properties,
		// and delete in finally removes them.
		final Object configuration = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "mbs.things.agent.connector.mqtt", null);
		try {
			edge.connect();
			answerIds(edge);
			final BlockingQueue<String> replies = new ArrayBlockingQueue<String>(100);
			// Only the topics of replies are kept; the queue holds 100, and add throws once it is
			// full.
			edge.subscribe("command/#", (t, m) -> replies.add(t));
			final Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("url", "tcp://127.0.0.1:" + port);
			// Setting url makes the connector connect to the local broker and then ask for its
			// ids.
			Program.call(configuration, "update", config);
			// the runtime thing is there from the start: a message of a path that is not a feature's inbox
			// (the mistake) is answered with an error on its response topic
			final String request = "{\"topic\":\"local/gateway:edge:services:runtime/things/live/messages/hello\","
					+ "\"path\":\"/attributes\",\"headers\":{\"correlation-id\":\"c1\"}}";
			// Resends the request up to 30 times, each time reading replies until none arrives for
			// 1 s, so a connector that is not yet subscribed gets further chances.
			for (int i = 0; i < 30; i++) {
				// Topic form command//<thing>/req/<request id>/<subject>; the answer is expected
				// for the same thing under res with the same id r1.
				edge.publish("command//local:gateway:edge:services:runtime/req/r1/hello",
						new MqttMessage(request.getBytes(StandardCharsets.UTF_8)));
				for (String reply; (reply = replies.poll(1, TimeUnit.SECONDS)) != null;) {
					if (reply.startsWith("command//local:gateway:edge:services:runtime/res/r1/")) {
						return;
					}
				}
			}
			fail("no answer on the runtime thing's command topic");
		} finally {
			Program.call(configuration, "delete");
			edge.disconnect();
			broker.stopServer();
		}
	}

	@Test
	public void theConnectorPublishesTheThingsToTheBroker() throws Exception {
		final int port = freePort();
		final Server broker = broker(port);
		final MqttClient edge = new MqttClient("tcp://127.0.0.1:" + port, "edge", new MemoryPersistence());
		final Object configuration = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "mbs.things.agent.connector.mqtt", null);
		try {
			edge.connect();
			// Each event is queued as topic, a space, then payload, so one string check can cover
			// both.
			final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10000);
			answerIds(edge);
			edge.subscribe("e/#", (t, m) -> events.add(t + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
			final Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("url", "tcp://127.0.0.1:" + port);
			Program.call(configuration, "update", config);
			// once it has its ids, the connector tells each change of a thing: here, the framework item's start level
			Object admin = null;
			// Waits up to 30 s for ThingAdmin; if it never appears, admin stays null and the exec
			// call fails.
			for (int i = 0; i < 300 && admin == null; i++, Thread.sleep(100)) {
				admin = Program.service("com.zalnoren.mbs.services.things.agent.ThingAdmin");
			}
			final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
			// Saved so the finally block can restore the framework's initial start level.
			final int initial = fsl.getInitialBundleStartLevel();
			try {
				for (int i = 0; i < 30; i++) {
					// The argument alternates so each round is a real change: with initial 1 it
					// goes 2, 1, 2, 1….
					Program.call(admin, "exec", "reply", "c" + i,
							"local:gateway:edge:services:runtime", "things:agent:framework:management",
							"changeInitialBundleStartLevel", new Object[] { initial + 1 - i % 2 });
					// Reads events until none comes for 1 s, then makes the next change.
					for (String event; (event = events.poll(1, TimeUnit.SECONDS)) != null;) {
						// The topic is built from tenant t1 (from the id answer) and the runtime
						// thing's id; the trailing space keeps another thing whose id merely
						// starts the same from matching.
						if (event.startsWith("e/t1/local:gateway:edge:services:runtime ")
								&& event.contains("initialBundleStartLevel")) {
							return;
						}
					}
				}
			} finally {
				// Restored before the outer finally deletes the configuration.
				fsl.setInitialBundleStartLevel(initial);
			}
			fail("no event of the runtime thing");
		} finally {
			Program.call(configuration, "delete");
			edge.disconnect();
			broker.stopServer();
		}
	}
}
