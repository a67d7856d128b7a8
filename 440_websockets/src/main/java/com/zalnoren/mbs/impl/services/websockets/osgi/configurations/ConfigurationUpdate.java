/*
 * Callback contract through which a changed WebSocketsServerConfiguration is pushed to a listener.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

public interface ConfigurationUpdate {
		
	void update(WebSocketsServerConfiguration webSocketsServerConfiguration);
}
