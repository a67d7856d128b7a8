/*
 * Pairs a WebSocketApplication with its uri and keeps a count of its open connections that callers
 * raise and lower with addConnection and removeConnection.
 */
package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A registered WebSocketApplication with its uri and the count of its open connections.
 */
public final class WebSocketApplicationHolder {

	private final WebSocketApplication webSocketApplication;
	private final String uri;
	/**
	 * The AtomicInteger lets connections be counted from several threads without a lock; the count
	 * has no lower bound, so each removeConnection must match an earlier addConnection.
	 */
	private final AtomicInteger connections = new AtomicInteger();

	public WebSocketApplicationHolder(final WebSocketApplication webSocketApplication, final String uri) {
		this.webSocketApplication = webSocketApplication;
		this.uri = uri;
	}

	public WebSocketApplication getWebSocketApplication() {
		return webSocketApplication;
	}

	public String getUri() {
		return uri;
	}

	public void addConnection() {
		connections.incrementAndGet();
	}

	public void removeConnection() {
		connections.decrementAndGet();
	}

	public int getTotalConnections() {
		return connections.get();
	}
}
