package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the
 * {@link com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler}
 * which will retrieve the OSGi Events, serialized using the provided
 * {@link com.zalnoren.mbs.services.wa.events.Serializer} and store them 
 * for later retrieval.
 *
 * @param <T>
 * <p>The type of the serialized Event.</p>
 */
final class RemoteEventsHandler<T> extends AbstractSubscriptionHandler<T> {
	
	/**
	 * Typed as Object to match the superclass constructor; deactivate() casts it back to
	 * EventsWebSocket.
	 */
	private final Object webSocket;
	private final Serializer<T> serializer;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteEventsHandler.class);
	
	/**
	 *
	 * @see {@link com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler}
	 */
	public RemoteEventsHandler(BundleContext context, String id, Collection<SubscriptionParameters> parameters, 
				RemoteEventsConfiguration reConfiguration, String securityId, Object webSocket, 
				Serializer<T> serializer) {
		super(context, id, parameters, reConfiguration, securityId, webSocket);
		this.webSocket = webSocket;
		this.serializer = serializer; 
	}

	/**
	 * <p>Uses the provided {@link Serializer} to return a
	 * serialized Event with the specified parameters.</p>
	 */
	@Override
	protected T createSerializableEvent(Event event, int sequenceNumber) {
		// Events are serialized as they are stored, tagged with the sequence number and this
		// subscription's id.
		return this.serializer.serializeEvent(event, sequenceNumber, id);
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})	
	@Override
	protected void deactivate() {
		// The superclass is deactivated before removeHandler tells the socket, so the client is
		// informed of expiry only after the subscription itself is shut down.
		super.deactivate();
		LOGGER.debug("RemoteEventsHandler with id: {} has been deactivated.", getId());
		// Raw cast; a webSocket that is not an EventsWebSocket fails here with ClassCastException.
		final EventsWebSocket<T> ws = (EventsWebSocket)webSocket;
		ws.removeHandler(id);
	}
}
