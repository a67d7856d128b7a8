/*
 * mailServer starts a daemon thread that serves one connection at a time on a free loopback port
 * and answers SMTP commands line by line. It appends each message body line to the shared received
 * buffer. smtpSession opens a session of the SMTP connection service pointed at that port, with a
 * user and password. send calls the session's send method by reflection. The first test checks the
 * subject header and a body line that starts with a dot. The second expects a recipient in
 * example.invalid to be refused with error code 550.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import static org.junit.Assert.assertEquals;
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
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/** The SMTP connection service (284) sending to a stand-in mail server on 127.0.0.1. */
public class SMTPTest {

	/**
	 * Bound to port 0, so the system picks a free port, which smtpSession reads back with
	 * getLocalPort.
	 */
	private static ServerSocket server;
	/**
	 * A StringBuffer, whose methods are synchronized, because the server thread appends while the
	 * test thread reads.
	 */
	private static final StringBuffer received = new StringBuffer();

	/** A mail server that takes PLAIN logins and every recipient but those of example.invalid. */
	@BeforeClass
	public static void mailServer() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final Thread t = new Thread(() -> {
			while (true) {
				// Each connection is closed after QUIT or end of input, and the loop then accepts
				// the next one.
				try (Socket s = server.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					final OutputStream out = s.getOutputStream();
					out.write("220 stand-in\r\n".getBytes());
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						final String reply;
						if (line.startsWith("EHLO")) {
							// A two-line reply: "250-" marks a continuation line, and the last
							// line advertises PLAIN authentication.
							reply = "250-stand-in\r\n250 AUTH PLAIN";
						} else if (line.startsWith("AUTH")) {
							// 334 asks for the credentials; the client's next line reaches the
							// final else and gets 235, the login success code.
							reply = "334 ";
						} else if (line.startsWith("RCPT")) {
							reply = line.contains("example.invalid") ? "550 no such user" : "250 ok";
						} else if (line.equals("DATA")) {
							out.write("354 go\r\n".getBytes());
							// Collects body lines until the lone "." that ends the DATA section.
							for (line = in.readLine(); !line.equals("."); line = in.readLine()) {
								// a leading dot was doubled by the client
								received.append(line.startsWith(".") ? line.substring(1) : line).append('\n');
							}
							// Every body line is already appended before this 250 reply is sent.
							reply = "250 queued";
						} else if (line.equals("QUIT")) {
							out.write("221 bye\r\n".getBytes());
							break;
						} else {
							// MAIL and RSET get 250; any other line, such as the credentials after
							// AUTH, gets 235.
							reply = line.startsWith("MAIL") || line.startsWith("RSET") ? "250 ok" : "235 ok";
						}
						out.write((reply + "\r\n").getBytes());
					}
				} catch (Exception e) {
					// Any failure, such as a closed server socket, ends the thread.
					return;
				}
			}
		});
		// A daemon thread, so the endless accept loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private static Object smtpSession() throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.iconnection.IConnectionService", "(ConnectionType=SMTP)");
		final Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", Integer.toString(server.getLocalPort()));
		props.setProperty("user", "me@example.org");
		props.setProperty("pass", "secret");
		return Program.call(Program.context().getService(refs[0]), "newSession", props);
	}

	/** SMTP.send(from, recipients, subject, body) */
	private static void send(final Object session, final String to, final String body) throws Exception {
		final Vector<String> recipients = new Vector<String>();
		recipients.add(to);
		// Looked up with the exact parameter types on the session's runtime class; any exception
		// it throws arrives wrapped in InvocationTargetException.
		session.getClass().getMethod("send", String.class, Vector.class, String.class, String.class)
				.invoke(session, "me@example.org", recipients, "Hello", body);
	}

	@Test
	public void messageReachesTheServer() throws Exception {
		final Object session = smtpSession();
		send(session, "you@example.org", "first line\n.dot line");
		Program.call(session, "close");
		final String mail = received.toString();
		assertTrue(mail, mail.contains("Subject: Hello\n"));
		// The dotted line must arrive intact after the client doubles the dot and the server
		// strips it again.
		assertTrue(mail, mail.contains("first line\n.dot line\n"));
	}

	@Test
	public void rejectedRecipientIsReported() throws Exception {
		final Object session = smtpSession();
		try {
			send(session, "nobody@example.invalid", "body");
			fail();
		} catch (InvocationTargetException e) {
			// The error code comes from the server's "550 no such user" reply.
			assertEquals(550, Program.call(e.getCause(), "getErrorCode"));
		} finally {
			Program.call(session, "close");
		}
	}
}
