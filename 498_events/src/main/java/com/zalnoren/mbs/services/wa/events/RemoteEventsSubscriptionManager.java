/*
 * Validates a per-subprotocol serializer map, then creates one remote-events handler per
 * subscription, with each handler's serializer chosen by the subprotocol its WebSocket negotiated.
 * The constructor checks and copies the map, and it also caches the connection limit from the
 * initial configuration. updated() keeps that cached limit in line with later configuration
 * changes. The package-private getters expose the bundle context, the connection limit and the
 * advertised subprotocol names to other classes in this package.
 */
package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.policy.eventadmin.remote.PolicySubscriptionManager;
import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Code;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

/**
 * WebSockets specific subscription manager for remote events subscriptions.
 */
public class RemoteEventsSubscriptionManager
		extends PolicySubscriptionManager<RemoteEventsHandler<?>, WebSocketsRemoteEventsConfiguration> {

	private final BundleContext bundleContext;
	/**
	 * Private copy of the caller's map, keyed by subprotocol; it is read only after the
	 * constructor's checks pass, so each key is paired with a matching serializer type.
	 */
	private final Map<EventsSubProtocol, Serializer> serializerMap;
	/**
	 * Cached from the configuration; it is changed only by updated(), and only when the configured
	 * value differs.
	 */
	private int maxWebSocketConnections;

	/**
	 * Creates new RemoteEventsSubscriptionManager with the specified bundle context, configuration and serializer map.
	 * 
	 * <p>The serializer map must contain entries for {@code osgi.events.v1-text} and {@code osgi.events.legacy}
	 * subProtocols. Moreover, the serializers passed for the 'text' and 'legacy' subProtocols must be of type
	 * {@link EventSerializer} and the serializer passed for the 'binary' subProtocol must be of type
	 * {@link BinaryEventSerializer} otherwise an {@code IllegalArgumentException} will be thrown.
	 * 
	 * @param bundleContext
	 *            the {@code BundleContext}, validated by {@link ArgumentsValidator}.
	 * @param configuration
	 *            the initial configuration for this subscription manager, validated by {@link ArgumentsValidator}.
	 * @param serializerMap
	 *            the serializer map
	 */
	public RemoteEventsSubscriptionManager(BundleContext bundleContext, WebSocketsRemoteEventsConfiguration configuration,
			Map<EventsSubProtocol, Serializer> serializerMap) {
		super(bundleContext, configuration);
		// Validation has to follow the super call because Java requires that call first, so the
		// superclass sees the arguments before they are checked here.
		ArgumentsValidator.validateParameter("bundleContext", bundleContext);
		ArgumentsValidator.validateParameter("configuration", configuration);
		validateSerializerMap(serializerMap);
		// The copy means later changes to the caller's map do not change which serializers are
		// used here.
		this.serializerMap = new HashMap<EventsSubProtocol, Serializer>(serializerMap);
		this.bundleContext = bundleContext;
		this.maxWebSocketConnections = configuration.maxWebSocketConnections();
	}

	private void validateSerializerMap(Map<EventsSubProtocol, Serializer> serializerMap) {
		ArgumentsValidator.validateParameter("serializerMap", serializerMap);
		// The text and legacy entries are required; any extra keys such as binary are optional but
		// are still type-checked below.
		if (!serializerMap.containsKey(EventsSubProtocol.V1_TEXT) || !serializerMap.containsKey(EventsSubProtocol.LEGACY)) {
			throw new IllegalArgumentException(
					"Missing subProtocols osgi.events.v1-text and osgi.events.legacy and they must be supported!");
		}
		Set<EventsSubProtocol> eventsSubProtocols = serializerMap.keySet();
		validateMapProtocols(serializerMap, eventsSubProtocols);
	}

	private void validateMapProtocols(Map<EventsSubProtocol, Serializer> serializerMap,
			Set<EventsSubProtocol> eventsSubProtocols) {
		for (EventsSubProtocol pVersion : eventsSubProtocols) {
			Serializer serializer = serializerMap.get(pVersion);
			String subProtocolType = pVersion.getType();
			// Passes only for a "binary" type with a BinaryEventSerializer, or a "text" or
			// "legacy" type with an EventSerializer. Any other type string fails, and so does a
			// "text" key mapped to a BinaryEventSerializer.
			if (!(subProtocolType.equals("binary")
					&& serializer instanceof BinaryEventSerializer
					|| (subProtocolType.equals("text")
							|| subProtocolType.equals("legacy"))
							&& serializer instanceof EventSerializer)) {
				throw new IllegalArgumentException(
						"Cannot resolve subProtocol to Serializer pairing. Received a different subProtocol type than the Serializer type (String to binary or vice-versa).");
			}
		}
	}

	@Override
	protected final RemoteEventsHandler<?> createSubscriptionHandler(String subscriptionId,
			Collection<SubscriptionParameters> parameters, String securityId, Object webSocket) {
		// The webSocket argument must be an EventsWebSocket, or the cast throws a
		// ClassCastException.
		Serializer serializer = getSerializer((EventsWebSocket) webSocket);
		// context and reConfiguration are fields inherited from the superclass. The handler is
		// typed String for text serializers and Object otherwise.
		if (serializer instanceof EventSerializer) {
			return new RemoteEventsHandler<String>(context, subscriptionId, parameters, reConfiguration, securityId,
					webSocket, serializer);
		} else {
			return new RemoteEventsHandler<Object>(context, subscriptionId, parameters, reConfiguration, securityId,
					webSocket, serializer);
		}
	}

	private Serializer getSerializer(EventsWebSocket webSocket) {
		String subProtocol = webSocket.getSubProtocol();
		// A subprotocol that resolves to a key absent from the map gives a null serializer, which
		// is reported as an internal error rather than passed to a handler.
		EventsSubProtocol supportedVersion = EventsSubProtocol.getSupportedVersion(subProtocol);
		Serializer serializer = serializerMap.get(supportedVersion);
		if (serializer == null) {
			throw new EventsException(Code.INTERNAL_ERROR, "Missing serializer for that subProtocol:" + subProtocol);
		}
		return serializer;
	}

	final int getMaxWebSocketConnections() {
		return maxWebSocketConnections;
	}

	final BundleContext getBundleContext() {
		return bundleContext;
	}

	final Set<String> getEventsSubProtocols() {
		Set<EventsSubProtocol> eventsSubProtocols = serializerMap.keySet();
		// A new set is built on each call, so callers can change it without touching the
		// serializer map.
		Set<String> subProtocols = new HashSet<String>();
		for (EventsSubProtocol subProtocol : eventsSubProtocols) {
			subProtocols.add(subProtocol.getSubProtocol());
		}
		return subProtocols;
	}

	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// Reading reConfiguration before and after super.updated captures any change that the
		// superclass applies from the new properties.
		int oldMaxWebSocketConnections = reConfiguration.maxWebSocketConnections();
		super.updated(properties);
		int updatedMaxWebSocketConnections = reConfiguration.maxWebSocketConnections();
		if (oldMaxWebSocketConnections != updatedMaxWebSocketConnections) {
			this.maxWebSocketConnections = updatedMaxWebSocketConnections;
		}
	}

	protected void activate() {
		super.activate();
	}

	protected void deactivate() {
		super.deactivate();
	}

}
