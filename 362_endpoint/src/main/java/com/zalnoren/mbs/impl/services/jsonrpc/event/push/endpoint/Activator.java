/*
 * Registers a WebSocket endpoint at /remote/events that pushes events to remote clients as JSON,
 * but only when the javax.websocket server API can be loaded; otherwise start logs and returns
 * with nothing registered. start chains a MarshallerTracker into a JSONRemoteEventPushSerializer,
 * hands that serializer to a PushEventsEndpointConfigurator and registers the endpoint with a
 * RemoteEventPushConfiguration. stop undoes this in reverse order, unregistering the endpoint
 * before closing the tracker.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event.push.endpoint;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.mbs.services.websockets.events.endpoint.PushEventsEndpointConfigurator;
import com.zalnoren.util.ref.Log;

import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

	private static final String REMOTE_EVENTS_URI = "/remote/events";

	private static MarshallerTracker marshallerTracker;
	private PushEventsEndpointConfigurator configurator;

	public void start(BundleContext context) throws Exception {
		try { // If the WebSockets APIs are not available, skip registration of the endpoint
			// Loading one core class of the API is enough to tell whether the container ships it.
			Class.forName("javax.websocket.server.ServerEndpointConfig");
		} catch (ClassNotFoundException ex) {
			LOGGER.info("Java WebSocket APIs not present - skipping javax.websocket JSON Events WebSocket registration ({}).", REMOTE_EVENTS_URI);
			return;
		}
		marshallerTracker = new MarshallerTracker(context, new Log(context));
		JSONRemoteEventPushSerializer remoteEventPushSerializer= new JSONRemoteEventPushSerializer(marshallerTracker);
		configurator= new PushEventsEndpointConfigurator(remoteEventPushSerializer);

		RemoteEventPushConfiguration remoteEventPushConfiguration = Configurable
				.createConfigurable(RemoteEventPushConfiguration.class, (Map<String, Object>) null);
		configurator.registerEndpoint(context, remoteEventPushConfiguration, "/remote/events");
	}

	public void stop(BundleContext context) throws Exception {
		// Both steps check for null, so stop after a skipped start does nothing.
		if (configurator != null) {
			configurator.unregisterEndpoint();
			configurator = null;
		}
		if (marshallerTracker != null) {
			marshallerTracker.close();
			marshallerTracker= null;
		}
	}
}
