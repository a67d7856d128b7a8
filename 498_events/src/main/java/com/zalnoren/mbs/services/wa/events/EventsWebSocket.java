/*
 * Bridges one WebSocket connection to remote event subscriptions: the subscription manager creates
 * RemoteEventsHandler objects for it, they are kept in eventHandlersMap under their ids, and a
 * dedicated thread started by startHandlerThread drains their serialized events and sends them as
 * text or binary frames. Legacy connections subscribe once, from the parameters in the connection
 * uri, when connected() runs. Other connections subscribe and unsubscribe through commands that
 * protocolVersionHandler parses from text messages. The map, the running flag and the wait/notify
 * handshake on this object are shared by the I/O callbacks and the sending thread. Closing the
 * connection destroys every subscription and wakes that thread so it exits.
 */
package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionException;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.wa.events.util.CloseData;
import com.zalnoren.mbs.services.wa.events.util.UriParser;
import com.zalnoren.mbs.services.wa.events.versions.ProtocolVersionHandler;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.SimpleWebSocket;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketHandler;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.WebSocketListenerAdapter;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the WebSocket which will take care of the communication
 * between the client and the {@link EventsWebSocketApplication}.</p>
 */
public final class EventsWebSocket<T> extends SimpleWebSocket implements Runnable {

	private final RemoteEventsSubscriptionManager subscriptionManager;
	private final ProtocolVersionHandler<T> protocolVersionHandler;
	private final String threadName;
	private final String subscriptionUri;
	/**
	 * Handler id to handler. Writes take the lock on this, and the sending thread reads it while
	 * holding that same lock.
	 */
	private final Map<String, RemoteEventsHandler<T>> eventHandlersMap;
	private final boolean isLegacy;
	
	/**
	 * Written by startHandlerThread and closeSubscriptionWebSocket and read by the sending thread,
	 * so volatile makes a stop visible without waiting for the lock.
	 */
	private volatile boolean running;
	
	private static final String THREAD_NAME_PREFIX = "EventHandlerThreadForWSID-";
	/**
	 * Milliseconds the sending thread waits when no events are pending, 90 seconds, unless
	 * notifyAll wakes it sooner.
	 */
	private static final long TIMEOUT = 90000;
	private static final Logger LOGGER = LoggerFactory.getLogger(EventsWebSocket.class);

	/**
	 * <b>Note:</b> Whenever the name or signature of the
	 * EventsWebSocket constructor is subject to change 
	 * the EventsWebSocketApplication method which creates
	 * new instances of EventsWebSocket also needs to be updated
	 * <p>The main constructor.</p>
	 * @param uri
	 * <p>The uri which will be concatenated to the application uri
	 * to form the websocket uri that will be used to establish connection.
	 * It might also contain the subscriptionParameters (in the case of the legacy subprotocol).</p>
	 */
	EventsWebSocket(WebSocketHandler webSocketHandler, String uri, String wakeUpSessionId, WebSocketId webSocketId,
					String applicationUri, String subProtocol,
					RemoteEventsSubscriptionManager subscriptionManager, ProtocolVersionHandler<T> protocolVersionHandler,
					String protocolVersionType) {
		super(webSocketHandler, uri, wakeUpSessionId, webSocketId, applicationUri, subProtocol);
		LOGGER.debug("Using version: {} of the OSGi Events subProtocol.", subProtocol);
		// For legacy connections this uri carries the subscription parameters that
		// createLegacySubscription parses.
		this.subscriptionUri = uri;
		this.subscriptionManager = subscriptionManager;
		this.threadName = THREAD_NAME_PREFIX + getWebSocketId().getId();
		this.protocolVersionHandler = protocolVersionHandler;
		// Must be set before addListener, which reads isLegacy to pick the listener.
		this.isLegacy = protocolVersionType.equals("legacy");
		this.eventHandlersMap = new HashMap<String, RemoteEventsHandler<T>>();
		addListener(protocolVersionType);
	}
	
	/**
	 * Depending on the version adds the corresponding WebSocketListener.
	 * Currently these are: binary, text and legacy.
	 * @param protocolVersionType The type of the protocol
	 */
	private void addListener(String protocolVersionType) {
		// A legacy listener reacts only to close, so text or binary frames from a legacy client
		// reach no handler here.
		if (isLegacy) {
			addLegacyListener();
			return;
		}
		// "text" gets the text listener and any other non-legacy type gets the binary listener.
		if (protocolVersionType.equals("text")) {
			addTextListener();
		} else {
			addBinaryListener();
		}
	}
	
	/**
	 * Adds a WebSocketListener which is tailored to the legacy protocol.
	 */
	private void addLegacyListener() {
		add(new WebSocketListenerAdapter() {
			public void onClose(WebSocket webSocket, Code code, String reason) {
				connectionClosed(code, reason);
			}	
		});
	}
	
	/**
	 * Adds a WebSocketListener which is tailored to listen for binary messages.
	 */
	private void addBinaryListener() {
		add(new WebSocketListenerAdapter() {		
			public void onMessage(WebSocket webSocket, byte[] data) {
				receiveData(data);
			}
		public void onClose(WebSocket webSocket, Code code, String reason) {
			connectionClosed(code, reason);
		}	
		});
	}
	
	/**
	 * Adds a WebSocketListener which is tailored to listen for text messages.
	 */
	private void addTextListener() {
		
		add(new WebSocketListenerAdapter() {		
			public void onMessage(WebSocket webSocket, String message) {			
				receiveMessage(message);
			}
		public void onClose(WebSocket webSocket, Code code, String reason) {
			connectionClosed(code, reason);
		}	
		});
	}
	
	//Legacy connections subscribe as soon as they are connected, using the parameters in the uri
	@Override
	public void connected() {
		// Non-legacy clients subscribe later through commands handled in receiveMessage, so
		// nothing is done on connect.
		if (!isLegacy) {
			return;
		}
		try {
			createLegacySubscription();	
		} catch (final EventsException e) {
			// Each failure closes the socket with a code matching its cause and is then rethrown
			// as an EventsException, so the caller sees it too. A SubscriptionException maps to
			// MAX_SUBSCRIPTIONS, and anything else maps to INTERNAL_ERROR.
			close(e.getCode(), e.getMessage());
			throw e;
		}
		catch (SubscriptionException e) {
			close(CloseData.MAX_SUBSCRIPTIONS.getCode(), e.getMessage());
			throw new EventsException(CloseData.MAX_SUBSCRIPTIONS.getCode(), e.getMessage(), e);
		} catch (Exception e) {
			close(Code.INTERNAL_ERROR, e.getMessage());
			throw new EventsException(Code.INTERNAL_ERROR, "Exception occurred.", e);
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void createLegacySubscription() throws SubscriptionException {
		LOGGER.info("Connected with a subscriptionUri: {}", subscriptionUri);
		UriParser uriParser = new UriParser(); 
		// All parsed parameter sets go into one subscription, so a legacy connection owns exactly
		// one handler.
		Collection<SubscriptionParameters> parameters = uriParser.parseUri(subscriptionUri);
		final RemoteEventsHandler<T> eventHandler = (RemoteEventsHandler) subscriptionManager.createSubscription(parameters, this);
		addHandler(eventHandler);
		LOGGER.info("Subscription successful for subscriptionUri: {}", subscriptionUri);
	}

	/**
	 * Cleans up the {@link RemoteEventsHandler} entries and stops the
	 * thread which processes the events.
	 */
	private void connectionClosed(Code code, String reason) {
		LOGGER.debug("Connection closed with code: {} and reason: {}, removing all subscriptions.", code, reason);
		closeSubscriptionWebSocket();
	}
	
	/**
	 * Cleans up the {@link RemoteEventsHandler} entries and stops the
	 * thread which processes the events.
	 */
	void closeSubscriptionWebSocket() {	
		Set<String> subscriptionIdList = null;	
		synchronized (this) {
			// The ids are copied and the map cleared under the lock, but the manager is called
			// outside it, so the sending thread is not blocked while subscriptions are destroyed.
			subscriptionIdList = new HashSet<String>(eventHandlersMap.keySet());
			eventHandlersMap.clear();
		}
		for (String subId : subscriptionIdList) {
			destroySubscription(subId);
		}
		// Cleared before notifyAll, so the woken sending thread sees running false and leaves both
		// loops at once instead of after the 90 second timeout.
		running = false;
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * <p>Destroys the subscription through the {@link RemoteEventsSubscriptionManager},
	 * only logging any error that occurs.</p>
	 * @param subId The subscription subId which will be destroyed.
	 */
	private void destroySubscription(String subId) {
		try {
			subscriptionManager.destroySubscription(subId);
		} catch (Exception e) {
			LOGGER.error("Exception occurred while trying to destroy subscription with id: {}.", subId, e);
		}	
	}

	@SuppressWarnings("unchecked")
	private void receiveMessage(String message) {
		try {
			// The message is passed through as T. This holds for the String-typed handlers that
			// the application creates for text connections.
			protocolVersionHandler.executeCommand((T)message, this);
			
		} catch (EventsException e) {
			// A command error goes back to the client as an error message while the connection
			// stays open. An IllegalArgumentException is reported with the ILLEGAL_ARGUMENT code,
			// and any other exception with INTERNAL_ERROR.
			protocolVersionHandler.sendError(e, this);
			LOGGER.error("Received an EventsException: ", e);
			
		} catch (IllegalArgumentException e) {
			final EventsException eventsException = new EventsException(CloseData.ILLEGAL_ARGUMENT.getCode(), 
					e.getMessage(), e);
			protocolVersionHandler.sendError(eventsException, this);
			LOGGER.error("Received an IllegalArgumentException: ", e);
		
		} catch (Exception e) {
			final EventsException eventsException = new EventsException(Code.INTERNAL_ERROR, "Exception occurred.", e);
			protocolVersionHandler.sendError(eventsException, this);
			LOGGER.error("Received an Exception: ", e);
		}
	}

	private void receiveData(byte[] data) {
		throw new UnsupportedOperationException("not yet supported");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void createSubscription(SubscriptionParameters subscriptionParameters, T userkey) {
		try {
			// The handler is stored before the response is sent, so the id the client receives is
			// already known to destroySubscription.
			final RemoteEventsHandler<T> eventHandler = (RemoteEventsHandler) subscriptionManager.createSubscription(subscriptionParameters, this);
			addHandler(eventHandler);
			protocolVersionHandler.sendSubscriptionResponse(eventHandler.getId(), userkey, this);
			
		} catch (SubscriptionException e) {
			handleSubscriptionException(e);
			
		} catch (Exception e) {
			throw new EventsException(Code.INTERNAL_ERROR, "Exception occurred while trying to create a subscription.", e);
		}	
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void createSubscription(Collection<SubscriptionParameters> subscriptionParameterses, T userkey) {
		try {
			final RemoteEventsHandler<T> eventHandler = (RemoteEventsHandler) subscriptionManager.createSubscription(subscriptionParameterses, this);
			addHandler(eventHandler);
			protocolVersionHandler.sendSubscriptionResponse(eventHandler.getId(), userkey, this);
			
		} catch (SubscriptionException e) {
			handleSubscriptionException(e);
		} catch (Exception e) {
			throw new EventsException(Code.INTERNAL_ERROR, "Exception occurred while trying to create a subscription.", e);
		}	
	}
	
	/**
	 * Picks the close code by message text. A message containing the MAX_SUBSCRIPTIONS reason maps
	 * to that code, and any other message is reported as MANAGER_DEACTIVATED.
	 */
	private void handleSubscriptionException(SubscriptionException subscriptionException) {
		final String errorMessage = subscriptionException.getMessage();
		if (errorMessage.contains(CloseData.MAX_SUBSCRIPTIONS.getReason())) {
			throw new EventsException(CloseData.MAX_SUBSCRIPTIONS.getCode(), errorMessage, subscriptionException);
		} 
		throw new EventsException(CloseData.MANAGER_DEACTIVATED.getCode(), errorMessage, subscriptionException);
		
	}
	
	private void addHandler(RemoteEventsHandler<T> eventHandler) {
		final String handlerId = eventHandler.getId();
		synchronized (this) {
			eventHandlersMap.put(handlerId, eventHandler);
		}
	}
	
	public void destroySubscription(T userKey, String... subIdsToRemove) {
		
		final List<String> successful = new ArrayList<String>();
		final List<String> unsuccessful = new ArrayList<String>();
		
		// Sorts the requested ids by whether a handler exists. For example, with ids "a" and "b"
		// and only "a" in the map, successful is [a] and unsuccessful is [b].
		for (String subId : subIdsToRemove) {
			if (eventHandlersMap.containsKey(subId)) {
				removeSubscription(subId);
				successful.add(subId);
			}
			else {
				unsuccessful.add(subId);
			}
		}
		
		// With a null userKey the known subscriptions are still removed, but no response reaches
		// the client.
		if (userKey != null) {
			protocolVersionHandler.sendRemovedSubscriptions(successful, unsuccessful, userKey, this);
		}
		else {
			LOGGER.error("The userKey value is " + userKey + " so the subscription cannot be destroyed");
		}
		
	}
	
	private synchronized void removeSubscription(String subId) {
		synchronized (this) {
			try {
				eventHandlersMap.remove(subId);
				subscriptionManager.destroySubscription(subId);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while trying to destroy subscription with id: {}.", subId, e);
			}
		}
	}
	
	/**
	 *<p>Will continually try to retrieve all events from its {@link RemoteEventsHandler}s
	 *for a certain time interval (before it exits). </p>
	 */
	@Override
	public void run() {
		// The outer loop keeps the thread alive until running is cleared. The inner loop waits
		// only while getAllEvents finds nothing. When events were sent it returns false, the inner
		// loop ends, and the outer loop polls again without waiting.
		while(running) {
			synchronized (this) {
				while (running && getAllEvents()) {
					try {
						// Waiting releases the monitor, so addHandler and removeHandler can
						// proceed. It ends after TIMEOUT or on the notifyAll from
						// closeSubscriptionWebSocket.
						wait(TIMEOUT);
					} catch (InterruptedException e) {
						// An interrupt is only logged, and the loop re-checks running and polls
						// again.
						LOGGER.debug("Interrupted.", e);
					} catch (EventsException e) {
						protocolVersionHandler.sendError(e, this);
						closeSubscriptionWebSocket();
						terminateConnectionSilently();
						LOGGER.error("Exception occurred while sending events", e);
						running = false;
					} catch (Exception e) {
						closeSubscriptionWebSocket();
						terminateConnectionSilently();
						LOGGER.error("Error code: " + CloseData.SENDING_EXCEPTION.getCode(), e);
						running = false;
					}
				}
			}
		}
		LOGGER.debug("{} has been stopped.", threadName);
	}
	
	/**
	 * Called while holding the lock on this. Returns true when nothing was collected, meaning the
	 * caller should wait. For example, handlers yielding 3 and 0 events give a list of 3, which is
	 * sent, and the method returns false.
	 */
	private boolean getAllEvents() {
		LinkedList<T> events = new LinkedList<T>();
		// Iterates over a copy of the handlers rather than the live map values.
		final Collection<RemoteEventsHandler<T>> handlers = new ArrayList<RemoteEventsHandler<T>>(eventHandlersMap.values());
		
		for (RemoteEventsHandler<T> eventHandler : handlers) {
			// Each handler is asked with getEvents(100), and the results are appended in handler
			// order.
			events.addAll(eventHandler.getEvents(100));
		}
		
		if (events.isEmpty()) {
			return true;
		}
		
		sendAllStoredEvents(events);
		return false;
	}

	private void sendAllStoredEvents(LinkedList<T> events) {
		Iterator<T> eventsIterator = events.iterator();
		
		while (eventsIterator.hasNext()) {										
			final T serializedEvent = events.remove();
			sendEvent(serializedEvent);
		}
	}
	
	/**
	 * Strings go out as text frames and byte arrays as binary frames. Any other type raises
	 * ILLEGAL_SERIALIZATION_TYPE. The send is not silent, so a failed send also throws.
	 */
	private void sendEvent(T serializedEvent) {
		
		if (serializedEvent instanceof String) {
			sendEventText((String)serializedEvent, false);
		}
		else if (serializedEvent instanceof byte[]) {
			sendEventData((byte[])serializedEvent, false);
		}
		else {
			throw new EventsException(CloseData.ILLEGAL_SERIALIZATION_TYPE.getCode(), CloseData.ILLEGAL_SERIALIZATION_TYPE.getReason());
		}
	}
	
	void startHandlerThread() {
		// The thread is named after the WebSocket id through threadName. The
		// EventsWebSocketApplication calls this method from its connected callback.
		final Thread thread = new Thread(this, threadName);
		// Set before start so the new thread does not see false and exit at once.
		running = true;
		thread.start();
		
		LOGGER.debug("A subscription has been created and the {} has been started.", threadName);
	}
	
	void removeHandler(String handlerId) {
		
		// Unknown ids return without closing the socket or sending an expiry message.
		if (!eventHandlersMap.containsKey(handlerId)) {
			return;
		}
		synchronized (this) {
			eventHandlersMap.remove(handlerId); 
		}
		
		if (isLegacy) {
			// A legacy connection is closed with SUBSCRIPTION_EXPIRED once its handler is removed,
			// and the expired-subscription response is still passed to protocolVersionHandler
			// afterwards.
			close(CloseData.SUBSCRIPTION_EXPIRED.getCode(), CloseData.SUBSCRIPTION_EXPIRED.getReason());	
		}
		
		protocolVersionHandler.sendExpiredSubscriptionResponse(handlerId, this);
	}
	
	public void sendEventText(String text, boolean silent) {
		try {
			sendText(text);
		} catch (Exception e) {
			// A failed send destroys all subscriptions and drops the connection. The silent flag
			// only decides whether the caller also gets a SENDING_EXCEPTION EventsException.
			LOGGER.error(BasicUtils.getStackTrace(e));
			closeSubscriptionWebSocket();
			terminateConnectionSilently();
			if (!silent) {
				throw new EventsException(CloseData.SENDING_EXCEPTION.getCode(), CloseData.SENDING_EXCEPTION.getReason());
			}
		}
	}
	public void sendEventData(byte[] data, boolean silent) {
		try {
			sendData(data);
		} catch (Exception e) {
			// Same failure handling as sendEventText, applied to binary frames.
			LOGGER.error(BasicUtils.getStackTrace(e));
			closeSubscriptionWebSocket();
			terminateConnectionSilently();
			if (!silent) {
				throw new EventsException(CloseData.SENDING_EXCEPTION.getCode(), CloseData.SENDING_EXCEPTION.getReason());
			}
		}
	}
}
