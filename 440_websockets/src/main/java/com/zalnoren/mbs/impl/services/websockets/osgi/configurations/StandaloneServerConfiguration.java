/*
 * Declares the per-pid settings of one standalone WebSocket server as a factory metatype
 * definition, giving each attribute a default and limits on port, timeout and backlog.
 * ServerConfigurationFactory builds an instance of it from each configuration dictionary.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

@Meta.OCD(id="WebSocketsServer", factory = true)
public interface StandaloneServerConfiguration {
	
	@Meta.AD(name="WebSocket Server port", deflt = "8082", min = "1025", max = "65535")
	int port();
	@Meta.AD(name="SSLSocketFactory filter", required = false)
	String filter();
	
	@Meta.AD(name="Socket SO_TIMEOUT (seconds)", deflt = "60", required = false, min="0")
	int soTimeout();
	@Meta.AD(name="The ServerSocket listen backlog length queue", deflt = "100", required = false, min="10")
	int backlog();
	@Meta.AD(name="Hostname", required = false)
	String host();
	@Meta.AD(name="Scope", required = false)
	String scope();
	@Meta.AD(name="Restart Secure Standalone Server", required = false, deflt = "false")
	boolean restart();
	/**
	 * validateProperties rejects true here unless restart is also true.
	 */
	@Meta.AD(name="Stop connected websockets only for Secure Server", required = false, deflt = "false")
	boolean stopConnectedWebSockets();
}
