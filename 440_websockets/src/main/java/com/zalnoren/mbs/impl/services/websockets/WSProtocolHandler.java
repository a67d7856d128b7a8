/*
 * Accepts the websocket upgrade of an HTTP request when the headers ask for it and an application
 * is registered for the uri. It builds the socket, its handler and its listener manager, writes
 * the 101 answer, and then hands the connection to the handler that reads its frames. A request
 * that fails the checks or whose answer cannot be written returns false. close() and
 * closeAllWebSockets() shut down sockets already accepted, by session or all at once.
 */
package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.impl.services.websockets.http.HttpParameters;
import com.zalnoren.mbs.services.http.AppSession;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The "websocket" upgrade of the HTTP server: checks the handshake headers, finds the application
 * registered for the request's uri, answers 101 with the accept key and the chosen sub-protocol,
 * and starts the handler that reads the connection's frames.
 */
public final class WSProtocolHandler implements ProtocolHandler {

	/** The GUID that RFC 6455 appends to the client's key. */
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final WebSocketFactory factory;

	public WSProtocolHandler(final WebSocketFactory factory) {
		this.factory = factory;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean handleUpgrade(final AppSession session, final String uri, final Map<String, String> args,
			final InputStream in, final OutputStream out) {
		// Seen as a raw map, so values may be of any type, which is why the header values are
		// checked with instanceof before use.
		final Map<String, Object> params = (Map) args;
		final Object key = params.get("sec-websocket-key");
		final Object upgrade = params.get("upgrade");
		// Returns false without writing anything when the key is missing or the upgrade header is
		// not "websocket" (in any case).
		if (!(key instanceof String) || !(upgrade instanceof String) || !"websocket".equalsIgnoreCase((String) upgrade)) {
			return false;
		}
		final WebSocketApplicationHolder holder = factory.findWebSocketApplicationHolder(uri);
		if (holder == null) {
			// No application for the uri declines the upgrade before any socket is created.
			return false;
		}
		final WebSocketApplication application = holder.getWebSocketApplication();
		// For example, requested "chat, superchat" with only "superchat" supported splits into
		// "chat" and " superchat", and the trimmed "superchat" is chosen.
		final String subProtocol = chooseSubProtocol(application, (String) params.get("sec-websocket-protocol"));
		// Without an HTTP session a random id is used, so each such connection gets an id of its
		// own.
		final String sessionId = session != null ? session.getId() : UUID.randomUUID().toString();
		final String serverId = (String) params.get("serverId");
		final WebSocketId id = new WebSocketId(application.getName(), params);
		final HttpParameters httpParameters = new HttpParameters(session, uri, in, out, params);
		final WebSocketHandlerImpl handler = new WebSocketHandlerImpl(httpParameters, factory, id,
				factory.getServerConfigurationHandler());
		final WebSocket webSocket = factory.createWebSocket(sessionId, httpParameters, holder, subProtocol, serverId,
				id, handler);
		final WebSocketListenerManagerImpl listeners = new WebSocketListenerManagerImpl(webSocket, application);
		// Listeners are attached before the 101 answer is written, so they are in place when the
		// handler starts reading frames.
		application.manageWebSocketListeners(listeners);
		listeners.attachListeners();
		try {
			final StringBuilder response = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\n")
					.append("Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ")
					.append(acceptKey((String) key)).append("\r\n");
			// The header is sent only when the client named the protocol; a default chosen without
			// a request is not echoed, since RFC 6455 lets the server answer only with a protocol
			// the client offered.
			if (subProtocol != null && isRequested((String) params.get("sec-websocket-protocol"), subProtocol)) {
				response.append("Sec-WebSocket-Protocol: ").append(subProtocol).append("\r\n");
			}
			// The empty line ends the header block; the headers are pure ASCII.
			out.write(response.append("\r\n").toString().getBytes(ASCII));
			out.flush();
		} catch (final IOException e) {
			// The socket created above is removed again, so a connection whose handshake could not
			// be written leaves nothing registered.
			factory.removeWebSocket(webSocket);
			return false;
		}
		// the application holds it from now on (ws.sockets, ws.apps) until the handler removes it
		webSocket.associateWithWebSocketApplication();
		// The order matters: the handler is marked connected, starts reading, and only then are
		// listeners told the socket is ready.
		handler.connected();
		handler.startHandler(webSocket);
		listeners.ready();
		return true;
	}

	public void close(final String sessionId) {
		final Set<WebSocket> webSockets = factory.getWebSocketHolder().get(sessionId);
		if (webSockets != null) {
			// Iterates over a copy, so the loop is unaffected if closing a socket changes the held
			// set.
			for (final WebSocket webSocket : new ArrayList<WebSocket>(webSockets)) {
				webSocket.close();
			}
		}
	}

	/** Closes the websockets of every session. */
	public void closeAllWebSockets() {
		factory.closeAllWebSockets();
	}

	/** The first sub-protocol the client asks for that the application supports, else its default. */
	private static String chooseSubProtocol(final WebSocketApplication application, final String requested) {
		if (requested != null) {
			for (final String p : requested.split(",")) {
				if (application.getSupportedSubProtocols().contains(p.trim())) {
					return p.trim();
				}
			}
		}
		return application.getDefaultSubProtocol();
	}

	/** Whether the client's list of sub-protocols names the given one. */
	private static boolean isRequested(final String requested, final String subProtocol) {
		if (requested != null) {
			for (final String p : requested.split(",")) {
				if (p.trim().equals(subProtocol)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Base64 of the SHA-1 of the key and the GUID (RFC 6455, 4.2.2). */
	static String acceptKey(final String key) {
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// The key is trimmed so spaces around the header value do not change the hash.
			return Base64.getEncoder().encodeToString(sha1.digest((key.trim() + GUID).getBytes(ASCII)));
		} catch (final NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
