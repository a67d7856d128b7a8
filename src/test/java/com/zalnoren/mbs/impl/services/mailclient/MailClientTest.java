/*
 * Runs the mail client bundle through its factory service against two small SMTP and POP3 servers
 * on ephemeral loopback ports. Each server runs on its own daemon thread, handles one connection
 * at a time and answers line by line from a fixed script. The SMTP side copies every message body
 * into the shared buffer sent and notifies waiters. The tests send a message and parse the
 * captured copy back, fetch headers and then full messages over POP3, check that a loaded message
 * cannot be sent, and check that a saved account keeps its password. Client objects come from the
 * bundle's class loader, so every call goes through reflection.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import bundle.Program;

/**
 * The mail client (290) through its MailClientFactory service, against stand-in SMTP and POP3
 * servers on 127.0.0.1: a message with an attachment is sent and read back, and a multipart
 * message is received.
 */
public class MailClientTest {

	/** A multipart message with an encoded subject, a quoted-printable text and a base64 attachment. */
	private static final String MAIL = "From: Ann <ann@example.org>\r\n"
			+ "To: me@example.org\r\n"
			+ "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n"
			+ "Date: Sat, 12 Dec 2026 10:00:00 +0000\r\n"
			+ "Message-ID: <1@example.org>\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed;\r\n boundary=\"XYZ\"\r\n"
			+ "\r\n"
			+ "preamble\r\n"
			+ "--XYZ\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n"
			+ "Content-Transfer-Encoding: quoted-printable\r\n"
			+ "\r\n"
			+ "Hallo =C3=BCber=\r\nall\r\n"
			+ "--XYZ\r\n"
			+ "Content-Type: application/octet-stream; name=\"data.bin\"\r\n"
			+ "Content-Disposition: attachment; filename=\"data.bin\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n"
			+ "\r\n"
			+ "AAECAw==\r\n"
			+ "--XYZ--\r\n";

	/**
	 * Bound to port 0 so the system picks a free port; account() reads the chosen ports back with
	 * getLocalPort.
	 */
	private static ServerSocket smtp;
	private static ServerSocket pop3;
	/**
	 * Written by the SMTP thread and read by the tests under its own monitor. It is never cleared,
	 * so a test that checks "nothing was sent" compares lengths before and after.
	 */
	private static final StringBuffer sent = new StringBuffer();

	@BeforeClass
	public static void mailServers() throws Exception {
		smtp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		serve(smtp, true);
		pop3 = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		serve(pop3, false);
	}

	private static void serve(final ServerSocket server, final boolean isSmtp) {
		// Accepts one client at a time and serves it until QUIT or end of stream. A failed
		// connection only ends that connection. The thread exits only once the server socket is
		// closed.
		final Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					// ISO-8859-1 maps each byte to one char and back, so the message body reaches
					// sent byte for byte whatever its encoding.
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					final OutputStream out = s.getOutputStream();
					out.write((isSmtp ? "220 stand-in\r\n" : "+OK stand-in\r\n").getBytes());
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						// Both protocols reply to every line; the SMTP handler may also read more
						// lines itself, as it does for DATA.
						final String reply = isSmtp ? smtp(line, in, out) : pop3(line);
						out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
						// The reply to QUIT is written before the loop breaks, so the client still
						// gets its closing response.
						if (line.equals("QUIT")) {
							break;
						}
					}
				} catch (Exception e) {
					if (server.isClosed()) {
						return;
					}
				}
			}
		});
		// A daemon thread, so the blocked accept() does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Accepts every command except DATA and QUIT with a generic 250. The DATA branch sends its own
	 * 354 and then reads the body up to the lone "." line itself.
	 */
	private static String smtp(String line, final BufferedReader in, final OutputStream out) throws Exception {
		if (line.startsWith("EHLO") || line.startsWith("HELO")) {
			return "250 stand-in";
		} else if (line.equals("DATA")) {
			out.write("354 go\r\n".getBytes());
			out.flush();
			synchronized (sent) {
				// Undoes SMTP dot-stuffing: a line that starts with "." loses that first dot, so
				// "..x" is stored as ".x". The final lone "." is not stored.
				for (line = in.readLine(); !line.equals("."); line = in.readLine()) {
					sent.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
				}
				// Wakes the test that waits on sent in sendsAMessageWithAnAttachment.
				sent.notifyAll();
			}
			return "250 queued";
		} else if (line.equals("QUIT")) {
			return "221 bye";
		}
		return "250 ok";
	}

	/**
	 * Multi-line answers end with a lone "."; serve() appends the final CRLF.
	 */
	private static String pop3(final String line) {
		if (line.equals("CAPA")) {
			return "+OK\r\nUSER\r\nUIDL\r\nTOP\r\n.";
		} else if (line.equals("UIDL")) {
			return "+OK\r\n1 uid-1\r\n.";
		} else if (line.startsWith("TOP 1")) {
			// Keeps the headers up to and including the last header's CRLF; the added "\r\n" is
			// the empty separator line and "." ends the reply. So TOP yields only the headers of
			// MAIL.
			return "+OK\r\n" + MAIL.substring(0, MAIL.indexOf("\r\n\r\n") + 2) + "\r\n.";
		} else if (line.startsWith("LIST 1")) {
			// The size given is the char count of MAIL, which equals its byte count because MAIL
			// is ASCII only.
			return "+OK 1 " + MAIL.length();
		} else if (line.startsWith("RETR 1")) {
			return "+OK\r\n" + MAIL + ".";
		}
		return "+OK";
	}

	private static Object client() throws Exception {
		final Object factory = Program.service("com.zalnoren.mbs.services.mailclient.MailClientFactory");
		// The null argument is cast to Object so the call passes one null argument instead of a
		// null varargs array.
		return Program.call(factory, "getMailClient", (Object) null);
	}

	private static Dictionary<String, Object> account() {
		final Hashtable<String, Object> account = new Hashtable<>();
		account.put("display_name", "Home");
		account.put("e_mail", "me@example.org");
		account.put("smtp_server", "127.0.0.1");
		account.put("smtp_port", Integer.toString(smtp.getLocalPort()));
		account.put("pop3_server", "127.0.0.1");
		account.put("pop3_port", Integer.toString(pop3.getLocalPort()));
		account.put("pop3_user", "me");
		account.put("pop3_password", "secret");
		return account;
	}

	/**
	 * Looks the method up by its exact parameter types instead of by the runtime types of the
	 * arguments. The class is loaded through Program.type by the name of the target's class.
	 */
	private static Object invoke(final Object target, final String name, final Class<?>[] types, final Object... args) throws Exception {
		return Program.type(target.getClass().getName()).getMethod(name, types).invoke(target, args);
	}

	/**
	 * Reads the stream to its end in 256-byte chunks and closes it. The caller passes an
	 * InputStream typed as Object because it comes back from reflection.
	 */
	private static byte[] read(final Object stream) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buf = new byte[256];
		for (int n = ((InputStream) stream).read(buf); n != -1; n = ((InputStream) stream).read(buf)) {
			bytes.write(buf, 0, n);
		}
		((InputStream) stream).close();
		return bytes.toByteArray();
	}

	/** A message with a non-ASCII text and an attachment goes out over SMTP and reads back the same. */
	@Test
	public void sendsAMessageWithAnAttachment() throws Exception {
		final Object client = client();
		final Dictionary<String, Object> account = account();
		// A fresh message is built for the account, which supplies the sender address and the SMTP
		// server and port.
		final Object mm = Program.call(client, "createMessage", account);
		Program.call(mm, "setReceivers", "To", "you@example.org");
		Program.call(mm, "setSubject", "Hello");
		Program.call(mm, "setCharset", "UTF-8");
		invoke(mm, "setMessage", new Class<?>[] { String.class }, "Grüße");
		final File attachment = File.createTempFile("data", ".bin");
		attachment.deleteOnExit();
		Files.write(attachment.toPath(), new byte[] { 0, 1, 2, (byte) 0xff });
		invoke(mm, "addAttachment", new Class<?>[] { String.class, String.class }, attachment.getPath(), "attachment");

		// The null last argument is passed as an argument of sendMessage; the test does not rely
		// on it.
		Program.call(client, "sendMessage", account, mm, null);

		final String mail;
		// Waits in 500 ms slices for at most 10 seconds until the SMTP thread has stored a body.
		// The loop also guards against wake-ups that come before anything was stored.
		synchronized (sent) {
			final long end = System.currentTimeMillis() + 10000;
			while (sent.length() == 0 && System.currentTimeMillis() < end) {
				sent.wait(500);
			}
			mail = sent.toString();
		}
		assertTrue(mail, mail.contains("Subject: Hello\r\n"));
		assertTrue(mail, mail.contains("To: you@example.org\r\n"));
		// the text is not ASCII, so it travels quoted-printable
		assertTrue(mail, mail.contains("Gr=C3=BC=C3=9Fe"));

		final File copy = File.createTempFile("sent", ".eml");
		copy.deleteOnExit();
		// Writes the captured text with the same ISO-8859-1 mapping it was read with, which gives
		// back the exact bytes that were sent.
		Files.write(copy.toPath(), mail.getBytes(StandardCharsets.ISO_8859_1));
		final Object back = Program.call(client, "loadMessage", copy, null);
		assertEquals("Hello", Program.call(back, "getSubject"));
		assertEquals("Grüße", Program.call(back, "getMessage"));
		final Object[] infos = (Object[]) Program.call(back, "getAttachmentInfos");
		assertEquals(1, infos.length);
		// The attachment keeps the file name of the temporary file it was added from.
		assertEquals(attachment.getName(), Program.call(infos[0], "getName"));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, read(invoke(back, "getAttachment", new Class<?>[] { int.class }, 0)));
	}

	/** The headers come first over POP3, then the whole multipart message with its attachment. */
	@Test
	public void receivesAMultipartMessage() throws Exception {
		final Object client = client();
		final Dictionary<String, Object> account = account();
		// With no message list this first call should only fetch summaries, which the POP3 side
		// answers from the TOP headers.
		final Object[] infos = (Object[]) Program.call(client, "receiveMessages", account, null);
		assertEquals(1, infos.length);
		assertEquals("Grüße", Program.call(infos[0], "getSubject"));
		assertEquals(true, Program.call(infos[0], "hasAttachments"));

		// receiveMessages takes a typed ShortMessageInfo array, so an array of that exact class is
		// made from the bundle's type instead of passing Object[].
		final Object array = java.lang.reflect.Array.newInstance(Program.type("com.zalnoren.mbs.services.mailclient.ShortMessageInfo"), 1);
		java.lang.reflect.Array.set(array, 0, infos[0]);
		final Object[] messages = (Object[]) Program.call(client, "receiveMessages", account, array, null);
		// The quoted-printable soft line break "=\r\n" in MAIL joins "über" and "all" into one
		// word.
		assertEquals("Hallo überall", Program.call(messages[0], "getMessage"));
		final Object[] attachments = (Object[]) Program.call(messages[0], "getAttachmentInfos");
		assertEquals("data.bin", Program.call(attachments[0], "getName"));
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, read(invoke(messages[0], "getAttachment", new Class<?>[] { int.class }, 0)));
	}

	/** A received message is read-only: sending it is refused and nothing goes out. */
	@Test
	public void aReceivedMessageIsNotSent() throws Exception {
		final Object client = client();
		final File file = File.createTempFile("received", ".eml");
		file.deleteOnExit();
		Files.write(file.toPath(), MAIL.getBytes(StandardCharsets.ISO_8859_1));
		// A message loaded from a file comes back read-only, unlike one made with createMessage.
		final Object received = Program.call(client, "loadMessage", file, null);
		final int before = sent.length();
		try {
			Program.call(client, "sendMessage", account(), received, null);
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("Cannot send read only message", e.getCause().getMessage());
		}
		// The buffer length is unchanged, so no SMTP DATA took place.
		assertEquals(before, sent.length());
	}

	/** An account added with its password saved keeps that password as it was given. */
	@Test
	public void aSavedPasswordIsKeptAsGiven() throws Exception {
		final Object manager = Program.call(client(), "getAccountManager");
		final Dictionary<String, Object> account = account();
		// A name unique to this run, so an account left over from an earlier run cannot clash.
		final String name = "Saved " + System.nanoTime();
		account.put("display_name", name);
		account.put("pop3_password", "a much longer secret");
		// The flag is given as a string, in the same form as the other account fields.
		account.put("save_password", "true");
		Program.call(manager, "addAccount", account);
		try {
			assertEquals("a much longer secret", ((Dictionary<?, ?>) Program.call(manager, "getAccount", name)).get("pop3_password"));
		} finally {
			Program.call(manager, "removeAccount", name);
		}
	}
}
