/*
 * Holds the configuration property ids, all prefixed with the service PID, together with the
 * bounds and defaults that the metatype annotations use. For example, WS_PORT is
 * "com.ge.dspmicro.wsserver.ws.customPort". Bounds are strings because annotation attributes need
 * compile-time constant strings.
 */
package com.ge.dspmicro.wsserver;

public class WsServerConfig {
	/**
	 * DISABLED opens no connector for that scheme; CUSTOM opens one on the matching custom port.
	 */
	enum ServerPortConfig { DISABLED, CUSTOM }

	static final String WS = WebSocketServerConnector.SERVICE_PID + ".ws";
	static final String WS_PORT = WS + ".customPort"; 
	static final String WSS = WebSocketServerConnector.SERVICE_PID + ".wss";
	static final String WSS_PORT = WSS + ".customPort"; 
	static final String WANT_CLIENT_AUTH = WebSocketServerConnector.SERVICE_PID + ".wantClientAuth"; 
	static final String NEED_CLIENT_AUTH = WebSocketServerConnector.SERVICE_PID + ".needClientAuth"; 
	static final String CONTEXT_PATH = WebSocketServerConnector.SERVICE_PID + ".contextPath"; 
	static final String TIMEOUT = WebSocketServerConnector.SERVICE_PID+".timeout";
	static final String DEFAULT_CONTEXT_PATH = "/";
	static final String MIN_PORT_STR = "0";
	static final String MAX_PORT_STR = "65535";
	static final String MIN_TIMEOUT = "1";
	
	static final String DEFAULT_TIMEOUT = "30000";		//Default to 30 seconds
	//Make the class non instantiable
	private WsServerConfig() {
	}
}
