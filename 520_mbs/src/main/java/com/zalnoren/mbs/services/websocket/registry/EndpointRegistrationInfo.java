package com.zalnoren.mbs.services.websocket.registry;

import java.util.List;

/**
 * Information about one registered WebSocket endpoint.
 */
public interface EndpointRegistrationInfo {

	/**
	 * @return the endpoint's class
	 */
	Class<?> getEndpointClass();

	/**
	 * @return the endpoint's path template
	 */
	String getPath();

	/**
	 * @return the subprotocols the endpoint supports
	 */
	List<String> getSubprotocols();
}
