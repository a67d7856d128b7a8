/*
 * Holds the messages waiting to be sent in a map keyed by message id, taking the map's own lock on
 * every access so different threads can add, read, remove and list them. Adding a second message
 * with an id already present replaces the first one. As a timer listener, each callback drops the
 * cloud messages that report themselves expired.
 */
package com.hg.osgi.fwk.cloud.messaging.impl;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.CloudMessage;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class handles a list of messages that are waiting to 
 * be sent to the Cloud.
 */
public class MessageQueue implements TimerListener {
	private final Map<String, AbstractMessage> messages 
		= new HashMap<String, AbstractMessage>();

	/**
	 * The capacity is read once, when the class loads, from the messagesQueueMaxSize system
	 * property, with a default of 1000.
	 */
	private static final int MAX_SIZE = Integer.parseInt(
			System.getProperty("messagesQueueMaxSize", "1000"));

	public void add(AbstractMessage message) 
			throws CloudMessagingException {
		// At capacity, add throws error code 1000 even if the id is already queued.
		if(size() == MAX_SIZE){
			throw new CloudMessagingException(1000);
		}
		
		synchronized (messages) {
			messages.put(message.getId(), message); 
		}
	}

	public void clear() {
		synchronized (messages) {
			messages.clear();
		}
	}

	public AbstractMessage get(String messageId) {
		AbstractMessage msg = null;
		synchronized (messages) {
			msg = messages.get(messageId);
		}
		return msg;
	}

	public void remove(String messageId) {
		synchronized (messages) {
			if (messages.containsKey(messageId)) {
				messages.remove(messageId);
			}
		}
	}

	/*
	 * timerCallBack: drops the expired messages
	 */
	public void timer(int event) {
		synchronized (messages) {
			Iterator<AbstractMessage> msgs = messages.values().iterator();
			while (msgs.hasNext()) {
				AbstractMessage msg = msgs.next();
				if(msg instanceof CloudMessage && ((CloudMessage) msg).hasExpired()){
					msgs.remove();
				}
			}
		}
	}

	public AbstractMessage[] getAll() {
		AbstractMessage[] msgs = null;
		synchronized (messages) {
			// Returns a snapshot array, so callers can loop over it while the queue changes.
			msgs = messages.values().toArray(new AbstractMessage[]{});
		}
		return msgs;
	}
	
	public int size(){
		int size = 0;
		
		synchronized (messages) {
			size = messages.size();
		}
		
		return size;
	}
}
