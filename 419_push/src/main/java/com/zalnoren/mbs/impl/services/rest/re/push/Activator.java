/*
 * Starts and stops the RemoteEvents WebSocket application over the bundle's lifetime. On start it
 * activates a providers accessor that both event serializers share. It then maps the three
 * sub-protocols to those serializers and builds a subscription manager with a configuration and
 * that map. The manager is wrapped in an application bound to a fixed URI, which is then
 * activated. Stop releases the application first and the providers second, in the reverse of start
 * order.
 */
package com.zalnoren.mbs.impl.services.rest.re.push;

import com.zalnoren.mbs.impl.services.rest.re.push.serializers.WebSocketBinarySerializer;
import com.zalnoren.mbs.impl.services.rest.re.push.serializers.WebSocketTextSerializer;
import com.zalnoren.mbs.impl.services.rest.re.push.subscriptions.WebSocketEventSubscriptionManager;
import com.zalnoren.mbs.impl.services.rest.re.push.subscriptions.WebSocketSubscriptionConfiguration;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessor;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessorFactory;
import com.zalnoren.mbs.services.wa.events.EventsSubProtocol;
import com.zalnoren.mbs.services.wa.events.EventsWebSocketApplication;
import com.zalnoren.mbs.services.wa.events.Serializer;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator for the RemoteEvents WebSocket application.
 */
public class Activator implements BundleActivator {

	/**
	 * The URI of the application.
	 */
	private static final String APPLICATION_URI = "/m2m/re/subscriptions";

	/**
	 * The name of the application.
	 */
	private static final String APPLICATION_NAME = "REST Remote Events WebSocket Application";

	/**
	 * The WebSocket application service for the RemoteEvents.
	 */
	private EventsWebSocketApplication application;

	/**
	 * The accessor to the available MessageBodyWriters and MessageBodyReaders.
	 */
	private ProvidersAccessor providers;

	public void start(BundleContext context) throws Exception {
		// The accessor is activated before either serializer is built, since both keep this same
		// instance and ask it for a JSON writer on every event.
		this.providers = ProvidersAccessorFactory.getProvidersAccessor(context);
		this.providers.activate();

		// The configuration is built from a null property map; later changes reach the manager
		// through the ManagedService it registers.
		WebSocketSubscriptionConfiguration configuration = Configurable.createConfigurable(WebSocketSubscriptionConfiguration.class, (Map) null);
		WebSocketTextSerializer textSerializer = new WebSocketTextSerializer(providers);
		WebSocketBinarySerializer binarySerializer = new WebSocketBinarySerializer(providers);
		// Initial capacity 3 with load factor 1 fits the three entries below without a resize.
		Map<EventsSubProtocol, Serializer> serializers = new HashMap<EventsSubProtocol, Serializer>(3, 1f);
		// LEGACY and V1_TEXT share one text serializer instance; only V1_BINARY produces raw
		// bytes.
		serializers.put(EventsSubProtocol.LEGACY, textSerializer);
		serializers.put(EventsSubProtocol.V1_TEXT, textSerializer);
		serializers.put(EventsSubProtocol.V1_BINARY, binarySerializer);

		this.application = new EventsWebSocketApplication(APPLICATION_URI, APPLICATION_NAME,
				new WebSocketEventSubscriptionManager(context, configuration, serializers));
		this.application.activate();
	}

	/**
	 * Because of the null checks and the reset to null, stop works after a start that threw
	 * partway and when called twice.
	 */
	public void stop(BundleContext context) throws Exception {
		if (this.application != null) {
			this.application.deactivate();
			this.application = null;
		}

		if (this.providers != null) {
			this.providers.deactivate();
			this.providers = null;
		}
	}
}
