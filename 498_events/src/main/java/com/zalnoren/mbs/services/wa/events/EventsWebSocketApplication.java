package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.wa.events.util.Util;
import com.zalnoren.mbs.services.wa.events.versions.ProtocolVersionHandler;
import com.zalnoren.mbs.services.wa.events.versions.legacy.LegacyProtocolVersionHandler;
import com.zalnoren.mbs.services.wa.events.versions.v1.text.V1TextProtocolVersionHandler;
import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.FrameTransmitter;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketHandler;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the Remote Events WebSocketApplication.</p>
 */
public final class EventsWebSocketApplication extends WebSocketApplication {
	
	private final String name;
	private final RemoteEventsSubscriptionManager manager;
	private final BundleContext bundleContext;
	private final String uri;
	
	private ServiceRegistration<WebSocketApplication> remoteEventsReg;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EventsWebSocketApplication.class);
	
	/**
	 * <p>The main constructor. Note when deactivating use the <tt>deactivate</tt> method
	 * so the {@link RemoteEventsSubscriptionManager} can also be deactivated.</p>
	 * @param uri The websocket application path.
	 * @param name The application name.
	 * @param bundleContext The application BundleContext.
	 * @param configuration The configuration object for the {@link RemoteEventsSubscriptionManager}.
	 * @param serializerMap the supported subProtocols.
	 */
	public EventsWebSocketApplication(String uri, String name, BundleContext bundleContext, 
				WebSocketsRemoteEventsConfiguration configuration, Map<EventsSubProtocol, Serializer> serializerMap) {
		this(uri, name, new RemoteEventsSubscriptionManager(bundleContext, configuration, serializerMap));
	}
	
	/**
	 * <p>The WebSocketApplication constructor which takes RemoteEventsSubscriptionManager as an argument.
	 * Note when deactivating use the <tt>deactivate</tt> method so the {@link RemoteEventsSubscriptionManager} 
	 * can also be deactivated.</p>
	 * @param uri The websocket application path.
	 * @param name The application name.
	 * @param manager The {@link RemoteEventsSubscriptionManager}.
	 */
	public EventsWebSocketApplication(String uri, String name, RemoteEventsSubscriptionManager manager) {
		// V1_TEXT is passed as the initial subprotocol; the manager's full set is added in
		// addSupportedSubProtocols.
		super(EventsSubProtocol.V1_TEXT.getSubProtocol(), uri, name, null);
		ArgumentsValidator.validateParameter("manager", manager);
		
		this.bundleContext = manager.getBundleContext();
		this.uri = uri;
		this.name = name;
		this.manager = manager;
		addSupportedSubProtocols();
	}
	
	private void addSupportedSubProtocols() {
		final Set<String> eventsSubProtocols = manager.getEventsSubProtocols();
		supportedSubProtocols.addAll(eventsSubProtocols);
	}
	
	@Override
	public WebSocket doCreateWebSocket(WebSocketHandler webSocketHandler, String uri, String wakeUpSessionId, WebSocketId webSocketId,
										String applicationUri, String subProtocol) {
		// Trims slashes so that a path made only of slashes counts as empty and takes the
		// non-legacy branch.
		uri = Util.trimSlashes(uri);
		
		//If the uri is empty we create a WebSocket which will use the new protocol
		//If it isn't empty we create a WebSocket which will use the subscriptionParameters in the URI (legacy approach).
		
		if (uri.length() > 0) {
			// A non-empty path means the subscription parameters are in the URI; the negotiated
			// subProtocol is ignored and LEGACY is forced.
			return createLegacyWebSocket(webSocketHandler, uri, wakeUpSessionId, webSocketId, applicationUri);
		}	

		return createNewWebSocket(webSocketHandler, uri, wakeUpSessionId, webSocketId, applicationUri,
				subProtocol);
	}
	
	private WebSocket createLegacyWebSocket(WebSocketHandler webSocketHandler, String uri, String wakeUpSessionId,
									WebSocketId webSocketId, String applicationUri) {
		LOGGER.debug("Using version: legacy of the OSGi Events subProtocol.");
		final ProtocolVersionHandler<String> protocolVersionHandler = new LegacyProtocolVersionHandler();
		return new EventsWebSocket<String>(webSocketHandler, uri, wakeUpSessionId, webSocketId, applicationUri,
				EventsSubProtocol.LEGACY.getSubProtocol(), manager, protocolVersionHandler, EventsSubProtocol.LEGACY.getType());
	}
	
	private WebSocket createNewWebSocket(WebSocketHandler webSocketHandler, String uri, String wakeUpSessionId,
										WebSocketId webSocketId, String applicationUri, String subProtocol) {
		// An unsupported subProtocol throws EventsException here, before any socket is created.
		final EventsSubProtocol eventsSubProtocol = EventsSubProtocol.getSupportedVersion(subProtocol);
		final String protocolVersionType = eventsSubProtocol.getType();
		
		switch (eventsSubProtocol) {
			case V1_TEXT :
				final ProtocolVersionHandler<String> textProtocolVersionHandler = new V1TextProtocolVersionHandler();
				return new EventsWebSocket<String>(webSocketHandler, uri, wakeUpSessionId, webSocketId, 
						applicationUri, subProtocol, manager, textProtocolVersionHandler, protocolVersionType);
			
			case V1_BINARY :
				// Binary negotiation is listed but fails here at socket creation.
				throw new UnsupportedOperationException("Not yet supported");

			default :
				throw new EventsException(Code.INTERNAL_ERROR, "Unexpected version received.");
		}
	}
	
	/**
	 * <p>Activates the {@link com.zalnoren.mbs.services.wa.events.RemoteEventsSubscriptionManager}
	 * and registers the newly created application.</p>
	 */
	public void activate() {
		LOGGER.info("Starting the Event Handler WebSocket Application with name: {} and uri: {}.", name, uri);
		// The manager is activated first; if that throws, the application is never registered as a
		// service.
		activateManager();
		registerApplication();
		LOGGER.info("The Event Handler WebSocket Application with name: {} and uri: {} has been started.", name, uri);
	}
	
	/**
	 * <p>Deactivates the {@link RemoteEventsSubscriptionManager} and unregisters the application.</p>
	 */
	public void deactivate() {
		LOGGER.info("Stopping the Event Handler WebSocket Application with name: {} and uri: {}.", name, uri);
		
		try {
			// Failures are only logged so that sockets are still closed and the service still
			// unregistered.
			manager.deactivate();
			
		} catch (Exception e) {
			LOGGER.error("Exception occurred while trying to deactivate the SubscriptionManager: " + e.getMessage(), e);
		}
		
		closeWebSockets();
		
		if (remoteEventsReg != null) {
			remoteEventsReg.unregister();
			// Cleared so a second deactivate does not unregister again.
			remoteEventsReg = null;
		}
		
		LOGGER.info("The Event Handler WebSocket Application with name: {} and uri: {} has been stopped.", name, uri);
	}
	
	/**
	 * <p>Closes all remaining websockets, stopping all threads processing events and destroying the subscriptions.</p>
	 */
	private void closeWebSockets() {
		LOGGER.debug("The Remote Events WebSocket Application: {} has been deactivated so sending a closeFrame to all connected clients", name);
		FrameTransmitter frameTransmitter = getFrameTransmitter();
		Set<WebSocket> allWebSockets = getAllWebSockets();
		// Close frames are sent first; then each socket releases its subscriptions and wakes its
		// handler thread.
		frameTransmitter.closeWebSockets(allWebSockets, Code.END_POINT_GOING_DOWN, 
														"The Remote Events WebSocket Application has been deactivated.");
		
		for (WebSocket webSocket : allWebSockets) {
			// Assumes every socket of this application is an EventsWebSocket, as doCreateWebSocket
			// always returns one.
			EventsWebSocket<?> eventsWebSocket = (EventsWebSocket<?>)webSocket;
			eventsWebSocket.closeSubscriptionWebSocket();
		}
	}
	
	private void activateManager() {
		try {
			manager.activate();
			
		} catch (Exception e) {
			throw new EventsException(Code.INTERNAL_ERROR, "Exception occurred while trying to activate the SubscriptionManager: " + e.getMessage(), e);
		}
	}
	
	private void registerApplication() {
		final Dictionary<String, String> props = new Hashtable<String, String>();
		// The service property under which the application's URI is published.
		props.put("websocket.uri", uri);
		
		remoteEventsReg = bundleContext.registerService(WebSocketApplication.class, this, props);
	}

	@Override
	public int maxAllowedWebSocketConnections() {
		return manager.getMaxWebSocketConnections();
	}
	
	@Override
	public void connected(WebSocket webSocket) {
		final EventsWebSocket<?> eventsWebSocket = (EventsWebSocket<?>)webSocket; 
		// Each connected socket gets its own event-sending thread, started here after the
		// connection is established.
		eventsWebSocket.startHandlerThread();
	}
}
