package com.zalnoren.mbs.impl.services.upnp.util.http;

import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The HTTP side of the UPnP stack: reads a request that came in on a socket, sends a request and
 * reads its response, and fetches documents with GET.
 */
public final class HttpClient {

	private HttpClient() {
	}

	/** Reads the request that came in on the socket. */
	public static HttpSession parse(final Socket socket) throws IOException {
		return HttpSession.read(socket);
	}

	/** Sends the header and the message (may be null) on the socket and reads the response. */
	public static HttpSession parse(final Socket socket, final byte[] header, final byte[] msg) throws IOException {
		final OutputStream out = socket.getOutputStream();
		// Header and message go out together with one flush, before any reading.
		out.write(header);
		if (msg != null) {
			out.write(msg);
		}
		out.flush();
		return HttpSession.read(socket);
	}

	/**
	 * GETs the file from host:port over the given local interface, asking for the locale's
	 * language when one is given, and reads the response's head.
	 */
	public static HttpSession httpGet(final InetAddress iface, final String host, final int port, final String file,
			final String locale) throws IOException {
		final Socket socket = Shared.nip.createSocket(InetAddress.getByName(host), iface, port, 0);
		try {
			// The read timeout in milliseconds, cut to int.
			socket.setSoTimeout((int) Shared.httpGetTimeout);
			// Header names in upper case; CONNECTION: close makes the server end the stream after
			// the body.
			final StringBuilder request = new StringBuilder("GET ").append(file).append(" HTTP/1.1\r\nHOST: ")
					.append(host).append(':').append(port).append("\r\nCONNECTION: close\r\n");
			if (locale != null && locale.length() > 0) {
				request.append("ACCEPT-LANGUAGE: ").append(locale).append("\r\n");
			}
			// The empty line ends the header. ISO-8859-1 turns each char into one byte.
			return parse(socket, request.append("\r\n").toString().getBytes("ISO-8859-1"), null);
		} catch (final IOException e) {
			// Closed only on failure; on success the socket stays open in the returned session,
			// and whoever gets it must close it.
			socket.close();
			throw e;
		}
	}
}
