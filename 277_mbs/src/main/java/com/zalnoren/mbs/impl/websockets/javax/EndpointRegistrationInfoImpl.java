/*
 * Captures an endpoint's class, path and subprotocol list from a ServerEndpointConfig at
 * construction and exposes them through the registry's EndpointRegistrationInfo interface.
 */
package com.zalnoren.mbs.impl.websockets.javax;

import com.zalnoren.mbs.services.websocket.registry.EndpointRegistrationInfo;

import java.util.Collections;
import java.util.List;

import javax.websocket.server.ServerEndpointConfig;

public class EndpointRegistrationInfoImpl implements EndpointRegistrationInfo {

	private final Class<?> endpointClass;
	private final String path;
	private final List<String> subprotocols;

	public EndpointRegistrationInfoImpl(ServerEndpointConfig config) {
		this.endpointClass = config.getEndpointClass();
		this.path = config.getPath();
		// The list is wrapped, not copied, so later changes to the config's list stay visible
		// here; a null list makes the constructor throw NullPointerException.
		this.subprotocols = Collections.unmodifiableList(config.getSubprotocols());
	}

	@Override
	public Class<?> getEndpointClass() {
		return this.endpointClass;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public List<String> getSubprotocols() {
		return this.subprotocols;
	}

	@Override
	public String toString() {
		return "EndpointRegistrationInfoImpl [endpointClass=" + endpointClass
				+ ", path=" + path + ", subprotocols=" + subprotocols + "]";
	}
}
