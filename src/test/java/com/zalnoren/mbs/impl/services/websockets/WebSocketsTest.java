/*
 * Checks the websockets server through its console commands, through its websocket ProtocolHandler
 * called directly, and through real handshakes over sockets. upgrade finds the handler registered
 * for the websocket upgrade and calls handleUpgrade reflectively with no session, an empty input
 * and a byte buffer that catches the handshake answer. handshake writes a raw upgrade request to a
 * port and reads the answer up to the blank line, after which frameText reads frames from the same
 * socket. The Jetty test turns on the HTTP extender's default context through its ManagedService,
 * subscribes over the websocket, posts an event and turns the setting off again in a finally
 * block.
 */
package com.zalnoren.mbs.impl.services.websockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The websockets server (440_websockets): its console commands (441_osgi, group ws) and the
 * "websocket" upgrade it hands the HTTP service, here also to the REST push of remote events (419).
 */
public class WebSocketsTest {

	@Test
	public void listsTheApplications() throws Exception {
		assertTrue(Program.command("ws.apps").contains("Max connections:"));
	}

	@Test
	public void socketsNeedAnAlias() throws Exception {
		assertTrue(Program.command("ws.sockets").contains("Missing the application alias"));
	}

	private static Object upgrade(Map<String, Object> headers, OutputStream out) throws Exception {
		return upgrade("/nowhere", headers, out);
	}

	private static Object upgrade(String uri, Map<String, Object> headers, OutputStream out) throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		// The filter picks the websocket upgrade handler, and getServiceReferences gives null when
		// none matches, hence the assertNotNull.
		ServiceReference<?>[] refs = bc.getServiceReferences("com.zalnoren.mbs.services.http.ProtocolHandler",
			"(http.upgrade.protocol=websocket)");
		assertNotNull("no websocket protocol handler", refs);
		Object handler = bc.getService(refs[0]);
		// AppSession is resolved through Program.type only to find the method, and the session
		// itself is passed as null; the Boolean result tells whether the upgrade was taken.
		return handler.getClass().getMethod("handleUpgrade", Program.type("com.zalnoren.mbs.services.http.AppSession"),
			String.class, Map.class, InputStream.class, OutputStream.class)
			.invoke(handler, null, uri, headers, new ByteArrayInputStream(new byte[0]), out);
	}

	@Test
	public void refusesAnUpgradeWithoutKeyOrApplication() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("upgrade", "websocket");
		// The upgrade is refused first without a key, then with a key at /nowhere, and out staying
		// empty shows that a refusal writes nothing back.
		assertEquals(Boolean.FALSE, upgrade(headers, out));
		headers.put("sec-websocket-key", "dGhlIHNhbXBsZSBub25jZQ==");
		assertEquals(Boolean.FALSE, upgrade(headers, out));
		assertEquals(0, out.size());
	}

	@Test
	public void acceptKeyIsTheRfcOne() throws Exception {
		// acceptKey is private and static, hence getDeclaredMethod, setAccessible and the null
		// target.
		java.lang.reflect.Method m = Program.type("com.zalnoren.mbs.impl.services.websockets.WSProtocolHandler")
			.getDeclaredMethod("acceptKey", String.class);
		m.setAccessible(true);
		// A fixed key must give this fixed accept value.
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", m.invoke(null, "dGhlIHNhbXBsZSBub25jZQ=="));
	}

	@Test
	public void remoteEventsApplicationTakesAWebsocket() throws Exception {
		// the REST push of remote events (419) at its subscriptions URI
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("upgrade", "websocket");
		headers.put("sec-websocket-key", "dGhlIHNhbXBsZSBub25jZQ==");
		headers.put("sec-websocket-protocol", "osgi.events.v1-text");
		// The sub-protocol the client asks for is named back in the 101 answer.
		assertEquals(Boolean.TRUE, upgrade("/m2m/re/subscriptions", headers, out));
		String answer = out.toString("US-ASCII");
		assertTrue(answer, answer.startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		assertTrue(answer, answer.contains("Sec-WebSocket-Protocol: osgi.events.v1-text\r\n"));
	}

	@Test
	public void aSubProtocolIsNamedOnlyWhenTheClientAsksForOne() throws Exception {
		// a client that asks for no sub-protocol must get none back (RFC 6455, 4.2.2)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("upgrade", "websocket");
		headers.put("sec-websocket-key", "dGhlIHNhbXBsZSBub25jZQ==");
		// With no sec-websocket-protocol header the upgrade still succeeds.
		assertEquals(Boolean.TRUE, upgrade("/m2m/re/subscriptions", headers, out));
		String answer = out.toString("US-ASCII");
		assertTrue(answer, answer.startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		assertTrue(answer, !answer.contains("Sec-WebSocket-Protocol"));
	}

	/** A websocket handshake at a port: the socket, its answer read up to the empty line. */
	static java.net.Socket handshake(final String port, final String uri, final String credentials, final StringBuilder answer)
			throws Exception {
		final java.net.Socket socket = new java.net.Socket("127.0.0.1", Integer.parseInt(port));
		// Ten-second reads make a stalled server fail the test instead of hanging it.
		socket.setSoTimeout(10000);
		// credentials is one complete header line, a Cookie or an Authorization, placed last
		// before the blank line.
		socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
				+ "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
				+ "Sec-WebSocket-Protocol: osgi.events.v1-text\r\n" + credentials + "\r\n\r\n").getBytes("US-ASCII"));
		final InputStream in = socket.getInputStream();
		// Reading byte by byte stops exactly at the blank line, so frames that follow stay in the
		// stream, and each byte becomes one char, which suits the ASCII status line and headers.
		for (int c; !answer.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
			answer.append((char) c);
		}
		return socket;
	}

	@Test
	public void anOpenWebsocketIsListed() throws Exception {
		final StringBuilder answer = new StringBuilder();
		// The socket is authenticated with the session cookie from Program.login.
		try (java.net.Socket socket = handshake(Program.context().getProperty("org.osgi.service.http.port"), "/remote/events", "Cookie: " + Program.login(), answer)) {
			assertTrue(answer.toString(), answer.toString().startsWith("HTTP/1.1 101 "));
			String sockets = Program.command("ws.sockets /remote/events");
			// ws.sockets is polled up to 50 times at 100 ms until the socket is listed with its
			// sub-protocol.
			for (int i = 0; i < 50 && !sockets.contains("subprotocol="); i++, Thread.sleep(100)) {
				sockets = Program.command("ws.sockets /remote/events");
			}
			assertTrue(sockets, sockets.contains("subprotocol=osgi.events.v1-text"));
		}
	}

	/**
	 * On Jetty the login servlet's session attributes are kept per context by the servlet bridge, so a websocket's
	 * user (here the shipped admin) reaches the policy admin's context (401) through the default context (the HTTP
	 * extender's, registered with registerDefaultHttpContext, which the README has a user turn on for this) from Basic
	 * credentials, as for any other context.
	 */
	@Test
	public void jettyTakesAWebsocketOfABasicLogin() throws Exception {
		Program.login();
		final Object config = Program.context().getService(Program.context().getAllServiceReferences("org.osgi.service.cm.ManagedService",
				"(service.pid=com.zalnoren.mbs.impl.services.http.extender.HttpExtenderConfiguration)")[0]);
		final java.util.Hashtable<String, Object> props = new java.util.Hashtable<String, Object>();
		props.put("registerLoginServlet", true);
		props.put("registerRequestFilter", false);
		props.put("registerHttpErrorHandler", false);
		props.put("registerDefaultHttpContext", true);
		// updated receives the new configuration: login servlet on, request filter and error
		// handler off, and default context on.
		Program.call(config, "updated", props);
		final StringBuilder answer = new StringBuilder();
		try (java.net.Socket socket = handshake(Program.context().getProperty("mbs.http.jetty.port"), "/remote/events",
				"Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes("US-ASCII")), answer)) {
			final InputStream in = socket.getInputStream();
			assertTrue(answer.toString(), answer.toString().startsWith("HTTP/1.1 101 "));
			final byte[] subscribe = "{command:'subscribe',userkey:'k',params:'ws/test/JETTY'}".getBytes("UTF-8");
			final byte[] frame = new byte[6 + subscribe.length];
			// 0x81 marks a final text frame, and the second byte sets the mask bit with the
			// payload length, so the payload must stay below 126 bytes; the header is six bytes,
			// two for these and four for the masking key.
			frame[0] = (byte) 0x81;
			frame[1] = (byte) (0x80 | subscribe.length);
			System.arraycopy(subscribe, 0, frame, 6, subscribe.length); // mask 0: the payload as is
			socket.getOutputStream().write(frame);
			String text = frameText(in);
			final Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
				.newInstance("ws/test/JETTY", new HashMap<String, Object>());
			Program.call(Program.service("org.osgi.service.event.EventAdmin"), "postEvent", event);
			// One frame was already read before the event was posted, and up to three more are
			// read looking for the topic.
			for (int i = 0; i < 3 && !text.contains("JETTY"); i++) {
				text = frameText(in);
			}
			assertTrue(text, text.contains("ws/test/JETTY"));
		} finally {
			// The default context is switched off again with the other settings unchanged,
			// whatever the outcome.
			props.put("registerDefaultHttpContext", false);
			Program.call(config, "updated", props);
		}
	}

	/** The text of the next frame a server sends (unmasked, its length below 65536). */
	private static String frameText(final InputStream in) throws Exception {
		// The first byte, holding FIN and the opcode, is dropped, and the low seven bits of the
		// second give the length; 126 means a 16-bit big-endian length follows, so bytes 0x01 0x2C
		// give 300.
		in.read();
		int length = in.read() & 0x7f;
		if (length == 126) {
			length = in.read() << 8 | in.read();
		}
		final byte[] payload = new byte[length];
		// read may fill less than asked, so it loops until the whole payload is in.
		for (int n = 0; n < length;) {
			n += in.read(payload, n, length - n);
		}
		return new String(payload, "UTF-8");
	}
}
