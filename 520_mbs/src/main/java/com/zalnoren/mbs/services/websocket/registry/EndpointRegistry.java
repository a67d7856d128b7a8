package com.zalnoren.mbs.services.websocket.registry;

import java.util.Collection;

/**
 * Service that tells which WebSocket endpoints are registered and which sessions are open on them.
 */
public interface EndpointRegistry {

	/**
	 * @return the registered endpoints
	 */
	Collection<EndpointRegistrationInfo> getRegisteredEndpoints();

	/**
	 * @param pathTemplate the path template of a registered endpoint
	 * @return the sessions open on that endpoint; empty if none is registered under the template
	 */
	Collection<SessionInfo> getOpenSessions(String pathTemplate);
}
