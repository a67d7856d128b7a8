/*
 * Registers this activator as an OSGi service factory for WebsocketDispatcherServletFactory, but
 * only when the javax.websocket server API can be loaded. The framework then calls getService for
 * each requesting bundle, which builds a WebsocketDispatcherServletFactoryImpl on the context
 * saved in start. ungetService closes that instance when the bundle releases it.
 */
package com.zalnoren.mbs.impl.websockets.javax;

import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServletFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator,
		ServiceFactory<WebsocketDispatcherServletFactory> {

	private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

	private ServiceRegistration<WebsocketDispatcherServletFactory> registration;
	private BundleContext bc;

	@Override
	public void start(BundleContext bc) throws Exception {

		try {
			// Loading this class probes for the API; if it fails, registration stays null, so stop
			// skips unregistering.
			Class.forName("javax.websocket.server.ServerEndpointConfig");
		} catch (ClassNotFoundException ex) {
			LOGGER.info(
					"Java WebSocket APIs not present - skipping {} service registration.",
					WebsocketDispatcherServletFactory.class.getName());
			return;
		}

		this.bc = bc;
		this.registration = bc.registerService(
				WebsocketDispatcherServletFactory.class, this, null);
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		if (this.registration != null) {
			this.registration.unregister();
		}
	}

	@Override
	public WebsocketDispatcherServletFactory getService(Bundle bundle,
			ServiceRegistration<WebsocketDispatcherServletFactory> registration) {
		return new WebsocketDispatcherServletFactoryImpl(bc);
	}

	@Override
	public void ungetService(Bundle bundle,
			ServiceRegistration<WebsocketDispatcherServletFactory> registration,
			WebsocketDispatcherServletFactory service) {
		// The cast holds because getService only hands out this implementation type.
		WebsocketDispatcherServletFactoryImpl factory = (WebsocketDispatcherServletFactoryImpl) service;
		factory.close();
	}
}
