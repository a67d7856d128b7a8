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

	@Test
	public void theConnectorPublishesTheThingsToTheBroker() throws Exception {
		final int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final Properties props = new Properties();
		props.put("host", "127.0.0.1");
		props.put("port", String.valueOf(port));
		props.put("allow_anonymous", "true");
		props.put("persistence_enabled", "false");
		props.put("netty.mqtt.message_size", "1048576");
		final Server broker = new Server();
		broker.startServer(new MemoryConfig(props));
		final MqttClient edge = new MqttClient("tcp://127.0.0.1:" + port, "edge", new MemoryPersistence());
		final Object configuration = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "mbs.things.agent.connector.mqtt", null);
		try {
			edge.connect();
			final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10000);
			// the cloud side: it answers the connector's request for its ids (off the client's callback thread)
			edge.subscribe("edge/thing/request", (t, m) -> new Thread(() -> {
				try {
					edge.publish("edge/thing/response", new MqttMessage(
							"{\"tenantId\":\"t1\",\"deviceId\":\"local:gateway\"}".getBytes(StandardCharsets.UTF_8)));
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
			}).start());
			edge.subscribe("e/#", (t, m) -> events.add(t + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
			final Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("url", "tcp://127.0.0.1:" + port);
			Program.call(configuration, "update", config);
			// once it has its ids, the connector tells each change of a thing: here, the framework item's start level
			Object admin = null;
			for (int i = 0; i < 300 && admin == null; i++, Thread.sleep(100)) {
				admin = Program.service("com.zalnoren.mbs.services.things.agent.ThingAdmin");
			}
			final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
			final int initial = fsl.getInitialBundleStartLevel();
			try {
				for (int i = 0; i < 30; i++) {
					Program.call(admin, "exec", "reply", "c" + i,
							"local:gateway:edge:services:runtime", "things:agent:framework:management",
							"changeInitialBundleStartLevel", new Object[] { initial + 1 - i % 2 });
					for (String event; (event = events.poll(1, TimeUnit.SECONDS)) != null;) {
						if (event.startsWith("e/t1/local:gateway:edge:services:runtime ")
								&& event.contains("initialBundleStartLevel")) {
							return;
						}
					}
				}
			} finally {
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
