/*
 * Tracks live WebSockets both per HTTP session id and in one flat set. It closes all of a
 * session's sockets when that session is removed, and it drives keep-alive pings from timer
 * events. On each handled tick every socket is checked: disconnected ones are terminated, ones
 * overdue for a pong are notified and terminated, and the rest get a fresh ping unless their
 * application opts out of system pings. The pong wait limit comes from the server configuration,
 * which update keeps current.
 */
package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ConfigurationUpdate;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsConfigurationHandler;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.mbs.impl.services.websockets.util.Constants;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebSocketsHolder implements TimerListener, ConfigurationUpdate {

	/**
	 * addWebSocket writes to both collections, and both remove methods take sockets out of both.
	 */
	private final Map<String, Set<WebSocket>> connections = new HashMap<String, Set<WebSocket>>();
	private final Set<WebSocket> webSockets = new HashSet<WebSocket>();
	private final AtomicReference<WebSocketsServerConfiguration> serverConfiguration;
	private final WebSocketFactory webSocketFactory;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketsHolder.class);

	public WebSocketsHolder(WebSocketsConfigurationHandler webSocketsConfigurationHandler, WebSocketFactory webSocketFactory) {
		this.webSocketFactory = webSocketFactory;
		this.serverConfiguration = new AtomicReference<WebSocketsServerConfiguration>();
		this.serverConfiguration.set(webSocketsConfigurationHandler.addConfigurationUpdate(this));
	}

	public Set<WebSocket> get(String sessionId) {
		return connections.get(sessionId);
	}

	/**
	 * Creates the session's set on first use; adding the same socket twice leaves one entry.
	 */
	public void addWebSocket(String sessionId, WebSocket webSocket) {
		Set<WebSocket> sockets = connections.get(sessionId);
		if (sockets == null) {
			sockets = new HashSet<WebSocket>();
		}
		sockets.add(webSocket);
		connections.put(sessionId, sockets);
		webSockets.add(webSocket);
	}

	/**
	 * Each socket leaves the flat set before it is closed with a normal-close code and a
	 * session-invalidated reason.
	 */
	public void remove(String sessionId) {
		Set<WebSocket> sockets = connections.remove(sessionId);
		if (sockets == null || sockets.isEmpty()) {
			return;
		}
		for (WebSocket sock : sockets) {
			webSockets.remove(sock);
			sock.close(Code.NORMAL_CLOSE, "The http session invalidated!");
		}
	}

	/**
	 * Returns false when the session has no sockets, and in that case the flat set is left
	 * untouched. A set that becomes empty stays mapped to its session.
	 */
	public boolean remove(WebSocket sock) {
		String sessionId = sock.getSessionId();
		Set<WebSocket> sockets = connections.get(sessionId);
		if (sockets == null || sockets.isEmpty()) {
			return false;
		}
		sockets.remove(sock);
		connections.put(sessionId, sockets);
		webSockets.remove(sock);
		return true;
	}

	/**
	 * Returns a copy, so callers can iterate while sockets are added or removed.
	 */
	public Set<WebSocket> getAllWebSockets() {
		return new HashSet<WebSocket>(webSockets);
	}

	public int size() {
		return webSockets.size();
	}

	public void removeAll() {
		connections.clear();
		webSockets.clear();
	}

	@Override
	public void timer(int event) {
		// Only event 111 is acted on; every other event is ignored.
		switch (event) {
			case 111 :
				// Iterates over a snapshot, so the pass is unaffected if webSockets changes while
				// sockets are terminated or pinged.
				Set<WebSocket> allWebSockets = new HashSet<WebSocket>(webSockets);
				for (WebSocket socket : allWebSockets) {
					if (!socket.isConnected()) {
						socket.terminateConnectionSilently();
					} else {
						if (webSocketFactory.notUsingSystemPing(socket.getApplicationUri())) {
							continue;
						}
						int secondsWaitedForPong = socket.secondsWaitedForPong(Constants.PING_FRAME);
						// A result of -2 ends the connection at once.
						if (secondsWaitedForPong == -2) {
							terminateWebSocketConnection(socket);
						} else {
							WebSocketsServerConfiguration configuration = serverConfiguration.get();
							int pingWaitingTime = configuration.pingWaitingTime();
							// With a pingWaitingTime of 30, a socket that has waited 31 seconds
							// gives 30 - 31 = -1 and is terminated, while one that has waited 30
							// gives 0 and gets another ping. Any wait of 0 or less, other than -2,
							// also leads to a ping.
							if (secondsWaitedForPong > 0 && pingWaitingTime - secondsWaitedForPong < 0) {
								terminateWebSocketConnection(socket);
							} else {
								sendPing(socket);
							}
						}
					}
				}
				break;
			default :
				break;
		}
	}

	/**
	 * The socket is marked as waiting before the ping goes out. If sending fails in a way the
	 * handler judges non-fatal, the mark is cleared again.
	 */
	public void sendPing(WebSocket socket) {
		try {
			socket.waitingForPong(true, Constants.PING_FRAME);
			socket.sendPing(Constants.PING_FRAME);
		} catch (Exception e) {
			boolean fatal = handleException(socket, e);
			if (!fatal) {
				socket.waitingForPong(false, Constants.PING_FRAME);
			}
		}
	}

	/**
	 * Returns the delegate's fatal verdict. If the delegate itself throws, the socket is
	 * terminated and false is returned.
	 */
	public boolean handleException(WebSocket socket, Exception e) {
		try {
			return WebSocketUtil.handleWebSocketException(socket, e, webSocketFactory);
		} catch (Exception e1) {
			LOGGER.warn("Exception occurred while trying to send ping, so closing the connection", e1);
			socket.terminateConnectionSilently();
			return false;
		}
	}

	/**
	 * Close listeners are notified with a missing-pong reason, and termination runs in finally, so
	 * it happens even if the notification throws.
	 */
	public void terminateWebSocketConnection(WebSocket socket) {
		try {
			socket.onClose(Code.NORMAL_CLOSE, "Pong is not received!");
		} catch (Exception e) {
			LOGGER.warn("Exception occurred while trying to terminate WebSocket connection", e);
		} finally {
			socket.terminateConnectionSilently();
		}
	}

	@Override
	public void update(WebSocketsServerConfiguration webSocketsServerConfiguration) {
		serverConfiguration.set(webSocketsServerConfiguration);
	}

}
