package com.zalnoren.mbs.services.websocket.registry;

import java.net.URI;

/**
 * Information about one open WebSocket session.
 */
public interface SessionInfo {

	/**
	 * @return the URI the session was opened with
	 */
	URI getRequestURI();

	/**
	 * @return the subprotocol agreed for the session
	 */
	String getNegotiatedSubprotocol();

	/**
	 * @return whether the session runs over a secure connection
	 */
	boolean isSecure();
}
