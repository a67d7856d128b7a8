package com.hg.osgi.fwk.cloud.messaging.impl;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.CloudMessage;
import com.hg.osgi.fwk.cloud.messaging.MessageAdmin;
import com.hg.osgi.fwk.cloud.messaging.config.MessageAdminConfig;
import com.hg.osgi.fwk.cloud.messaging.connector.CloudConnector;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name="MessageAdminImpl", service=MessageAdmin.class, immediate = true)
@Designate(ocd = MessageAdminConfig.class)
public class MessageAdminImpl implements MessageAdmin {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
	private int batchPeriod = 10000;
	private CloudConnector connector;

	private ThreadPoolManager threadPool;
	
	private Timer timer;

	private MessageSender sender;

	private SendMode mode;
    
    private ComponentContext context;
	
	@Reference
	public void setConnector(CloudConnector connector) {
		this.connector = connector;
	}

	@Reference
	public void setThreadPool(ThreadPoolManager pool) {
		threadPool = pool;
	}

	public ThreadPoolManager getThreadPool() {
		return threadPool;
	}

	@Reference
	public void setTimer(Timer timer) {
		this.timer = timer;
	}
	
	/**
	 * Stores the context before reading the properties because readProperties needs its
	 * BundleContext to build the sender.
	 */
	@Activate
    public void activate(ComponentContext context, MessageAdminConfig properties) {		
		this.context = context;
		readProperties(properties);
	}

	
	/**
	 * Rebuilds the sender on every call: the old timer listener is removed and the old sender
	 * cleaned before the new one exists, so queued messages are dropped on reconfiguration.
	 */
	private void readProperties(MessageAdminConfig properties) {
		// Null properties leave mode, sender and timer untouched, so the sender stays null until a
		// configuration arrives.
		if(properties == null) return;
		
		try {
			mode = SendMode.valueOf(properties.mode());
		} catch (IllegalArgumentException e) {
			logger.debug("Couldn't read the configured send mode: "
					+ "force it to Direct", e);
			mode = SendMode.DIRECT;
		}

		batchPeriod = properties.batchPeriod();
		// Must run while getSender still returns the old sender, since the timer listener is keyed
		// on that instance.
		stopTimer();
		if(getSender() != null) getSender().clean();
		// Each new sender registers a new MessageEventHandler, and clean on the old one
		// unregisters the previous handler.
		setSender(new MessageSender(getConnector(), mode, 
				context.getBundleContext(), new MessageEventHandler(this), this));
		if(mode == SendMode.BATCH) startTimer();
	}

	@Deactivate
	public void deactivate() {
		// Must run while getSender still returns the sender, since the timer listener is keyed on
		// that instance.
		stopTimer();
		// Assumes a sender exists; it is null if activation had no properties.
		getSender().clean();
		setSender(null);
	}

	@Modified
	public void modified(MessageAdminConfig properties) {
		readProperties(properties);
	}

	public void clear() {
		getSender().clean();
	}

	public AbstractMessage[] getPendingMessages() {
		return getSender().getQueue().getAll();
	}
	
	 public String post(AbstractMessage message) {
		tagMessage(message);
		return getSender().prioritySend(message);
	}

	/**
	 * Only acts in PSEUDOBATCH mode: it flushes the queue immediately and restarts the periodic
	 * timer.
	 */
	public void sendSuccess(String messageId) {
		if(mode == SendMode.PSEUDOBATCH) {
			stopTimer();
			mode = SendMode.PSEUDOBATCH;	// reset the former mode
			getSender().sendAll();
			startTimer();
		}
	}
	
	/** 
	 * Sends a message to the cloud. Messages are sent immediately, 
	 * unless a temporary communication error occurs with the cloud: in this case, 
	 * SendMode is set to pseudoBatch mode and the message is queued 
	 * to be sent later.
	 * @param message The message to send to the cloud
	 * @return The id of the sent message, null if sending failed 
	 * with a non-retryable error
	 */
	@Override
	public String send(AbstractMessage message) {
		tagMessage(message);
		String result = message.getId();
		try {
			result = getSender().send(message);
		} catch (CloudMessagingException e) {
			// Error code 100 is treated as retryable; any other code drops the message and returns
			// null.
			if (e.getErrorCode() == 100) {
				logger.info("Cannot send message for the moment, will retry in a while");
			} else {
				logger.error("Cannot send message", e);
				return null;
			}
			
			// message couldn't be sent; set to retry mode
			if(mode.equals(SendMode.DIRECT)){
				setPseudobatchMode();
				try {
					// Added after the switch so the re-queue loop in setPseudobatchMode does not
					// handle it twice.
					getSender().getQueue().add(message);
				} catch (CloudMessagingException e1) {
					logger.error("Cannot enqueue the message because the queue is full:"
							+ " the message is lost", e1);
				}
			} 
		}
		
		return result;
	}

	/**
	 * Sets the pseudobatch mode: the message queue is handled to the periodical 
	 * task and a timer is launched with the batchPeriod.
	 */
	private void setPseudobatchMode(){
		if(mode == SendMode.PSEUDOBATCH) return;
		
		// Messages are snapshotted, then re-added by id; the queue map ignores duplicates by id.
		AbstractMessage[] msgs = getSender().getQueue().getAll();
		
		stopTimer();
		
		mode = SendMode.PSEUDOBATCH;
		getSender().setMode(mode);
		for (int i = 0; i < msgs.length; i++) {
			try {
				getSender().getQueue().add(msgs[i]);
			} catch (CloudMessagingException e) {
			logger.error("setPseudobatchMode - cannot enqueue the message because "
						+ "the queue is full: the message is lost", e);
			}
		}
		
		// The timer now calls MessageSender.timer, which flushes while mode is PSEUDOBATCH.
		startTimer();
	}

	/**
	 * Sets the direct mode: the periodical task is stopped and the 
	 * pending messages are put back in the queue.
	 */
	public void setDirectMode(){
		if(mode == SendMode.DIRECT) return;
		
		AbstractMessage[] msgs = getSender().getQueue().getAll();
		
		// Leaves no timer running, so queued messages are sent only by a later send or
		// sendSuccess.
		stopTimer();
		
		mode = SendMode.DIRECT;
		getSender().setMode(mode);
		for (int i = 0; i < msgs.length; i++) {
			try {
				getSender().getQueue().add(msgs[i]);
			} catch (CloudMessagingException e) {
				logger.error("setDirectMode - cannot enqueue the message because "
						+ "the queue is full: the message is lost", e);
			}
		}
	}


	/**
	 * This method assigns an id to the message header (whatever it is) 
	 * if absent.
	 * @param message
	 */
	public void tagMessage(AbstractMessage message) {
		// Non-CloudMessage messages are never tagged, so their id must already be set before
		// queueing.
		if (message instanceof CloudMessage 
				&& !((CloudMessage) message).getHeaders().containsKey("id")) {
			((CloudMessage) message).generateIdHeader();
		}
	}

	public CloudConnector getConnector() {
		return connector;
	}

	public Timer getTimer() {
		return timer;
	}

	/**
	 * Delay, period and the last argument are passed unchanged to the timer; the period is
	 * batchPeriod in milliseconds.
	 */
	private void startTimer() {
		// add the MessageSender class as a listener to the timer
		if(mode == SendMode.BATCH || mode == SendMode.PSEUDOBATCH) 
			timer.addNotifyListener(getSender(),
				5, 
				1, batchPeriod, 0);
	}

	private void stopTimer() {
		// Guards against a missing timer or sender, such as during activation before the first
		// sender is built.
		if(timer != null && getSender() != null)
			timer.removeListener(getSender(), 0);
	}

	private MessageSender getSender() {
		return sender;
	}

	private void setSender(MessageSender sender) {
		this.sender = sender;
	}
}
