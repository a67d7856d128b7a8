/*
 * Holds one SMTP connection for a mail client and sends messages over it. open connects through a
 * socket factory, reads the 220 greeting, sends EHLO and keeps the listed extensions. If asked, it
 * upgrades with STARTTLS and repeats EHLO, then authenticates when a user is configured. Every
 * exchange goes through command and readReply, which turn multi-line replies into an array whose
 * first entry keeps the code. The public send variants all end in sendData, which needs an open
 * session and runs the MAIL, RCPT and DATA steps. The data is dot-stuffed as it is written. Each
 * use refreshes the timeout, and timedOut closes the session.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.impl.services.mailclient.POP3SMTPActivator;
import com.zalnoren.mbs.impl.services.mailclient.utils.LineReader;
import com.zalnoren.mbs.services.iconnection.ExtendedSession;
import com.zalnoren.mbs.services.iconnection.PlainSocketFactory;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.iconnection.SocketFactory;
import com.zalnoren.mbs.services.iconnection.TimeoutSession;
import com.zalnoren.mbs.services.mailclient.smtp.SASL;
import com.zalnoren.mbs.services.mailclient.smtp.SMTP;
import com.zalnoren.mbs.services.mailclient.smtp.SMTPException;
import com.zalnoren.mbs.services.pm.ProgressMonitor;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Implements the SMTP client (RFC 5321): EHLO, optional STARTTLS, SASL authentication when a user
 * is set, then MAIL FROM, RCPT TO and DATA for each message.
 */
public class SMTPSession extends TimeoutSession implements SMTP, ExtendedSession {

	private static final int DEFAULT_SMTP_PORT = 25;

	/**
	 * Shared by all sessions and read only under the class lock. Starting at -1 makes the first
	 * session's id 0.
	 */
	private static int currentId = -1;

	private final Log log;

	private final Properties properties;

	private final int id;

	private final String charset;

	private SASLFactory saslFactory;

	private Socket socket;

	private LineReader reader;

	private OutputStream out;

	private boolean isOpen;

	private String host;

	private int port;

	/** The text of the last EHLO answer, one extension a line. */
	private String[] extensions = new String[0];

	/**
	 * @param bundleContext the context to read settings with
	 * @param log the log
	 * @param sessionProperties host, port, user, pass, starttls, connection_encoding
	 * @param timeout the seconds of disuse after which the session is closed
	 */
	protected SMTPSession(BundleContext bundleContext, Log log, Properties sessionProperties, int timeout) {
		super(bundleContext, timeout);
		this.log = log;
		this.properties = sessionProperties;
		String encoding = sessionProperties.getProperty("connection_encoding");
		// Used for commands and for messages built from strings, not for the bytes of stream
		// messages.
		this.charset = encoding != null ? encoding : "UTF-8";
		synchronized (SMTPSession.class) {
			this.id = ++currentId;
		}
	}

	public void setSASLFactory(SASLFactory saslFactory) {
		this.saslFactory = saslFactory;
	}

	public void open() throws SessionException {
		open(PlainSocketFactory.INSTANCE);
	}

	public synchronized void open(SocketFactory factory) throws SessionException {
		// Opening an already open session does nothing, so repeated calls are harmless.
		if (isOpen) {
			return;
		}
		if (factory == null) {
			throw new IllegalArgumentException("No socket factory has been provided");
		}
		host = properties.getProperty("host");
		String p = properties.getProperty("port");
		// Uses port 25 when none is configured. Surrounding spaces are trimmed before parsing.
		port = p != null ? Integer.parseInt(p.trim()) : DEFAULT_SMTP_PORT;
		try {
			connect(factory.createSocket(host, port));
			expect(readReply(), 220, "Error connecting");
			ehlo();
			if ("true".equalsIgnoreCase(properties.getProperty(USE_STARTTLS))) {
				// After the 220 reply the factory wraps the existing socket. EHLO is sent again
				// because RFC 3207 says extensions learned before TLS must be dropped.
				command("STARTTLS", 220);
				connect(factory.createSocket(socket, host, port));
				ehlo();
			}
			if (properties.getProperty("user") != null) {
				authenticate();
			}
			// Set only after every step succeeded. On a failure the socket is closed and the
			// session stays closed.
			isOpen = true;
			accessed();
		} catch (IOException e) {
			closeSocket();
			throw new SessionException("Cannot open SMTP session to " + host + ":" + port + ": " + e.getMessage(), e);
		} catch (SMTPException e) {
			closeSocket();
			throw new SessionException("Cannot open SMTP session to " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	private void connect(Socket s) throws IOException {
		socket = s;
		reader = new LineReader(s.getInputStream());
		out = s.getOutputStream();
	}

	private void ehlo() throws IOException, SMTPException {
		String local;
		try {
			local = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			local = "localhost";
		}
		String[] reply = command("EHLO " + local, 250);
		// Every line after the first is an extension. A one-line reply gives an empty array.
		extensions = new String[reply.length - 1];
		System.arraycopy(reply, 1, extensions, 0, extensions.length);
	}

	/**
	 * Authenticates with the first SASL mechanism of the factory that the server offers.
	 */
	private void authenticate() throws IOException, SMTPException {
		String offered = null;
		for (int i = 0; i < extensions.length; i++) {
			// If several AUTH lines appear, the last one wins. "AUTH PLAIN LOGIN" becomes " PLAIN
			// LOGIN ", padded so each mechanism can be matched as a whole word.
			if (extensions[i].toUpperCase().startsWith("AUTH ") || extensions[i].toUpperCase().startsWith("AUTH=")) {
				offered = " " + extensions[i].substring(5).toUpperCase() + " ";
			}
		}
		if (offered == null || saslFactory == null) {
			throw new SMTPException("The server offers no authentication");
		}
		SASL[] methods = saslFactory.getAvailableSASLs();
		// Mechanisms are tried in the factory's order, so the first one the server also offers is
		// used. IDs are matched against the upper-cased list.
		for (int i = 0; i < methods.length; i++) {
			if (offered.indexOf(" " + methods[i].getID() + " ") == -1) {
				continue;
			}
			write("AUTH " + methods[i].getID() + "\r\n");
			String[] reply = readReply();
			while (replyCode(reply) == 334) {
				// Drops the "334 " prefix, so "334 abc" gives the challenge "abc".
				String challenge = reply[0].length() > 4 ? reply[0].substring(4) : "";
				String response = methods[i].getResponse(properties, challenge);
				// The response is written as given, with no line ending added. A null response
				// sends an empty line.
				write(response != null ? response : "\r\n");
				reply = readReply();
			}
			expect(reply, 235, "Authentication failed");
			return;
		}
		throw new SMTPException("No common authentication method with the server");
	}

	public void send(String from, Vector recipient, String subject, String body) throws SMTPException, SessionException {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(from).append("\r\n");
		message.append("To: ");
		// Recipients are joined with ", ", so two of them give "To: a, b".
		for (int i = 0; i < recipient.size(); i++) {
			message.append(i > 0 ? ", " : "").append(recipient.elementAt(i));
		}
		message.append("\r\n");
		message.append("Subject: ").append(subject).append("\r\n\r\n");
		message.append(body);
		try {
			sendData(from, recipient, new ByteArrayInputStream(message.toString().getBytes(charset)), null);
		} catch (UnsupportedEncodingException e) {
			throw new SMTPException("Unsupported encoding: " + charset);
		}
	}

	/**
	 * Sends from the session's user.
	 */
	public void send(Vector recipient, String subject, String body) throws SMTPException, SessionException {
		send(properties.getProperty("user"), recipient, subject, body);
	}

	/**
	 * Sends a message that the stream holds whole (headers and body). The mail client passes the
	 * message's From header as the second argument: it is the sender the message is sent from.
	 *
	 * @return false if the monitor canceled the sending
	 */
	public boolean send(Vector recipient, String subject, InputStream is, ProgressMonitor pm) throws SMTPException, SessionException {
		return sendData(subject, recipient, is, pm);
	}

	public void send(Vector recipient, String subject, InputStream is) throws SMTPException, SessionException {
		sendData(subject, recipient, is, null);
	}

	private synchronized boolean sendData(String from, Vector recipient, InputStream data, ProgressMonitor pm)
			throws SMTPException, SessionException {
		if (!isOpen) {
			throw new SessionException("The SMTP session is not open");
		}
		accessed();
		try {
			if (pm != null) {
				// The task has one unit per recipient plus one for DATA, so three recipients give
				// four.
				pm.startTask("Sending", recipient.size() + 1);
			}
			command("MAIL FROM:<" + address(from) + ">", 250);
			for (int i = 0; i < recipient.size(); i++) {
				// Checked before each RCPT. A cancel resets the transaction and returns false, and
				// no data is sent.
				if (pm != null && pm.isCanceled()) {
					command("RSET", 250);
					return false;
				}
				String[] reply = command("RCPT TO:<" + address((String) recipient.elementAt(i)) + ">", -1);
				// Both 250 and 251 count as accepted. Any other code first resets the server with
				// RSET, whatever its reply, then throws with the rejected reply.
				if (replyCode(reply) != 250 && replyCode(reply) != 251) {
					command("RSET", -1);
					throw new SMTPException("Recipient rejected: " + recipient.elementAt(i), replyCode(reply), reply[0]);
				}
				if (pm != null) {
					pm.workPerformed(i + 1);
				}
			}
			command("DATA", 354);
			writeDotStuffed(data);
			expect(readReply(), 250, "Message not accepted");
			if (pm != null) {
				pm.workPerformed(recipient.size() + 1);
			}
			return true;
		} catch (IOException e) {
			// I/O failures become SMTPException with the cause kept. The session is still marked
			// open.
			SMTPException ex = new SMTPException("Error while sending: " + e.getMessage());
			ex.setCause(e);
			throw ex;
		} finally {
			// Runs on every path, including cancel and errors, so the monitor always ends and the
			// timeout is refreshed.
			if (pm != null) {
				pm.done();
			}
			accessed();
		}
	}

	/**
	 * @return the address inside "<...>" if the value has one, else the value
	 */
	private static String address(String value) {
		int start = value.lastIndexOf('<');
		int end = value.lastIndexOf('>');
		return start != -1 && end > start ? value.substring(start + 1, end) : value.trim();
	}

	/**
	 * Writes the data with each line's leading "." doubled, ending with the line ".".
	 */
	private void writeDotStuffed(InputStream data) throws IOException {
		boolean lineStart = true;
		int last = -1;
		int b;
		while ((b = data.read()) != -1) {
			// A dot at line start is doubled, and a bare LF gets a CR. "a\n.b" is written as
			// "a\r\n..b\r\n.\r\n".
			if (lineStart && b == '.') {
				out.write('.');
			}
			if (b == '\n' && last != '\r') {
				out.write('\r');
			}
			out.write(b);
			lineStart = b == '\n';
			last = b;
		}
		// The ending starts with CRLF only when the data did not already end a line, so the
		// terminating dot is always alone on its line.
		out.write((lineStart ? ".\r\n" : "\r\n.\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	private void write(String line) throws IOException {
		if (POP3SMTPActivator.LOG_DEBUG) {
			// Only the listed commands are logged in full. Any other line, such as an
			// authentication response, is logged as "***".
			log.debug(getSessionIdString() + "C: " + (line.startsWith("AUTH") || line.startsWith("EHLO") || line.startsWith("MAIL")
					|| line.startsWith("RCPT") || line.startsWith("DATA") || line.startsWith("QUIT") ? line.trim() : "***"), null);
		}
		out.write(line.getBytes(charset));
		out.flush();
	}

	/**
	 * Sends a command and reads its reply.
	 *
	 * @param expected the reply code wanted, or -1 for any
	 * @return the reply's lines
	 */
	private String[] command(String command, int expected) throws IOException, SMTPException {
		write(command + "\r\n");
		String[] reply = readReply();
		if (expected != -1) {
			expect(reply, expected, command);
		}
		return reply;
	}

	/**
	 * Reads one reply; its lines are "CODE-text" but for the last, "CODE text".
	 */
	private String[] readReply() throws IOException {
		Vector lines = new Vector();
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				throw new IOException("Connection closed by the server");
			}
			if (POP3SMTPActivator.LOG_DEBUG) {
				log.debug(getSessionIdString() + "S: " + line, null);
			}
			// The code is joined to its text by a space, so "250-SIZE 10" is stored as "250 SIZE
			// 10". The loop goes on while the original line's fourth character is '-'.
			lines.addElement(line.length() > 4 ? line.substring(0, 3) + " " + line.substring(4) : line);
		} while (line.length() > 3 && line.charAt(3) == '-');
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		// the first line keeps the code; the others only their text
		for (int i = 1; i < result.length; i++) {
			// A continuation line of four characters or fewer becomes "".
			result[i] = result[i].length() > 4 ? result[i].substring(4) : "";
		}
		return result;
	}

	private static int replyCode(String[] reply) {
		try {
			// A short or non-numeric first line yields -1, which fails every expect check.
			return Integer.parseInt(reply[0].substring(0, 3));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static void expect(String[] reply, int code, String what) throws SMTPException {
		if (replyCode(reply) != code) {
			throw new SMTPException(what + ": " + reply[0], replyCode(reply), reply[0]);
		}
	}

	public synchronized void close() throws SessionException {
		// The session is removed from SMTPService even when it is not open.
		SMTPService.removeSession(this);
		if (!isOpen) {
			return;
		}
		isOpen = false;
		try {
			// Any QUIT failure is ignored so that the socket is still closed.
			command("QUIT", -1);
		} catch (Exception e) {
			// the connection is closed below anyway
		}
		closeSocket();
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing more to close
			}
			socket = null;
		}
	}

	public void timedOut() {
		try {
			close();
		} catch (SessionException e) {
			// cannot do anything about it
		}
	}

	protected String getSessionIdString() {
		return "[SMTPSession_" + id + "] ";
	}
}
