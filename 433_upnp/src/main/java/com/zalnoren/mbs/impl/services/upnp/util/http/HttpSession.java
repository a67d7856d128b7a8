package com.zalnoren.mbs.impl.services.upnp.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * One HTTP message read from a socket: its first line (the request line or the status line), its
 * headers under upper-case names, and the socket's streams for the body and the answer.
 */
public class HttpSession {

	private final Socket socket;
	private final String commandString;
	/**
	 * A Hashtable, so it holds no null keys or values.
	 */
	private final Map headers;

	HttpSession(final Socket socket, final String commandString, final Map headers) {
		this.socket = socket;
		this.commandString = commandString;
		this.headers = headers;
	}

	/** The first line, e.g. "GET /description/x HTTP/1.1" or "HTTP/1.1 200 OK". */
	public String getCommandString() {
		return commandString;
	}

	/** The headers, keyed by their upper-case names. */
	public Map getHeaders() {
		return headers;
	}

	/** The CONTENT-LENGTH header, or -1 when there is none. */
	public int getContentLength() {
		final Object value = headers.get("CONTENT-LENGTH");
		if (value == null) {
			return -1;
		}
		try {
			// Spaces around the value are ignored; a value that is not a number counts as missing,
			// -1.
			return Integer.parseInt(((String) value).trim());
		} catch (final NumberFormatException e) {
			return -1;
		}
	}

	/** The body, read from the socket after the headers. */
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/** The body, with reads that give up after the given milliseconds. */
	public InputStream getInputStream(final long timeout) throws IOException {
		// The timeout is set on the socket itself, so it also holds for later reads through
		// getInputStream().
		socket.setSoTimeout((int) timeout);
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InetAddress getLocalInetAddress() {
		return socket.getLocalAddress();
	}

	public InetAddress getRemoteInetAddress() {
		return socket.getInetAddress();
	}

	public void setSoTimeout(final int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	/** Closes the socket; a socket that fails to close is left as it is. */
	public void close() {
		try {
			socket.close();
		} catch (final IOException e) {
			// nothing more to do with it
		}
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder(commandString).append("\r\n");
		// Hashtable order, not the order the headers came in.
		for (final Iterator it = headers.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry) it.next();
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		return sb.toString();
	}

	/** Reads the first line and the headers of a message from the socket. */
	static HttpSession read(final Socket socket) throws IOException {
		final InputStream in = socket.getInputStream();
		final String first = readLine(in);
		// Null only when the stream ended before a single byte.
		if (first == null) {
			throw new IOException("The connection closed before an HTTP message");
		}
		final Map headers = new Hashtable();
		String line;
		// The headers end at an empty line or at the end of the stream. Lines without ':' or
		// starting with ':' are skipped.
		while ((line = readLine(in)) != null && line.length() > 0) {
			final int i = line.indexOf(':');
			if (i > 0) {
				// Upper-cased names; a header sent twice keeps only its last value.
				headers.put(line.substring(0, i).trim().toUpperCase(), line.substring(i + 1).trim());
			}
		}
		return new HttpSession(socket, first, headers);
	}

	/** One line up to CRLF (or LF), read byte by byte so the body stays in the stream; null at the end. */
	private static String readLine(final InputStream in) throws IOException {
		final StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				final int n = sb.length();
				// A trailing CR is dropped, so "Host: x\r\n" and "Host: x\n" give the same line.
				return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
			}
			// One byte is one char, as in ISO-8859-1.
			sb.append((char) c);
		}
		// A last line without LF is still returned.
		return sb.length() > 0 ? sb.toString() : null;
	}
}
