/*
 * Runs the websocket river against a local Jetty server and checks what it sends, the token and
 * headers it uses, the status it reports and the pongs of its ping route. start() brings up a
 * /token handler and a websocket endpoint, stores the client identity and creates the river's
 * factory configuration pointing at that endpoint. The tests reach the river and its route only
 * through registered services and reflective calls. The static queues and map are filled on server
 * and callback threads and read by the tests, so they carry data across tests.
 */
package com.ge.dspmicro.websocketriver.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The websocket river as the start joins it: a river configured for a time series server on
 * 127.0.0.1 (a websocket server of this test) gets its access token through the token getter,
 * sends the data handed to it and reports the server's answer, and its ping route pings it.
 */
public class WebSocketRiverTest {

	/**
	 * River name set in the factory configuration; the unknown-river ping test expects it listed
	 * in brackets in the failure message.
	 */
	private static final String RIVER = "line7";
	/**
	 * Authorization value for client id river-client and secret s3cret. The token handler and the
	 * registered HTTP client both compare against it, and any other value gets 401.
	 */
	private static final String BASIC = "Basic "
			+ Base64.getEncoder().encodeToString("river-client:s3cret".getBytes(StandardCharsets.UTF_8));

	private static Server server;
	/**
	 * Text messages the time series socket received, in arrival order. Earlier tests can leave
	 * messages here, so a test that needs a particular one polls past the others.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * Headers of the latest websocket upgrade. String.valueOf stores an absent header as the text
	 * "null", because a ConcurrentHashMap rejects null values.
	 */
	private static final Map<String, String> upgrade = new ConcurrentHashMap<String, String>();
	/**
	 * Status objects handed to the registered callback, for every transfer; each test drains it
	 * until it finds its own transfer id.
	 */
	private static final BlockingQueue<Object> statuses = new LinkedBlockingQueue<Object>();

	/** The time series server: answers each message with status 202 for its message id. */
	public static class TimeSeries extends WebSocketAdapter {
		@Override
		public void onWebSocketText(final String message) {
			received.add(message);
			// Takes the first numeric messageId: a message containing "messageId":17 gets
			// {"messageId":17,"statusCode":202}. A message without one is recorded but gets no
			// answer.
			final Matcher id = Pattern.compile("\"messageId\":(\\d+)").matcher(message);
			try {
				if (id.find()) {
					getRemote().sendString("{\"messageId\":" + id.group(1) + ",\"statusCode\":202}");
				}
			} catch (final IOException e) {
				// onWebSocketText cannot declare IOException, so a failed reply is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}
	}

	/** A program-interface object whose methods the function answers (by name and arguments). */
	private static Object object(final String iface, final BiFunction<String, Object[], Object> answers)
			throws Exception {
		// hashCode, equals and toString are answered here with identity semantics, so the object
		// behaves consistently when registered or kept in collections. Every other call goes to
		// answers with the method name and arguments.
		return Program.implement(iface, (proxy, m, args) -> {
			if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (m.getName().equals("equals")) {
				return proxy == args[0];
			} else if (m.getName().equals("toString")) {
				return iface;
			}
			return answers.apply(m.getName(), args);
		});
	}

	/**
	 * Builds the response through its (int, String, String) constructor. A matching header gives
	 * 200 with access_token abc; null or any other header gives 401 with an empty body.
	 */
	private static Object token(final String authorization) throws Exception {
		final boolean ok = BASIC.equals(authorization);
		return Program.type("com.ge.dspmicro.httpclient.api.HttpResponseWrapper")
				.getConstructor(int.class, String.class, String.class)
				.newInstance(ok ? 200 : 401, ok ? "OK" : "Unauthorized", ok ? "{\"access_token\":\"abc\"}" : "");
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		// No port is set, so one is chosen when the server starts; it is read after start().
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// The token server, for an HTTP client service of the program; the time series server
		// takes the other requests.
		final AbstractHandler tokens = new AbstractHandler() {
			@Override
			public void handle(final String target, final Request base, final HttpServletRequest request,
					final HttpServletResponse response) throws IOException {
				// Only /token is marked handled; other targets fall through the HandlerList to the
				// websocket handler.
				if (target.equals("/token")) {
					final boolean ok = BASIC.equals(request.getHeader("Authorization"));
					response.setStatus(ok ? 200 : 401);
					response.getWriter().write(ok ? "{\"access_token\":\"abc\"}" : "");
					base.setHandled(true);
				}
			}
		};
		final WebSocketHandler ws = new WebSocketHandler() {
			@Override
			public void configure(final WebSocketServletFactory factory) {
				factory.setCreator((req, resp) -> {
					// Runs once per upgrade, before the socket exists, so each new connection
					// overwrites the recorded headers.
					upgrade.put("auth", String.valueOf(req.getHeader("Authorization")));
					upgrade.put("zone", String.valueOf(req.getHeader("X-Zone-Id")));
					return new TimeSeries();
				});
			}
		};
		server.setHandler(new HandlerList(tokens, ws));
		server.start();
		// The port is only known once the server has started; it feeds both the token URL and the
		// river's destination URL.
		final int port = connector.getLocalPort();

		final URL tokenUrl = new URL("http://127.0.0.1:" + port + "/token");
		// the device's client identity, configured (012's component registers it)
		final Object cm = Program.service("org.osgi.service.cm.ConfigurationAdmin");
		final Hashtable<String, Object> identity = new Hashtable<String, Object>();
		identity.put("com.ge.dspmicro.device.clientidentity.clientId", "river-client");
		identity.put("com.ge.dspmicro.device.clientidentity.clientSecret", "s3cret");
		identity.put("com.ge.dspmicro.device.clientidentity.oauthTokenUrl", tokenUrl.toString());
		Program.type("org.osgi.service.cm.Configuration").getMethod("update", java.util.Dictionary.class)
				.invoke(Program.call(cm, "getConfiguration", "com.ge.dspmicro.device.clientidentity", null), identity);
		// No part of the program registers an HTTP client service: this one answers the token
		// request as the token server above does.
		final String client = "com.ge.dspmicro.httpclient.api.IHttpClient";
		// Registered only when no HTTP client service exists, so an existing one is used as is.
		if (Program.context().getServiceReference(client) == null) {
			Program.context().registerService(client, object(client, (name, args) -> {
				try {
					// Matches a three-argument post to the token URI and scans the header array in
					// the third argument for Authorization. Any other call, or a post without that
					// header, ends at token(null) and gets 401.
					if (name.equals("post") && args.length == 3 && args[0].equals(URI.create(tokenUrl.toString()))) {
						for (final Object header : (Object[]) args[2]) {
							if ("Authorization".equals(Program.call(header, "getName"))) {
								return token((String) Program.call(header, "getValue"));
							}
						}
					}
					return token(null);
				} catch (final Exception e) {
					// Checked exceptions from the reflective calls are wrapped, since the answer
					// function cannot throw them.
					throw new IllegalStateException(e);
				}
			}), null);
		}

		final String callback = "com.ge.dspmicro.river.api.IRiverStatusCallback";
		final Object data = Program.type(callback + "$ContentCategory").getField("DATA").get(null);
		// The callback reports category DATA and queues each transferStatusChange argument; every
		// other method returns null.
		Program.context().registerService(callback, object(callback, (name, args) -> {
			if (name.equals("transferStatusChange")) {
				statuses.add(args[0]);
			}
			return name.equals("getContentCategory") ? data : null;
		}), null);

		// A new factory configuration each run, with a random uuid, so each run configures a fresh
		// river instance.
		final Object conf = Program.call(cm, "createFactoryConfiguration", "com.ge.dspmicro.websocketriver.send", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("com.ge.dspmicro.websocketriver.send.river.name", RIVER);
		props.put("com.ge.dspmicro.websocketriver.send.river.uuid", UUID.randomUUID().toString());
		props.put("com.ge.dspmicro.websocketriver.send.destination.url", "ws://127.0.0.1:" + port + "/ts");
		props.put("com.ge.dspmicro.websocketriver.send.header.zone.name", "X-Zone-Id");
		props.put("com.ge.dspmicro.websocketriver.send.header.zone.value", "plant-7");
		props.put("com.ge.dspmicro.websocketriver.send.timeout", "10000");
		Program.type("org.osgi.service.cm.Configuration").getMethod("update", java.util.Dictionary.class)
				.invoke(conf, props);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private static Object service(final String iface) throws Exception {
		// Up to 150 tries 100 ms apart, about 15 s, before failing.
		for (int i = 0; i < 150; i++) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(iface, null);
			for (int r = 0; refs != null && r < refs.length; r++) {
				// null while the river's component is still being activated
				final Object service = Program.context().getService(refs[r]);
				// Several validate routes can be registered, so only the one named "WebSocket
				// River Route" is accepted; for other interfaces the first non-null service wins.
				if (service != null && (!iface.endsWith("IValidateRoute")
						|| "WebSocket River Route".equals(Program.call(service, "getRouteName")))) {
					return service;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(iface + " not registered");
	}

	/** Pings the websocket river route for the named river; returns the pong. */
	private static Object ping(final String river) throws Exception {
		// Waits for the river's send service first, so the configured river is registered before
		// the ping.
		service("com.ge.dspmicro.websocketriver.send.api.IWebsocketSend");
		final Object route = service("com.ge.dspmicro.validateroute.api.IValidateRoute");
		final BlockingQueue<Object> pongs = new LinkedBlockingQueue<Object>();
		final Object notification = object("com.ge.dspmicro.validateroute.api.IPongNotification",
				(name, args) -> name.equals("notify") && pongs.add(args[1]) ? null : null);
		Program.call(route, "ping", Program.call(route, "createPingMessage",
				Collections.<String, Object>singletonMap("river", river), notification));
		final Object pong = pongs.poll(20, TimeUnit.SECONDS);
		assertNotNull("no pong", pong);
		return pong;
	}

	@Test
	public void theRiverSendsDataWithItsTokenAndReportsTheAnswer() throws Exception {
		// One reading with a string value; the assertions below expect it sent as the datapoint
		// [1700000000000,21.5] under name temp.
		final String values = "[{\"name\":\"temp\",\"address\":\"opc.tcp://127.0.0.1/temp\",\"datatype\":\"DOUBLE\","
				+ "\"timestamp\":1700000000000,\"value\":\"21.5\",\"quality\":\"GOOD (0) \",\"category\":\"REAL\"}]";
		final Object id = Program.call(service("com.ge.dspmicro.websocketriver.send.api.IWebsocketSend"), "transfer",
				new ByteArrayInputStream(values.getBytes(StandardCharsets.UTF_8)), new HashMap<String, String>());
		Object status = null;
		// Each poll waits up to 20 s; statuses of other transfers are dropped until one carries
		// the uuid returned by transfer. If the queue stays empty for 20 s the loop ends with
		// status null.
		for (Object s; status == null && (s = statuses.poll(20, TimeUnit.SECONDS)) != null;) {
			status = id.equals(Program.call(s, "getTransferUuid")) ? s : null;
		}
		assertNotNull("no status for the transfer", status);
		assertEquals(202, Program.call(status, "getStatusCode"));
		assertEquals("SUCCESSFUL", Program.call(status, "getState").toString());
		// The status only comes after the server has answered, so the sent message should already
		// be queued; one second is enough.
		final String sent = received.poll(1, TimeUnit.SECONDS);
		assertTrue(sent, sent.contains("\"name\":\"temp\"") && sent.contains("[1700000000000,21.5]"));
		// Bearer abc shows that the token fetched with the configured identity was used on the
		// upgrade.
		assertEquals("Bearer abc", upgrade.get("auth"));
		assertEquals("plant-7", upgrade.get("zone"));
	}

	@Test
	public void theRiverSendsDataGivenInTheTimeSeriesFormat() throws Exception {
		// Input already in name/datapoints form; it should reach the server with the same
		// datapoint.
		final String entry = "{\"name\":\"flow\",\"datapoints\":[[1700000000000,3.5]]}";
		final Object id = Program.call(service("com.ge.dspmicro.websocketriver.send.api.IWebsocketSend"), "transfer",
				new ByteArrayInputStream(entry.getBytes(StandardCharsets.UTF_8)), new HashMap<String, String>());
		Object status = null;
		for (Object s; status == null && (s = statuses.poll(20, TimeUnit.SECONDS)) != null;) {
			status = id.equals(Program.call(s, "getTransferUuid")) ? s : null;
		}
		assertNotNull("no status for the transfer", status);
		assertEquals(202, Program.call(status, "getStatusCode"));
		String sent = null;
		// Skips messages left by other tests until one names flow, or until the queue stays empty
		// for a second.
		for (String s; sent == null && (s = received.poll(1, TimeUnit.SECONDS)) != null;) {
			sent = s.contains("\"name\":\"flow\"") ? s : null;
		}
		assertTrue(String.valueOf(sent), sent != null && sent.contains("[1700000000000,3.5]"));
	}

	@Test
	public void aPingOfTheRiverIsPonged() throws Exception {
		final Object pong = ping(RIVER);
		// The pong's message is the assertion text, so a failure shows why the ping failed.
		assertEquals(String.valueOf(Program.call(pong, "getMessage")), "SUCCESSFUL", Program.call(pong, "getPongStatus").toString());
	}

	@Test
	public void aPingOfAnUnknownRiverFailsAndNamesTheRivers() throws Exception {
		final Object pong = ping("line8");
		assertEquals("FAILED", Program.call(pong, "getPongStatus").toString());
		assertTrue(String.valueOf(Program.call(pong, "getMessage")),
				String.valueOf(Program.call(pong, "getMessage")).contains("[" + RIVER + "]"));
	}
}
