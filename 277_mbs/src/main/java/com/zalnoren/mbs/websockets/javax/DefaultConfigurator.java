/*
 * Configures javax WebSocket server endpoints: any Origin is accepted, endpoint instances come
 * from each class's zero-argument constructor via reflection, no extensions are negotiated, and
 * the handshake is left unchanged. Subprotocol negotiation picks the first client-requested name
 * the endpoint supports, otherwise the empty string.
 */
package com.zalnoren.mbs.websockets.javax;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConfigurator extends ServerEndpointConfig.Configurator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConfigurator.class);

	@Override
	public boolean checkOrigin(String originHeaderValue) {
		// Every Origin header value is accepted without inspection.
		return true;
	}

	@Override
	public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
		return instantiateEndpoint(endpointClass);
	}

	@Override
	public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
		// Both lists are ignored, so no extension is ever negotiated.
		return Collections.emptyList();
	}

	@Override
	public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
		if ((requested == null) || (requested.size() == 0)) {
			return "";
		}
		else if ((supported == null) || (supported.isEmpty())) {
			LOGGER.warn("Client requested sub-protocols {}, but the end-point supports none!", requested);
			return "";
		}

		// The client's order decides: requested [b, a] with supported [a, b] yields b.
		for (String s : requested) {
			if (supported.contains(s)) {
				return s;
			}
		}

		LOGGER.warn("Matching sub-protocol not found - requested: {}, supported: {}!", requested, supported);
		// The empty string means no subprotocol is selected.
		return "";
	}

	@Override
	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
	}

	/**
	 * Returns null, never throwing, when the zero-argument constructor is missing, cannot be
	 * invoked or throws; the error is logged.
	 */
	public static <T> T instantiateEndpoint(Class<T> endpointClass) {
		try {
			Constructor<T> declaredConstructor = endpointClass.getDeclaredConstructor();
			if (declaredConstructor == null) {
				LOGGER.error("Zero-argument constructor not found for Websocket endpoint class {}!", endpointClass);
				return null;
			}

			return declaredConstructor.newInstance();
		} catch (Exception e) {
			LOGGER.error("Error while trying to instatiate Websocket endpoint of class {}!", endpointClass, e);
			return null;
		}
	}

}
