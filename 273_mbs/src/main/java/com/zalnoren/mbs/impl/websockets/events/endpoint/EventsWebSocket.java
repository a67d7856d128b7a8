/*
 * Serves one WebSocket connection that carries remote event subscriptions and pushes their events
 * to the client. A connection either subscribes once through the URL topic and query (legacy mode)
 * or sends JSON subscribe and unsubscribe commands. These create or destroy handlers through the
 * subscription manager, kept in handlersMap by handler id. onOpen starts a thread running run(),
 * which drains events from all handlers and sends them asynchronously, sleeping on eventsLock in
 * between; eventsLock is also passed to the manager with each new subscription. Stopping or
 * closing clears the map, destroys every subscription, clears running and notifies eventsLock so
 * the thread exits.
 */
package com.zalnoren.mbs.impl.websockets.events.endpoint;

import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionException;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.policy.eventadmin.remote.PolicySubscriptionManager;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.wa.events.EventsException;
import com.zalnoren.mbs.services.websockets.wa.events.util.CloseData;
import com.zalnoren.mbs.services.websockets.wa.events.util.UriParser;
import com.zalnoren.mbs.services.websockets.wa.events.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket endpoint for remote event subscriptions.
 */
@ServerEndpoint("")
public class EventsWebSocket implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(EventsWebSocket.class);

	public static final String LEGACY_SUBPROTOCOL = "osgi.events.legacy"; //NOI18N

	public static final String TEXT_SUBPROTOCOL = "osgi.events.v1-text"; //NOI18N

	public static final List<String> SUBPROTOCOLS = Arrays.asList(LEGACY_SUBPROTOCOL, TEXT_SUBPROTOCOL);

	public static final String TOPIC_PATH_PARAM = "topic";

	/**
	 * 90 * 1000 ms = 90 s, the longest the events thread waits on eventsLock before polling the
	 * handlers again, even without a notify.
	 */
	private static final long TIMEOUT = 90 * 1000;

	private static final String COMMAND = "command";

	private static final String PARAMS = "params";

	private static final String USER_KEY = "userkey";

	private static final String SUB_ID = "subid";

	private static final String SUB_EXP = "subexp";

	private static final String ERR_MSG = "errmsg";

	private static final String ERR_CODE = "errcode";

	private static final String SUBSCRIBE_COMMAND = "subscribe";

	private static final String UNSUBSCRIBE_COMMAND = "unsubscribe";

	private static final String SUCCESSFUL = "successful";

	private static final String UNSUCCESSFUL = "unsuccessful";

	private RemoteEventSubscriptionManager subscriptionManager;

	/**
	 * Maps handler id to handler. Every access synchronizes on the map itself, because the events
	 * thread reads it while message, close and expiry calls change it.
	 */
	private Map<String, AbstractSubscriptionHandler<String>> handlersMap = new HashMap<>();

	/**
	 * Set under synchronized(this) in onOpen, cleared in closeSubscriptionWebSocket, and read
	 * without a lock by the events loop, hence volatile.
	 */
	private volatile boolean running;

	private final EventsLock eventsLock;

	/**
	 * Null before onOpen and after onClose; callers pass its current value to sendMessage and
	 * closeSession, which skip a null session.
	 */
	private volatile Session session;

	/**
	 * True only when the connection URL carried a subscription; it decides how handlerExpired
	 * reacts.
	 */
	private boolean isLegacy;

	private String securityID;

	public EventsWebSocket(RemoteEventSubscriptionManager subscriptionManager) {

		this.subscriptionManager = subscriptionManager;
		eventsLock = new EventsLock(this);
	}

	public void stop() {

		closeSubscriptionWebSocket();
	}

	/**
	 * An id that is not in the map (already expired, unsubscribed or unknown) returns without any
	 * action. A legacy connection is closed with SUBSCRIPTION_EXPIRED; otherwise the client gets
	 * {"subexp": id} and the connection stays open.
	 */
	public void handlerExpired(String handlerID) {

		AbstractSubscriptionHandler<String> handler = null;
		synchronized (handlersMap) {

			handler = handlersMap.remove(handlerID);
		}

		if (handler == null) {

			return;
		}

		if (isLegacy) {

			closeSession(CustomCloseCode.SUBSCRIPTION_EXPIRED);
		} else {

			sendExpiredSubscriptionMessage(handlerID);
		}
	}

	public String getSecurityID() {

		return securityID;
	}

	@OnOpen
	public void onOpen(Session session, @PathParam(TOPIC_PATH_PARAM) String topic) {

		this.session = session;
		securityID = subscriptionManager.getSecurityID();
		// For example, with a limit of 10 and 11 open sessions, this connection is closed with
		// MAX_SUBSCRIPTIONS and no events thread is started.
		int openConnections = session.getOpenSessions().size();
		if (openConnections > subscriptionManager.getMaxAllowedConnections()) {

			closeSession(session, CustomCloseCode.MAX_SUBSCRIPTIONS, String.format(
					"Maximum number of %d connections reached!", subscriptionManager.getMaxAllowedConnections())); //NOI18N
			return;
		}

		String subscriptionQuery = getSubscriptionQuery(topic, session.getQueryString());
		if (subscriptionQuery != null) {

			// Creates the subscription without a reply. An EventsException from it leaves onOpen
			// before the events thread is started.
			isLegacy = true;
			createLegacySubscription(subscriptionQuery);
		}

		Thread eventsThread = null;
		// Checking and setting running under one lock keeps a second onOpen on this instance from
		// starting a second thread; the thread itself is started outside the lock.
		synchronized (this) {

			if (!running) {

				running = true;
				eventsThread = new Thread(this);
			} else {

				LOGGER.warn("Events thread for WebSocket already running!"); //NOI18N
			}
		}

		if (eventsThread != null) {

			eventsThread.start();

			LOGGER.debug("Events thread has been started"); //NOI18N
		}
	}

	@OnClose
	public void onClose(CloseReason reason) {

		LOGGER.debug("Connection closed with reason: {}, removing all subscriptions.", reason); //NOI18N
		// false because the connection is already closing, so no close frame is sent; the
		// subscriptions are still destroyed and the thread is woken.
		closeSubscriptionWebSocket(false);
		session = null;
	}

	@OnMessage
	public void onWebSocketText(String message) {

		try {

			JSONObject json = new JSONObject(message);
			// The optional user key is echoed back in replies and error messages.
			String userKey = json.has(USER_KEY) ? (String) json.get(USER_KEY) : null;

			// A missing "command" raises JSONException, which is answered with INVALID_JSON_FORMAT
			// below.
			String command = (String) json.get(COMMAND);
			if (SUBSCRIBE_COMMAND.equals(command)) {

				LOGGER.debug("Received an subscribe command: {}", json); //NOI18N

				createSubscription(json, userKey);
			} else if (UNSUBSCRIBE_COMMAND.equals(command)) {

				LOGGER.debug("Received an unsubscribe command: {}", json); //NOI18N

				removeSubscription(json, userKey);
			} else {

				throw new IllegalArgumentException("Unknown command: " + command); //NOI18N
			}
		} catch (EventsException ex) {

			LOGGER.error("Error while handling message '{}'!", message, ex); //NOI18N
			sendError(ex);
		} catch (JSONException ex) {

			LOGGER.error("JSON error while handling message '{}'!", message, ex); //NOI18N
			sendError(CloseData.INVALID_JSON_FORMAT);
		}
	}

	@OnError
	public void onError(Throwable ex) {

		LOGGER.error("WebSocket error!", ex); //NOI18N
	}

	@Override
	public void run() {

		List<String> events = new ArrayList<>();
		while (running) {

			// Poll the handlers and wait on the lock until new events arrive or the timeout elapses
			while (running && events.isEmpty()) {

				// Any events already queued are collected before sleeping, so the thread waits
				// only when every handler returned nothing.
				addPendingEvents(events);
				if (events.isEmpty()) {

					synchronized (eventsLock) {

						try {

							// Wakes after TIMEOUT or on notifyAll, for example from
							// closeSubscriptionWebSocket. An interrupt is only logged, and the
							// loop re-checks running.
							eventsLock.wait(TIMEOUT);
						} catch (InterruptedException e) {

							LOGGER.debug("Interrupted.", e); //NOI18N
						}
					}
				}
			}

			// Re-checked so that events collected just before a stop are dropped rather than sent.
			if (running) {

				for (String event : events) {

					// Reads the session field for each send; once onClose has nulled it, remaining
					// events are logged and dropped.
					sendMessage(session, event);
				}
			}

			events.clear();
		}

		LOGGER.debug("Events thread has been stopped."); //NOI18N
	}

	private void addPendingEvents(List<String> events) {

		Collection<AbstractSubscriptionHandler<String>> handlers = null;
		synchronized (handlersMap) {

			// getEvents is called outside the map lock, so slow handlers never block subscribe,
			// unsubscribe or expiry.
			handlers = new ArrayList<>(handlersMap.values()); // Copy the handlers not to lock for too long
		}

		for (AbstractSubscriptionHandler<String> eventHandler : handlers) {

			events.addAll(eventHandler.getEvents(100L));
		}
	}

	/**
	 * Examples: topic "a/b" with query "x=1" gives "a/b?x=1"; no topic with "x=1" gives "?x=1";
	 * both null gives null, leaving the connection in command mode.
	 */
	private String getSubscriptionQuery(String topic, String queryString) {

		if (topic == null && queryString == null) {

			return null;
		}

		StringBuilder result = new StringBuilder();

		if (topic != null) {

			result.append(topic);
		}

		if (queryString != null) {

			result.append('?');
			result.append(queryString);
		}

		// The builder is empty only for topic "" with no query; that case also yields null, so an
		// empty path does not enable legacy mode.
		return result.length() > 0 ? result.toString() : null;
	}

	private void createLegacySubscription(String subscriptionQuery) {

		LOGGER.info("Connected with a subscription query: {}", subscriptionQuery); //NOI18N

		// The parser's collection takes the Collection branch of createSubscription; no reply is
		// sent, since the client sent no command.
		Collection<SubscriptionParameters> subscriptionParameters = UriParser.parseUri(subscriptionQuery);
		createSubscription(subscriptionParameters, null, false);

		LOGGER.info("Subscription successful for subscriptionUri: {}", subscriptionQuery); //NOI18N
	}

	private void createSubscription(JSONObject jsonObject, String userKey) throws EventsException {

		// Validation runs first, so an unknown key rejects the command even when its params are
		// valid.
		validateSubscriptionCommandProperties(jsonObject, userKey);
		Object parameters = getSubscriptionParameters(jsonObject, userKey);
		createSubscription(parameters, userKey, true);

		LOGGER.info("Subscription successful for command: {}", jsonObject); //NOI18N
	}

	private void createSubscription(Object parameters, String userKey, boolean sendResponse) {

		if (parameters == null) {

			throw new EventsException(CloseData.MISSING_PARAMS.getCode(),
					CloseData.MISSING_PARAMS.getReason(), userKey);
		}

		AbstractSubscriptionHandler<String> handler = null;
		try {

			if (parameters instanceof SubscriptionParameters) {

				// The cast requires the manager to be a PolicySubscriptionManager; a
				// ClassCastException is caught below and reported as INTERNAL_ERROR.
				handler = ((PolicySubscriptionManager) subscriptionManager).createSubscription((SubscriptionParameters) parameters,
						eventsLock);
			} else if (parameters instanceof Collection) {

				handler = ((PolicySubscriptionManager) subscriptionManager).createSubscription((Collection) parameters,
						eventsLock);
			} else {

				LOGGER.error("Unsupported subscription parameters type: " + parameters.getClass()); //NOI18N
				return;
			}

			// A null handler stores nothing and sends no reply.
			if (handler != null) {

				synchronized (handlersMap) {

					// Stored before the reply is sent, so an unsubscribe sent after the client
					// reads the id finds the handler.
					handlersMap.put(handler.getId(), handler);
				}

				if (sendResponse) {

					// The reply is {"subid": id} plus "userkey" when one was given.
					String response = getSubscriptionResponse(handler.getId(), userKey);
					sendMessage(session, response);
				}
			}
		} catch (SubscriptionException e) {

			// The EventsException thrown from this catch block leaves the method; the later catch
			// clauses do not intercept it.
			handleSubscriptionException(e);
		} catch (Exception e) {

			// Any other failure, including an IOException from building the reply, becomes an
			// INTERNAL_ERROR.
			throw new EventsException(Code.INTERNAL_ERROR,
					"Exception occurred while trying to create a subscription.", e); //NOI18N
                } catch (Throwable ex) {

                    throw new EventsException(Code.INTERNAL_ERROR,
                                    "Exception occurred while trying to create a subscription.", ex); //NOI18N
		}
	}

	private void removeSubscription(JSONObject jsonObject, String userKey) {

		Object parameters;
		try {

			parameters = jsonObject.get(PARAMS);
		} catch (JSONException e) {

			throw new EventsException(CloseData.MISSING_UNSUB_PARAMS.getCode(),
					CloseData.MISSING_UNSUB_PARAMS.getReason(), userKey, e);
		}

		// "params" may be one id ("id1") or an array of ids (["id1","id2"]); any other type is
		// rejected with INVALID_SUBSCRIPTION_ID_FORMAT.
		if (parameters instanceof String) {

			removeSubscriptions(userKey, (String) parameters);
		} else if (parameters instanceof JSONArray) {

			List<String> paramStrings = Util.getStrings((JSONArray) parameters, userKey);
			removeSubscriptions(userKey, paramStrings.toArray(new String[paramStrings.size()]));
		} else {

			throw new EventsException(CloseData.INVALID_SUBSCRIPTION_ID_FORMAT.getCode(),
					CloseData.INVALID_SUBSCRIPTION_ID_FORMAT.getReason(), userKey);
		}
	}

	private void removeSubscriptions(String userKey, String... subscriptionIDs) {

		List<String> successful = new ArrayList<>();
		List<String> unsuccessful = new ArrayList<>();
		for (String subscriptionID : subscriptionIDs) {

                    try {

                        AbstractSubscriptionHandler<String> handler = null;
                        synchronized (handlersMap) {

                            handler = handlersMap.remove(subscriptionID);
                        }
                        // The manager is asked to destroy every id; the id's outcome depends only
                        // on whether this socket held it. For ids a and b where only a is held, a
                        // is listed as successful and b as unsuccessful.
                        subscriptionManager.destroySubscription(subscriptionID);

                        if (handler != null) {

                            successful.add(subscriptionID);
                        } else {

                            unsuccessful.add(subscriptionID);
                        }
                    } catch (Throwable ex) {

                        LOGGER.error("Exception occurred while trying to destroy subscription with id: {}.", subscriptionID, ex); //NOI18N
                    }
		}

		// Without a user key no confirmation is sent, even for ids that failed.
		if (userKey != null) {

                    String response = generateUnsubscribeResponseObject(successful, unsuccessful, userKey);
                    sendMessage(session, response);
		} else {

                    LOGGER.info("No userKey parameter in unsubscribe command - confirmation will not be sent to the client"); //NOI18N
		}
	}

	private void handleSubscriptionException(SubscriptionException subscriptionException) {

		String errorMessage = subscriptionException.getMessage();
		// Matched by substring: a message containing the MAX_SUBSCRIPTIONS reason keeps that code,
		// and every other message is reported as MANAGER_DEACTIVATED.
		if (errorMessage.contains(CloseData.MAX_SUBSCRIPTIONS.getReason())) {

			throw new EventsException(CloseData.MAX_SUBSCRIPTIONS.getCode(), errorMessage, null, subscriptionException);
		}

		throw new EventsException(CloseData.MANAGER_DEACTIVATED.getCode(),
			errorMessage, null, subscriptionException);
	}

        private void closeSubscriptionWebSocket() {

            closeSubscriptionWebSocket(true);
        }

	private void closeSubscriptionWebSocket(boolean closeConnection) {

            Set<String> subscriptionIdList = null;
            synchronized (handlersMap) {

                // The ids are copied and the map cleared under the lock, and the subscriptions are
                // destroyed outside it, so a slow manager call does not block other users of the
                // map.
                subscriptionIdList = new HashSet<>(handlersMap.keySet());
                handlersMap.clear();
            }

            for (String subId : subscriptionIdList) {

                destroySubscription(subId);
            }

            // running is cleared before notifyAll, so the woken events thread sees false and
            // exits. notifyAll needs the monitor, hence the synchronized block.
            running = false;
            synchronized (eventsLock) {

                eventsLock.notifyAll();
            }

            if (closeConnection) {

                // true only through stop(); the client then receives GOING_AWAY with "Shutting
                // down".
                closeSession(session, CloseReason.CloseCodes.GOING_AWAY, "Shutting down"); //NOI18N
            }
	}

	private void closeSession(CustomCloseCode code) {

            closeSession(session, code, code.getReason());
	}

        /**
         * Static, so callers pass the session explicitly. A null session only logs, and an
         * IOException from close is logged rather than rethrown.
         */
        private static void closeSession(Session session, CloseReason.CloseCode code, String message) {

            if (session != null) {

                try {

                    session.close(new CloseReason(code, message));

                    LOGGER.debug("Shutting down message sent."); //NOI18N
                } catch (IOException e) {

                    LOGGER.error("Error while closing WebSocket!", e); //NOI18N
                }
            } else {

                LOGGER.debug("Session already closed - shutting down message no sent."); //NOI18N
            }
        }

	private void destroySubscription(String subId) {

		try {

			// A failure is logged so that closeSubscriptionWebSocket still destroys the remaining
			// ids.
			subscriptionManager.destroySubscription(subId);
		} catch (Exception e) {

			LOGGER.error("Exception occurred while trying to destroy subscription with id: {}.", subId, e); //NOI18N
		}
	}

	private String getSubscriptionResponse(String subscriptionId, String userKey) throws IOException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put(SUB_ID, subscriptionId);

		if (userKey != null) {

			jsonObject.put(USER_KEY, userKey);
		}

		String response = jsonObject.toString();
		return response;
	}

        private String generateUnsubscribeResponseObject(List<String> successful,
                List<String> unsuccessful, String userKey) {
            
            JSONObject jsonObject = new JSONObject();
            // Empty lists are omitted; for example, only a successful "a" with key "k" gives
            // {"successful":["a"],"userkey":"k"}.
            if (successful.size() > 0) {

                jsonObject.put(SUCCESSFUL, successful.toArray(new String[successful.size()]));
            }

            if (unsuccessful.size() > 0) {

                jsonObject.put(UNSUCCESSFUL, unsuccessful.toArray(new String[unsuccessful.size()]));
            }

            if (userKey != null) {

                jsonObject.put(USER_KEY, userKey);
            }

            return jsonObject.toString();
        }

	private static void sendMessage(Session session, final String message) {

		if (session != null) {

			// Sends asynchronously and returns at once; success or failure is only logged in the
			// handler, and callers never learn the outcome.
			session.getAsyncRemote().sendText(message, new SendHandler() {

				@Override
				public void onResult(SendResult result) {

					if (result.isOK()) {

						LOGGER.debug("Message sent: {}", message); //NOI18N
					} else {

						LOGGER.error("Error while sending message {}", message, result.getException()); //NOI18N
					}
				}
			});
		} else {

			LOGGER.info("Session closed, message {} not sent.", message); //NOI18N
		}
	}

	private void sendExpiredSubscriptionMessage(String subscriptionId) {

		JSONObject notificationObject = new JSONObject();
		notificationObject.put(SUB_EXP, subscriptionId);

		String notification = notificationObject.toString();
		sendMessage(session, notification);
	}

	private void sendError(EventsException e) {

		// Sends the exception's message, its numeric code and the user key from the command.
		sendError(e.getMessage(), e.getCode().getCode(), e.getUserKey());
	}

	private void sendError(CloseData e) {

		// No user key is sent, because these errors arise before the message could be read.
		sendError(e.getReason(), e.getCode().getCode(), null);
	}

	private void sendError(String message, int code, String userKey) {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put(ERR_MSG, message);
		jsonObject.put(ERR_CODE, code);

		if (userKey != null) {

			jsonObject.put(USER_KEY, userKey);
		}

		String err = jsonObject.toString();
		sendMessage(session, err);
	}

	private Object getSubscriptionParameters(JSONObject jsonObject, String userKey) {

		// A missing "params" makes get throw JSONException, which onWebSocketText answers with
		// INVALID_JSON_FORMAT.
		Object parameters = jsonObject.get(PARAMS);
		if (parameters instanceof JSONArray) {

			return toSubscriptionParameters((JSONArray) parameters, userKey);
		} else if (parameters instanceof String) {

			return getSubscriptionParametersWithTopic((String) parameters);
		} else if (parameters instanceof JSONObject) {

			// A single object is treated as a one-element array of parameter objects.
			return toSubscriptionParameters(new JSONArray().put(parameters), userKey);
		}

		// Any other type, such as a number, raises IllegalArgumentException.
		throw new IllegalArgumentException("Invalid subscription parameters: " + parameters); //NOI18N
	}

	private void validateSubscriptionCommandProperties(JSONObject jsonObject, String userKey) {

		Set jsonKeys = jsonObject.keySet();
		for (Object key : jsonKeys) {

			if (!(key instanceof String)) {

				throw new EventsException(CloseData.INVALID_SUBSCRIPTION_PROPS.getCode(),
						CloseData.INVALID_SUBSCRIPTION_PROPS.getReason(), userKey);
			}

			String keyStr = (String) key;
			// Keys are compared without regard to case, so "Params" passes, while
			// {"command":"subscribe","params":"t","foo":1} is rejected with
			// INVALID_SUBSCRIPTION_PROPS.
			if (!keyStr.equalsIgnoreCase(PARAMS) && !keyStr.equalsIgnoreCase(USER_KEY) && !keyStr.equalsIgnoreCase(COMMAND)) {

				throw new EventsException(CloseData.INVALID_SUBSCRIPTION_PROPS.getCode(),
						CloseData.INVALID_SUBSCRIPTION_PROPS.getReason(), userKey);
			}
		}
	}

	private Object toSubscriptionParameters(JSONArray parameters, String userKey) {

		if (parameters.length() == 0) {

			// An empty array is rejected before its first element is read.
			throw new EventsException(CloseData.EMPTY_PARAMS.getCode(),
					CloseData.EMPTY_PARAMS.getReason(), userKey);
		}

		// Only the first element decides the form: ["a/b","c/d"] becomes one
		// SubscriptionParameters with two topics, and [{...}] is handed to Util; any other first
		// element gives INVALID_PARAMS_ARRAY.
		Object firstParam = parameters.get(0);
		if (firstParam instanceof String) {

			return getSubscriptionParametersWithTopics(parameters, userKey);
		} else if (firstParam instanceof JSONObject) {


			return Util.getSubscriptionParameterses(parameters, userKey);
		} else {

			throw new EventsException(CloseData.INVALID_PARAMS_ARRAY.getCode(),
					CloseData.INVALID_PARAMS_ARRAY.getReason(), userKey);
		}
	}

	private SubscriptionParameters getSubscriptionParametersWithTopics(JSONArray parameters, String userKey) {

		List<String> topics = Util.getStrings(parameters, userKey);
		// The topic list is passed with null as the second argument.
		return new SubscriptionParameters(topics, null);
	}

	private SubscriptionParameters getSubscriptionParametersWithTopic(String parameters) {

		// A single topic string becomes a one-element topic list.
		ArrayList<String> topics = new ArrayList<String>();
		topics.add(parameters);
		return new SubscriptionParameters(topics, null);
	}
}
