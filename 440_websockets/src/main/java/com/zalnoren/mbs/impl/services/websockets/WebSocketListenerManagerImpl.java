/*
 * Collects the listeners for one WebSocket before the socket goes live, then wires them in and
 * announces the socket to its application. When the application supplies a SocketSender, that
 * sender's listener is the first in the list. attachListeners copies the list onto the socket, and
 * ready hands the socket to the sender and then calls the application's connected callback.
 */
package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketListener;
import com.zalnoren.mbs.services.websockets.WebSocketListenerManager;
import com.zalnoren.mbs.services.websockets.application.SocketSender;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;

import java.util.ArrayList;
import java.util.List;

public final class WebSocketListenerManagerImpl implements WebSocketListenerManager {

	private final WebSocket webSocket;
	private final SocketSender socketSender;
	private final WebSocketApplication webSocketApplication;

	/**
	 * The ArrayList keeps insertion order and allows duplicates; removeListener drops only the
	 * first match.
	 */
	private final List<WebSocketListener> webSocketListeners = new ArrayList<WebSocketListener>();

	public WebSocketListenerManagerImpl(WebSocket webSocket, WebSocketApplication webSocketApplication) {
		this.webSocket = webSocket;
		this.webSocketApplication = webSocketApplication;
		this.socketSender = webSocketApplication.createSocketSender();
		if (socketSender != null) {
			webSocketListeners.add(socketSender.getWebSocketListener());
		}
	}

	@Override
	public void addListener(WebSocketListener listener) {
		ArgumentsValidator.validateParameter("listener", listener);
		webSocketListeners.add(listener);
	}

	@Override
	public void removeListener(WebSocketListener listener) {
		ArgumentsValidator.validateParameter("listener", listener);
		webSocketListeners.remove(listener);
	}

	/**
	 * Copies the list as it stands now; listeners added later reach the socket only if this runs
	 * again.
	 */
	public void attachListeners() {
		for (WebSocketListener listener : webSocketListeners) {
			webSocket.add(listener);
		}
	}

	public void ready() {
		if (socketSender != null) {
			socketSender.receiveWebSocket(webSocket);
		}
		webSocketApplication.connected(webSocket);
	}

}
