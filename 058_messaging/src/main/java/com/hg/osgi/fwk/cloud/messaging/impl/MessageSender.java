package com.hg.osgi.fwk.cloud.messaging.impl;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.CloudMessageList;
import com.hg.osgi.fwk.cloud.messaging.connector.CloudConnector;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the messages sending according to the configured mode. It is a 
 * listener for the Timer periodical tasks; the send mode can take one of 
 * the following values: - DIRECT: the messages are sent as soon as they 
 * arrive. - BATCH / PSEUDOBATCH: the messages are enqueued and the queue is 
 * sent by the periodical task. The queue is also sent without waiting for 
 * the period if a given number of messages are waiting in it.
 */
public class MessageSender implements TimerListener {
	Logger logger = LoggerFactory.getLogger(getClass());
	private final Object sendSynchronizer = new Object();
	/**
	 * Flush threshold, for example 100 queued messages triggers an immediate sendAll.
	 */
	private static final int SIZE_TO_SEND = Integer.parseInt(
			System.getProperty("messagesQueueSizeToSend", "100"));
	
	private SendMode mode;
	private CloudConnector connector;
	private MessageQueue queue = new MessageQueue();
	private MessageEventHandler eventHandler;
	private MessageAdminImpl messageAdmin;
	
	
	public MessageSender(CloudConnector connector, SendMode mode, 
			BundleContext context, MessageEventHandler eventHandler, MessageAdminImpl messageAdmin) {
		setConnector(connector);
		this.messageAdmin = messageAdmin;
		this.mode = mode;
		this.eventHandler = eventHandler;
		try {
			// A handler start failure is only logged, so the sender works but receives no events.
			eventHandler.start(context);
		} catch (Exception e) {
			logger.error("Cannot start the message event handler", e);
		}
	}

	
	public void setMode(SendMode newMode) {
		mode = newMode;
	}

	/**
	 * timerCallback; called periodically, sends the notifications in queue if mode
	 * is either batch or pseudobatch
	 */
	public void timer(int event) {
		if (mode == SendMode.BATCH || mode == SendMode.PSEUDOBATCH) {
			sendAll();
		}
	}

	/**
	 * Clean the connection: clear the queue, unregister the handler
	 */
	public void clean() {
		getQueue().clear();
		try {
			eventHandler.stop();
		} catch (Exception e) {
			logger.error("Cannot stop the message event handler", e);
		}
	}

	private void setConnector(CloudConnector connector) {
		this.connector = connector;
	}

	public MessageQueue getQueue() {
		return queue;
	}

	public String send(AbstractMessage message) throws CloudMessagingException {
		switch (mode) {
		case PSEUDOBATCH :
		case BATCH :
			batchSend(message);
			break;
		case DIRECT :
			// Connector exceptions propagate to the caller, which decides whether to retry.
			connector.send(new CloudMessageList(new AbstractMessage[] {message}));
			break;
		default :
			logger.debug("unsupported send mode: {0}.", mode);
			break;
		}
		return message.getId();
	}

	private void batchSend(AbstractMessage message) {
		try {
			synchronized (sendSynchronizer) {
				// add the message to the queue whatever happens
				getQueue().add(message);
			}
			// Equality check: if the queue grows beyond the threshold without a flush, later adds
			// never trigger one.
			if (getQueue().size() == SIZE_TO_SEND) {
				sendAll();
			}
		} catch (CloudMessagingException e) {
			logger.error("Cannot enqueue the message because the queue is full: the message is lost", e);
		}
	}

	/**
	 * Codes 200 and 210 discard the queue; every other code keeps the messages for the next
	 * period.
	 */
	private void processConnectorError(int errorCode){
		switch (errorCode) {
		case 200:
		case 210:
			getQueue().clear();
			break;
		default :	
			// otherwise keep the pending messages in the queue
			return;
		}
	}

	/**
	 * @param message
	 * @return sending MessageId
	 */
	public String prioritySend(AbstractMessage message) {
		// Returns null without sending when no thread pool is bound.
		if(messageAdmin == null || messageAdmin.getThreadPool() == null){
			return null;
		}
		// Runs asynchronously, so the returned id does not mean the message reached the cloud.
		messageAdmin.getThreadPool().execute(
				new SendJob(this.connector, new CloudMessageList(
						new AbstractMessage[] {message})), "MessageSender - prioritySend Thread");
		return message.getId();
	}

	public void sendAll() {
		synchronized (sendSynchronizer) {
			if (getQueue().size() != 0) {
				// Copy the messages to a new list and clear the queue 
				// only if sending is successful
				CloudMessageList list = new CloudMessageList(getQueue().getAll());
				try {
					connector.send(list);
				} catch (CloudMessagingException cme) {
					logger.error("A problem occurred when trying to send a "
							+ "bunch of messages", cme);
					processConnectorError(cme.getErrorCode());
					return;
				}
				getQueue().clear();
				// After a successful flush in retry mode, setDirectMode switches back and stops
				// the timer.
				if(mode == SendMode.PSEUDOBATCH) messageAdmin.setDirectMode();
			}
		}
	}
}
