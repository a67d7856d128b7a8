/*
 * Runs a local POP3 server on a loopback port and checks the program's POP3 connection service
 * against it. The server answers a greeting, a CAPA listing, and PASS, which it accepts for
 * "secret" or "locked". STAT reports two messages of 320 octets unless the password was "locked",
 * and any other command gets "+OK". Each test opens a session through pop3Session, which points
 * the service at that port.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/** The POP3 connection service (284) against a stand-in mail server on 127.0.0.1 with two messages. */
public class POP3Test {

	/**
	 * Shared by the serving thread and pop3Session, which reads its port.
	 */
	private static ServerSocket server;

	/** A mail server whose only user is "me" with the password "secret", or "locked" for a maildrop that refuses STAT. */
	@BeforeClass
	public static void mailServer() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final Thread t = new Thread(() -> {
			while (true) {
				// The next connection is served only after this one ends, by QUIT or by the client
				// closing it.
				try (Socket s = server.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					final OutputStream out = s.getOutputStream();
					out.write("+OK stand-in\r\n".getBytes());
					// Starts empty, so a STAT before any PASS gets the two-message answer.
					String pass = "";
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						final String reply;
						if (line.equals("CAPA")) {
							// A multi-line reply whose closing "." line gets its CRLF from the
							// write below.
							reply = "+OK\r\nUSER\r\n.";
						} else if (line.startsWith("PASS")) {
							pass = line;
							reply = line.equals("PASS secret") || line.equals("PASS locked") ? "+OK" : "-ERR wrong password";
						} else if (line.equals("STAT")) {
							reply = pass.equals("PASS locked") ? "-ERR maildrop locked" : "+OK 2 320";
						} else {
							reply = "+OK";
						}
						out.write((reply + "\r\n").getBytes());
						if (line.equals("QUIT")) {
							break;
						}
					}
				} catch (Exception e) {
					// Any exception ends the serving thread.
					return;
				}
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM running after the tests.
		t.setDaemon(true);
		t.start();
	}

	private static Object pop3Session(final String password) throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.iconnection.IConnectionService", "(ConnectionType=POP3)");
		final Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", Integer.toString(server.getLocalPort()));
		props.setProperty("user", "me");
		props.setProperty("pass", password);
		// Takes the first service whose ConnectionType is POP3.
		return Program.call(Program.context().getService(refs[0]), "newSession", props);
	}

	@Test
	public void statisticsOfTheMailbox() throws Exception {
		final Object session = pop3Session("secret");
		try {
			// The STAT reply "+OK 2 320" comes back as message count and total size.
			assertArrayEquals(new int[] { 2, 320 }, (int[]) Program.call(session, "pop3Statistic"));
		} finally {
			// Until the session's connection ends, the serving thread reads only from it, so later
			// tests' connections would wait.
			Program.call(session, "close");
		}
	}

	@Test
	public void refusedStatisticsAreAPop3Error() throws Exception {
		final Object session = pop3Session("locked");
		try {
			Program.call(session, "pop3Statistic");
			fail();
		} catch (InvocationTargetException e) {
			// The "-ERR maildrop locked" reply must surface as a POP3Exception, the cause of the
			// reflective call's failure.
			assertTrue(e.getCause().toString(), e.getCause().getClass().getName().endsWith("POP3Exception"));
		} finally {
			Program.call(session, "close");
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			pop3Session("guess");
			fail();
		} catch (InvocationTargetException e) {
			// "PASS guess" gets "-ERR wrong password", so session creation fails and there is no
			// session to close.
			assertTrue(e.getCause().getClass().getName().endsWith("SessionException"));
		}
	}
}
