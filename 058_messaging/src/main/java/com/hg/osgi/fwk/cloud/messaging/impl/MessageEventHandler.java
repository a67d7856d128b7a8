/*
 * Turns OSGi events published on one notification topic into cloud messages and hands them to the
 * message admin for sending. start registers this instance as an EventHandler service for that
 * topic and keeps the returned registration, which stop later unregisters, so start has to succeed
 * before stop is called. For each event, handleEvent reads four string properties and parses the
 * JSON payload into a NotificationPayload with Gson. It then builds a CloudMessage, gives it a
 * fresh id header and passes it to send; a CloudMessagingException from send is logged and not
 * rethrown.
 */
package com.hg.osgi.fwk.cloud.messaging.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hg.osgi.fwk.cloud.messaging.CloudMessage;
import com.hg.osgi.fwk.cloud.messaging.MessageAdmin;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;
import com.hg.osgi.fwk.cloud.messaging.notification.NotificationPayload;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EventHandler class to serve the NOTIFIED topic
 */
public class MessageEventHandler implements EventHandler{

    private final Logger logger = LoggerFactory.getLogger(getClass());

	static final String[] topic = {"com/welvera/services/messageadmin/MessageEvent/NOTIFIED"};

	ServiceRegistration<?> register;
	
	private MessageAdmin admin;

	@Override
	public void handleEvent(Event event) {
		// Each property is cast to String, so an event carrying a non-String value under one of
		// these keys throws ClassCastException.
		String messageType = (String) event.getProperty("type");
		String subject = (String) event.getProperty("topic");
		String payloadStr = (String) event.getProperty("payload");
		String payloadVersion = (String) event.getProperty("version");
		
		Gson gson = new GsonBuilder().create();
		NotificationPayload payload 
			= gson.fromJson(payloadStr, NotificationPayload.class);
		CloudMessage message = new CloudMessage(messageType, subject, 
				payload, payloadVersion);
		message.generateIdHeader();
		try {
			admin.send(message);
		} catch (CloudMessagingException e) {
			logger.error("handleEvent - cannot send the message", e);
		}
	}

	/**
	 * @param sender the message admin used to send the received messages
	 */
	public MessageEventHandler(MessageAdmin sender) {
		admin = sender;
	}

	public void start(BundleContext context) throws Exception{
		Dictionary<String, String[]> dict = new Hashtable<String, String[]>();
		dict.put(EventConstants.EVENT_TOPIC, topic);
		
		register = context.registerService(
				EventHandler.class.getName(), this, dict);
	}
	
	public void stop() throws Exception{
		// register is set only by start, so calling stop without a successful start finds it null.
		register.unregister();
	}
}
