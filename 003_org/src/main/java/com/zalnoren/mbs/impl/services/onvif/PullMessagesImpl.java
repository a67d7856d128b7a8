/*
 * Polls an ONVIF pull-point subscription with repeated PullMessages SOAP requests and republishes
 * each notification as an OSGi event. The constructor schedules the first tick, and timer() hands
 * each tick to run(). run() calls pullMessages, which sends the request through
 * constructSOAPandSend inside a limited privileged block, converts each returned message with
 * convertOnvifEventMessage and posts it with postEvent. The running flag is shared with
 * stopPulling, which clears it from another thread; run, pullMessages and postEvent check it so
 * that a stop mid-cycle suppresses further posting and error handling. A failure reschedules with
 * a delay that grows by 5 seconds up to 60, and a success resets the delay.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.ItemListImpl;
import com.zalnoren.mbs.impl.services.onvif.events.OnvifEventNotification;
import com.zalnoren.mbs.services.onvif.EventConstants;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.SubscriptionReference;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.lang.reflect.ReflectPermission;
import java.net.HttpURLConnection;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.pellatec.ver10.events.wsdl.PullMessages;
import org.pellatec.ver10.events.wsdl.PullMessagesResponse;
import org.pellatec.ver10.schema.ItemList;
import org.pellatec.ver10.schema.Message;
import org.pellatec.ver10.schema.PropertyOperation;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.TopicPermission;

public class PullMessagesImpl extends AbstractSoap implements TimerListener  {

	private static final String LOG_HEADER = "[ONVIF PullMessages]";
	/**
	 * Timer id used when registering and unregistering with Activator; timer() ignores ticks with
	 * any other id, so all three Activator calls and the check in timer() must use this same
	 * value.
	 */
	private static final int TIMER_PULL_MESSAGES = 5;
	/**
	 * Seconds that convertOnvifEventMessage waits for the device's pull point service to finish
	 * initialising.
	 */
	private static final int TIMEOUT_PPS_INIT = 10;

	/**
	 * Set true only in the constructor, and cleared by stopPulling and unregisterTimer; since
	 * nothing sets it again, a stopped instance cannot be restarted.
	 */
	private boolean running;
	private OnvifDeviceImpl onvifDevice;
	private SubscriptionReference subscriptionReference;
	private List<String> referenceParameters;
	/**
	 * Connection of the most recent request, replaced on every pull; stopPulling disconnects it
	 * from another thread so that a PullMessages request the device is holding open can be ended.
	 */
	private HttpURLConnection pullMessagesConnection;
	private HttpAuthenticator httpAuth;
	private String uri;
	private PullPointSubscriptionConfiguration configuration;
	/**
	 * Current failure delay in seconds: 0 after a success, then 5, 10, 15 and so on up to 60 over
	 * consecutive failures.
	 */
	private int exponentialBackOff = 0;

	public PullMessagesImpl(OnvifDeviceImpl onvifDevice, SubscriptionReference subscriptionReference, SoapAuthentication soapAuth,
			HttpAuthenticator httpAuth, List<String> referenceParameters, String uri, PullPointSubscriptionConfiguration configuration) {
		
		super(soapAuth, httpAuth, "http://www.pellatec.org/ver10/events/wsdl/EventPortType");
		
		this.onvifDevice = onvifDevice;
		this.subscriptionReference = subscriptionReference;
		this.httpAuth = httpAuth;
		this.referenceParameters = referenceParameters;
		this.uri = uri;
		this.configuration = configuration;
		
		// Must be set before registerTimer, because the tick it schedules calls run(), which does
		// nothing while running is false.
		running = true;
		registerTimer(false);
	}

	/**
	 * Each tick registers the next one itself, with no delay on success and a growing delay on
	 * failure; a tick that throws an Error schedules nothing, and polling stops.
	 */
	public void run() {
		if (running) {
			Log.debug(getLogHeader() + "Pulling Messages...");
			try {
				Integer timeout = configuration.pullMessagesTimeout();
				Integer messagesLimit = configuration.pullMessagesLimit();
				Log.debug("Set timeout: " + timeout + ", messagesLimit: " + messagesLimit);
				// A configured timeout of 60 becomes the text "PT60S", sixty seconds in
				// xsd:duration form, which pullMessages parses into the request's timeout.
				pullMessages("PT" + timeout + "S", messagesLimit);
				
				Log.debug("Reset the exponential backoff.");
				// Reached only when the whole batch was sent, converted and posted without an
				// exception, so one good cycle clears any accumulated delay.
				exponentialBackOff = 0;
				registerTimer(false);
			} catch (IOException | OnvifException | RuntimeException e) {
				//only if is not stopped, log error and register timer
				if (running) {
					Log.error(getLogHeader() + "Error trying to pull Messages. Reason: " + e.getMessage(), e);
					registerTimer(true);
				}
			}
		}
	}

	/**
	 * Cancels the pending pull tick and clears running; any tick that still fires afterwards
	 * returns at once from run().
	 */
	private void unregisterTimer() {
		Log.debug(getLogHeader() + "Unregistering Timer.");
		Activator.unregisterTimer(this, TIMER_PULL_MESSAGES);
		running = false;
	}

	/**
	 * true selects the growing failure delay; false selects the 1L delay used after construction
	 * and after each success, so the next pull follows right after the previous one returns.
	 */
	private void registerTimer(boolean exponentialBackOff) {
		if (exponentialBackOff) {
			// Example: on the third consecutive failure the counter goes from 10 to 15, so the
			// timer is registered with 15000.
			int interval = getFailPullingExponentialBackOff();
			Log.info(getLogHeader() + "Registering timer for Pull Messages with exponential backoff with interval: " + interval + " seconds.");
			//the delay should be in milliseconds (use seconds only if we want to calculate something
			//before converting to milliseconds)
			interval = interval * 1000;
			Activator.registerTimer(this, interval, TIMER_PULL_MESSAGES, 0);
		} else {
			Activator.registerTimer(this, 1L, TIMER_PULL_MESSAGES, 0);
		}
	}

	private void pullMessages(final String timeout, final int messageLimit) throws OnvifException, IOException {
		if (running) {
	 		Log.debug(getLogHeader() + "Creating request PullMessages...");
			PullMessages request = new PullMessages();
			request.setReferenceParameters(referenceParameters);
			// The action is the port type prefix followed by "/PullMessages", the simple name of
			// the request class.
			final String action = "http://www.pellatec.org/ver10/events/wsdl/EventPortType/" + request.getClass().getSimpleName();
			
			//create the timeout
			Duration duration = null;
			try {
				// Throws IllegalArgumentException for malformed duration text; that is a
				// RuntimeException, which run() catches and answers with the failure delay.
				duration = DatatypeFactory.newInstance().newDuration(timeout);
				Log.debug(getLogHeader() + "Set duration to: " + duration);
			} catch (DatatypeConfigurationException e) {
				Log.error(getLogHeader() + "Unable to set Duration for PullMessages request.", e);
			}
			request.setTimeout(duration);
			
			request.setMessageLimit(messageLimit);
			Log.debug(getLogHeader() + "Sending request... ");
			PullMessagesResponse response = constructSOAPandSend(request, action);
			// A null result covers every failure that constructSOAPandSend handles itself, such as
			// a transport error or an HTTP status of 400 or more; turning it into OnvifException
			// makes run() use the failure delay.
			if (response == null) {
				throw new OnvifException("Unable to process PullMessages.", null);
			}
			List<NotificationMessageHolderType> messages = response.getNotificationMessage();
			// Messages are handled in the order received; a message that converts to null is
			// skipped, but an exception during conversion ends the loop, so the rest of this
			// response is not posted.
			for (NotificationMessageHolderType message: messages) {
				//pass the message to convert:
				OnvifEventNotification onvifEventMessage = convertOnvifEventMessage(message);
				if (onvifEventMessage != null) {
					//post the event:
					postEvent(onvifEventMessage);
				}
			}
		}
	}
	
	/**
	 * Method used to construct the SOAP message and send it to the subscription reference address.
	 * 
	 * @param request object with the data for the request message
	 * @param action needed in the request's header of the SOAP message
	 * @return the response of the SOAP message body or null if there is any error
	 * @throws IOException
	 */
	private PullMessagesResponse constructSOAPandSend(final PullMessages request, final String action) throws IOException {
		PullMessagesResponse response = null;
		try {
			// Limited doPrivileged: only the five permissions passed after the null context are
			// asserted, so code in the block gains no other rights from this caller.
			RuntimePermission setFactory = new RuntimePermission("setFactory");
			ReflectPermission suppressAccessChecks = new ReflectPermission("suppressAccessChecks");
			RuntimePermission accessDeclared = new RuntimePermission("accessDeclaredMembers");
			SocketPermission connectResolve = new SocketPermission("*", "connect,resolve");
			PropertyPermission propertyPermission = new PropertyPermission("com.ctc.wstx.returnNullForDefaultNamespace", "read");
			
			response = AccessController.doPrivileged(new PrivilegedAction<PullMessagesResponse>() {
				@Override
				public PullMessagesResponse run() {
					try {
						StringBuilder requestXML = createRequestMessageAlternative(request, true, uri);
						// A new connection is opened for each pull and stored in the field before
						// sending, so stopPulling can reach it while sendHttpSoapXML is still
						// waiting for the reply.
						pullMessagesConnection = (HttpURLConnection) httpAuth.openConnection(subscriptionReference.getAddress());
						SoapResponse resp = sendHttpSoapXML(PullMessages.class.toString(), pullMessagesConnection, requestXML, action);
						String sendHttpSoapXML = resp.data;
						Log.debug(getLogHeader() + "Deserializing: " + sendHttpSoapXML);
						Object object = deserializeJackson(sendHttpSoapXML, requestXML, new PullMessagesResponse());

						// With a status of 400 or above, the body text is logged as the reason and
						// the deserialized object is discarded.
						if (resp.code >= 400) {
							Log.error(getLogHeader() + "Unable to get PullMessages, reason: " + sendHttpSoapXML);
							throw new OnvifException("Unable to get PullMessages.", null);
						}
						return (PullMessagesResponse) object;
					} catch (IOException | OnvifException e) {
						if (running) {
							// log the error only if it is not intentionally disconnected
							Log.error(getLogHeader() + "Unable to pull Messages", e);
						}
					}
					return null;
				}
			}, null, propertyPermission, setFactory, suppressAccessChecks, accessDeclared, connectResolve);
		} catch (Exception e) {
			// Any exception that escapes the block, including RuntimeExceptions from
			// deserialization, reaches the caller wrapped as IOException.
			throw new IOException(e);
		}
		return response;
	}

	/**
	 * Builds the source, key and data item lists, then asks the pull point service whether the
	 * topic is a property topic. Returns null to drop the message when the topic is missing, the
	 * device is disposed, or the property operation does not fit the kind of topic.
	 */
	private OnvifEventNotification convertOnvifEventMessage (NotificationMessageHolderType message) {
		
		Map<String, Object> onvifSimpleItems = new HashMap<String, Object>();
		Map<String, Object> onvifElementItems = new HashMap<String, Object>();

		Message definedMessage = message.getMessage().getDefinedMessage();

		if (definedMessage.getSource() != null && definedMessage.getSource().getSimpleItem() != null) {
			for (ItemList.SimpleItem simpleItem: definedMessage.getSource().getSimpleItem()) {
				// Values are typed by convertSimpleItemPrimitiveType; when an item name repeats,
				// only its last value is kept.
				onvifSimpleItems.put(simpleItem.getName(), convertSimpleItemPrimitiveType(simpleItem.getValue()));
			}
		}
		
		com.zalnoren.mbs.services.onvif.data.ItemList source = new ItemListImpl(onvifSimpleItems, null);
		// A fresh map for each list keeps the source entries out of the key and data lists.
		onvifSimpleItems = new HashMap<String, Object>();

		if (definedMessage.getKey() != null && definedMessage.getKey() != null && definedMessage.getKey().getSimpleItem() != null) {
			for (ItemList.SimpleItem simpleItem: definedMessage.getKey().getSimpleItem()) {
				onvifSimpleItems.put(simpleItem.getName(), convertSimpleItemPrimitiveType(simpleItem.getValue()));
			}
		}
		com.zalnoren.mbs.services.onvif.data.ItemList key = new ItemListImpl(onvifSimpleItems, null);

		onvifSimpleItems = new HashMap<String, Object>();
		
		if (definedMessage.getData() != null && definedMessage.getData().getSimpleItem() != null) {
			for (ItemList.SimpleItem simpleItem: definedMessage.getData().getSimpleItem()) {
				onvifSimpleItems.put(simpleItem.getName(), convertSimpleItemPrimitiveType(simpleItem.getValue()));
			}
		}
		if (definedMessage.getData() != null && definedMessage.getData().getElementItem() != null) {
			for (ItemList.ElementItem elementItem: definedMessage.getData().getDefinedElementItems()) {
				onvifElementItems.put(elementItem.getName(), elementItem.getOnvifClass());
			}
		}
		com.zalnoren.mbs.services.onvif.data.ItemList data = new ItemListImpl(onvifSimpleItems, onvifElementItems);

		PropertyOperation propertyOperation = definedMessage.getPropertyOperation();
		
		// get topics
		TopicExpressionType topic = message.getTopic();
		
		if (topic == null) {
			Log.warn("No topics found for notification message " + message.getMessage());
			return null;
		}
		
		// We may receive event in the pull messages thread and the pull point
		// service is initialized in another thread. The lock may takes a while
		// to be released, but to be sure we will wait some defined timeout here
		try {
			// Waits up to 10 seconds for pull point initialization; on timeout or interrupt
			// processing continues, and pps is the value read after waiting.
			onvifDevice.pullPointServiceInitialized.await(TIMEOUT_PPS_INIT, TimeUnit.SECONDS);
		} catch (InterruptedException ie) {
			Log.warn("Pull messages thread interrupted", ie);
		}
		PullPointSubscriptionServiceImpl pps = onvifDevice.pullPointService;
		
		if (pps == null) {
			Log.warn("Device " + onvifDevice.optID() + " has been disposed, will not process further events");
			return null;
		}
		
		// Result 2 marks a property topic; result 1 leaves it to the message, which counts as a
		// property event exactly when an operation is present; any other result marks a
		// non-property topic.
		int isProperty = pps.isProperty(topic, false);
		
		boolean property = isProperty == 2;
		
		if (isProperty == 1) {
			// property is true if property operation exists
			property = propertyOperation != null;
		}
		
		//property operation is supported only for property event topics
		if (propertyOperation == null) {
			// Two cases drop the message: a property topic with no operation, and a non-property
			// topic carrying one. With result 1 neither can happen, because property then follows
			// the operation.
			if (property) {
				Log.warn("No property operation defined for topic(s) " + topic.getContent() + ", onvif device - " + onvifDevice);
				return null;
			}
		} else if (!property) {
			// somehow an operation has been defined, discard it
			Log.warn("Property operation should not be defined for topic(s) " + topic.getContent() + ", onvif device - " + onvifDevice, null);
			return null;
		}
		
		// Relies on the ONVIF PropertyOperation names matching the EventConstants enum constants;
		// valueOf throws on any mismatch. A non-property event has no property operation and no state.
		EventConstants.PropertyOperation propertyState = propertyOperation == null ? null : EventConstants.PropertyOperation.valueOf(propertyOperation.toString());
		// The timestamp is the message's UTC time in epoch milliseconds, and the topic is the
		// first content entry of the topic expression, as text.
		return new OnvifEventNotification(
				onvifDevice.getID(), 
				subscriptionReference.getAddress(), 
				propertyState, 
				definedMessage.getUtcTime().toGregorianCalendar().getTimeInMillis(),
				message.getTopic().getContent().get(0).toString(), source, key, data);
	}
	
	// converts the value to Integer, Double or Boolean if possible, otherwise keeps the string
	private Object convertSimpleItemPrimitiveType(String value) {
		if (value == null)
			return null;

		// Order matters: "7" becomes Integer 7 before Double is tried; "2147483648" overflows int
		// and becomes Double 2.147483648E9; "7.5" and " 7" become Double, since Double.valueOf
		// accepts fractions and trims spaces; "TRUE" becomes Boolean true; "yes" stays a String.
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
		}

		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
		}

		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return Boolean.valueOf(value);
		}

		return value;
	}
	
	/**
	 * A SecurityException while posting is logged for that message only, so the rest of the batch
	 * is still posted; other exceptions propagate to run().
	 */
	private void postEvent(OnvifEventNotification eventNotification) {
		if (running) {
			try {
				Log.debug(getLogHeader() + "Posting notification event for topic: " + eventNotification.getTopic());
				postEventPrivileged(eventNotification);
			} catch (IOException e) {
				Log.error(getLogHeader() + "Unable to post event Notification Message for device: " + onvifDevice.optID(), e);
			}
		}
	}

	private void postEventPrivileged(final OnvifEventNotification eventNotification) throws IOException {
		try {
			// Only publishing to the notification topic is asserted inside the privileged block.
			TopicPermission topicPermission = new TopicPermission("com/zalnoren/mbs/services/onvif/notification", TopicPermission.PUBLISH);
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					EventAdmin ea = Activator.getEventAdmin();
					// With no EventAdmin available, the notification is dropped without a log
					// entry.
					if (ea != null) {
						HashMap<String, Object> properties = new HashMap<>();
						properties.put("deviceId", onvifDevice.getID());
						properties.put("label", configuration.label());
						properties.put("notificationTopic", eventNotification.getTopic());
						properties.put("timestamp", eventNotification.getUtcTime());
						properties.put("sourceSimpleItems", eventNotification.getSource().getSimpleItems());
						properties.put("sourceElementItems", eventNotification.getSource().getElementItems());
						properties.put("keySimpleItems", eventNotification.getKey().getSimpleItems());
						properties.put("keyElementItems", eventNotification.getKey().getElementItems());
						properties.put("dataSimpleItems", eventNotification.getData().getSimpleItems());
						properties.put("dataElementItems", eventNotification.getData().getElementItems());
						// Null for non-property events, which have no property operation.
						properties.put("operation", eventNotification.getPropertyState());
						// Must stay equal to the topic of the TopicPermission above for the post
						// to be covered by it.
						Event event = new Event("com/zalnoren/mbs/services/onvif/notification", properties);
						// EventAdmin.postEvent delivers asynchronously, so this returns before any
						// handler runs.
						ea.postEvent(event);
					}
					return null;
				}
			}, null, topicPermission);
		} catch (SecurityException se) {
			throw new IOException(se);			
		}
	}
	
	protected void stopPulling() {
		// Cleared first, so a request that fails because of the disconnect below is neither logged
		// nor rescheduled.
		running = false;
		unregisterTimer();
		// Copied to a local so the task closes the connection current at stop time; if no pull has
		// been sent yet, there is nothing to close.
		final HttpURLConnection conn = pullMessagesConnection;
		if (conn != null) {
			String threadName = "Disconnect onvif pull messages";
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					// invoked outside the calling thread, this thread may be updating the device
					// because we disconnect from pull messages
					conn.disconnect();
				}
			};
			// Falls back to a plain thread when no thread pool manager is available.
			ThreadPoolManager tpm = Activator.getThreadPoolManager();
			if (tpm != null) {
				tpm.execute(r, threadName);
			} else {
				new Thread(r, threadName).start();
			}
		}
	}

	@Override
	public void timer(int event) {
		if (event == TIMER_PULL_MESSAGES) {
			run();
		}
		
	}
	
	private int getFailPullingExponentialBackOff() {
		//backoff grows in steps of 5 seconds up to 1 minute
	    if (exponentialBackOff < 60) {
	    	// The counter steps from 55 to 60 and then stays there, so the delay never exceeds 60
	    	// seconds; it keeps its value between failures, and only run() resets it.
	    	exponentialBackOff = exponentialBackOff + 5;
	    }
	    return exponentialBackOff;
	}
	
	private String getLogHeader () {
		// When no label is configured, the header shows "[LABEL: null]".
		return LOG_HEADER + "[" + onvifDevice.optID() + "]" + "[LABEL: " + configuration.label() + "] ";
	}
}
