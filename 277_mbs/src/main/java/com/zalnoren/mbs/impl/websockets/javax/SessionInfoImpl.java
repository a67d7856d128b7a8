/*
 * Snapshots a websocket Session's request URI, negotiated subprotocol and secure flag at
 * construction, so the getters return those values without consulting the session again, even
 * after it closes.
 */
package com.zalnoren.mbs.impl.websockets.javax;

import com.zalnoren.mbs.services.websocket.registry.SessionInfo;

import java.net.URI;

import javax.websocket.Session;

public class SessionInfoImpl implements SessionInfo {
	private final URI requestURI;
	private final String negotiatedSubprotocol;
	private final boolean isSecure;

	public SessionInfoImpl(Session session) {
		this.requestURI = session.getRequestURI();
		this.negotiatedSubprotocol = session.getNegotiatedSubprotocol();
		this.isSecure = session.isSecure();
	}

	@Override
	public URI getRequestURI() {
		return this.requestURI;
	}

	@Override
	public String getNegotiatedSubprotocol() {
		return this.negotiatedSubprotocol;
	}

	@Override
	public boolean isSecure() {
		return this.isSecure;
	}
}
