/*
 * Opens connections through the ConnectorService against peers that each test starts on loopback
 * ports picked by the system, and checks that the bytes sent or received match. Socket, datagram
 * and http names are used, plus names without a port or a scheme, which must be refused. Calls go
 * through Program.call, so errors show up as InvocationTargetException causes, and opened
 * connections are closed in finally.
 */
package com.zalnoren.mbs.impl.services.io.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import bundle.Program;

/** The connector service and its socket, UDP and HTTP connection factories (002_com), on 127.0.0.1. */
public class ConnectorServiceTest {

	private static Object connector() throws Exception {
		return Program.service("org.osgi.service.io.ConnectorService");
	}

	@Test
	public void socketConnectionSendsToTheServer() throws Exception {
		// Port 0 takes a free port; the backlog of 1 lets the connect below complete before accept
		// runs.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final Object conn = Program.call(connector(), "open", "socket://127.0.0.1:" + server.getLocalPort());
			try (Socket accepted = server.accept()) {
				// flush pushes the five bytes out before the server side reads them.
				final OutputStream out = (OutputStream) Program.call(conn, "openOutputStream");
				out.write("ping\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// Five bytes, the length of "ping\n"; readFully blocks until all of them arrive.
				final byte[] got = new byte[5];
				new DataInputStream(accepted.getInputStream()).readFully(got);
				assertEquals("ping\n", new String(got, StandardCharsets.US_ASCII));
				// the connection shows its addresses as a dictionary
				assertEquals(String.valueOf(server.getLocalPort()), ((Dictionary<?, ?>) conn).get("port"));
			} finally {
				Program.call(conn, "close");
			}
		}
	}

	@Test
	public void datagramConnectionSendsADatagram() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// Ten seconds bound receive, so a lost datagram fails the test instead of hanging it.
			receiver.setSoTimeout(10000);
			final Object conn = Program.call(connector(), "open", "datagram://127.0.0.1:" + receiver.getLocalPort());
			try {
				final Object datagram = Program.call(conn, "newDatagram", 64);
				// reset before writing, so the datagram holds only the payload written below.
				Program.call(datagram, "reset");
				Program.call(datagram, "writeUTF", "hello");
				Program.call(datagram, "writeInt", 42);
				Program.call(conn, "send", datagram);
				final DatagramPacket packet = new DatagramPacket(new byte[64], 64);
				receiver.receive(packet);
				// Only the received length is read: writeUTF gives 2 length bytes plus 5 for
				// hello, and writeInt 4 more, 11 in all; available 0 shows that nothing beyond
				// them was sent.
				final DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
				assertEquals("hello", in.readUTF());
				assertEquals(42, in.readInt());
				assertEquals(0, in.available());
			} finally {
				Program.call(conn, "close");
			}
		}
	}

	@Test
	public void httpConnectionGetsThePage() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/page", exchange -> {
			// Echoes the query, so /page?a=1 answers with the 9 bytes "query a=1".
			final byte[] body = ("query " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final Object conn = Program.call(connector(), "open",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/page?a=1");
			try {
				// The status is asked for first; the body is then read from openInputStream of the
				// same connection.
				assertEquals(200, Program.call(conn, "getResponseCode"));
				final InputStream in = (InputStream) Program.call(conn, "openInputStream");
				final byte[] got = new byte[9];
				new DataInputStream(in).readFully(got);
				assertEquals("query a=1", new String(got, StandardCharsets.US_ASCII));
			} finally {
				Program.call(conn, "close");
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpConnectionAsksAgainAfterAFailedConnect() throws Exception {
		final int port;
		// A free port is reserved and released at once, so nothing listens on it when the
		// connection tries it.
		try (ServerSocket reserved = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = reserved.getLocalPort();
		}
		// open succeeds without a listener; the failure shows only when the response code is asked
		// for.
		final Object conn = Program.call(connector(), "open", "http://127.0.0.1:" + port + "/page");
		try {
			try {
				Program.call(conn, "getResponseCode");
				fail("got a response from a closed port");
			} catch (final InvocationTargetException e) {
				assertTrue(e.getCause() instanceof IOException);
			}
			// once the server is up, the same connection connects and gets its response
			final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/page", exchange -> {
				final byte[] body = "up".getBytes(StandardCharsets.US_ASCII);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			try {
				assertEquals(200, Program.call(conn, "getResponseCode"));
			} finally {
				server.stop(0);
			}
		} finally {
			Program.call(conn, "close");
		}
	}

	@Test
	public void socketNameWithoutPortIsRefused() throws Exception {
		try {
			// A socket name needs a host and a port; the exact message is part of the check.
			Program.call(connector(), "open", "socket://127.0.0.1");
			fail("opened a socket without a port");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertEquals("Port is not specified", e.getCause().getMessage());
		}
	}

	@Test
	public void nameWithoutSchemeIsRefused() throws Exception {
		try {
			Program.call(connector(), "open", "127.0.0.1");
			fail("opened a name without a scheme");
		} catch (final InvocationTargetException e) {
			// Only the message is checked here, not the exception type.
			assertEquals("Does not have scheme", e.getCause().getMessage());
		}
	}
}
