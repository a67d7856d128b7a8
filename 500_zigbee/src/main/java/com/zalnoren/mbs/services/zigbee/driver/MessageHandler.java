package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Service for sending and receiving generic messages
 * with support for call back semantics.
 */
@ConsumerType
public abstract class MessageHandler implements PacketListener {
	
	/**
	 * The Log instance for this driver
	 */
	protected Log log;
	
	/**
	 * The Communicator instance corresponding to this MessageHandler
	 */
	protected Communicator communicator;
	
	/**
	 * The BaseTracker instance associated with this MessageHandler
	 */
	protected BasicTracker tracker;

	/**
	 * Each MessageCallback is assumed a simple FSM (finite state machine) for processing 
	 * various Messages. addMessageCallback adds a new MessageCallback to the FIFO queue of 
	 * pending Callbacks awaiting a Response and receivedPacket feeds received Messages to the
	 * first MessageCallback instance in the callbackQueue that accepts them. If that MessageCallback
	 * returns true for receivedMessage, it is removed from the queue.
	 */
	protected List callbackQueue = new LinkedList();
	
	/**
	 * A mapping between the pending callbacks and the timers used to ensure
	 * that if there is no response through receivedPacket(byte[])
	 * the callbacks will be removed from the pending queue.
	 * 
	 * @see TimerListener
	 * @see MessageCallbackExpirer
	 * @see BasicTracker#getTimer()
	 */
	protected Map callbackToExpirer = new HashMap();

	/**
	 * An object used to synchronize access to the list of callbacks (callbackQueue).
	 */
	protected Object lock = new Object();

	/*
	 * Public constructors
	 */
	
	/**
	 * Constructor
	 * @param communicator - the communicator associated with this message handler.
	 * @param tracker - the tracker to be used by this message handler.
	 * @param log - the log to be used by this messge handler.
	 */
	public MessageHandler(Communicator communicator,
							BasicTracker tracker, 
							Log log) {
		this.log = log;
		this.tracker = tracker;
		this.communicator = communicator;
	}

	/**
	 * Sends a raw message and registers the callback to receive responses. If a
	 * non-zero timeout is given and no completing response is received in that
	 * time, the callback will no longer be used.
	 * 
	 * @param message  the message to be sent to the coordinator
	 * @param callback  the object implementing the MessageCallback to receive a response
	 * @param timeout   the time in milliseconds to wait for the coordinator to respond
	 * @throws IOException if an exceptions occurs while sending the raw message
	 */
	public void sendMessage(Message message, MessageCallback callback, 
													long timeout) throws IOException {
		if (log.getDebug()) {
			log.debug("Sending message : " + message, null);
		}
		
		if(callback != null) {
			// The callback is registered before sending so a fast reply cannot arrive before the
			// callback is in the queue; if the send fails the callback stays queued until it
			// expires.
			addMessageCallback(callback, timeout);
		}
		
		try
		{
			communicator.sendPacket(message.getData());
		}
		catch (IOException ioe)
		{
			// The message is not sent
			log.error("Error while sending raw message: " + ByteUtils.bytesToHexString(message.getData()), ioe);
			throw ioe;
		}
	}
	
	/**
	 * The message parsed from the supplied packet is delivered to the first registered
	 * callback which accepts it. If no such callback is registered, 
	 * {@link #noMessageCallback(Message)} is called.
	 * 
	 * @param packet the received packet
	 * @return if the packet was processed and a message was created out of it
	 */
	public boolean receivedPacket(byte[] packet)
	{
		boolean foundCallback = false;
		MessageCallback callback = null;
		Message message = null;
		
		try
		{
			// Parse failures are logged and reported as unprocessed by returning false.
			message = getMessage(packet);
		}
		catch (Exception e)
		{
			log.error("Error while parsing to packet to Message : " + ByteUtils.bytesToHexString(packet), e);
		}
		
		if(message != null)
		{
			if (log.getDebug()) {
				log.debug("Received message : " + message, null);
			}
			
			synchronized(lock)
			{
				// The queue is searched in registration order, so the oldest accepting callback
				// wins.
				for(Iterator callbacks = callbackQueue.iterator(); callbacks.hasNext();)
				{
					callback = (MessageCallback)callbacks.next();
					if (callback.accepts(message)) 
					{
						foundCallback = true;
						try
						{
							if(callback.receivedMessage(message))
							{
								// Removal happens after the iterator is finished with this
								// element, and the loop breaks right after, so the iterator is
								// never used again after the modification.
								removeMessageCallback(callback);
							}
						}
						catch (Throwable t)
						{
							log.error("Error while calling MessageCallback : " + callback, t);
						}
						break;
					}
				}
			}
			if (!foundCallback)
			{
				noMessageCallback(message);
			}
			
			// True means the packet parsed into a message, even if no callback claimed it.
			return true;
		}
		else
		{
			return false;	
		}
	}

	/**
	 * Converts the given packet to a message.
	 * @param packet - the packet to be converted to a message.
	 * @return the converted message.
	 */
	protected abstract Message getMessage(byte[] packet);
	
	/**
	 * Specifies what should be done if there are no callbackS to receive a
	 * response. This method does nothing, but might be overriden in subclasses to
	 * process unknown Messages.
	 * 
	 * @param response  a Message received with no callbackS associated with it
	 */
	protected void noMessageCallback(Message response) {
	}
	
	/**
	 * Adds a MessageCallback to the callback queue.
	 * 
	 * @param messageCallback  the MessageCallback to add
	 * @param timeout  the expiration time in milliseconds, 0 for no expiration
	 */
	private void addMessageCallback(MessageCallback messageCallback, long timeout) {
		synchronized(lock){
			callbackQueue.add(messageCallback);
			
			// A timeout of zero registers the callback with no expiry; it stays until it
			// completes.
			if(timeout != 0) {
				TimerListener expirer = new MessageCallbackExpirer(messageCallback);
				callbackToExpirer.put(messageCallback, expirer);
				
				Timer timer = tracker.getTimer();
				if (timer != null) {
					timer.addNotifyListener(expirer, 5, 
							0, timeout, 0);
				} else {
					if (log.getDebug()) {
						log.debug("Timer service is missing, callback " + messageCallback + " will never expire!", null);
					}
				}
			}
		}
	}

	/**
	 * Removes the specified MessageCallback from the callback storage.
	 * 
	 * @param messageCallback  the MessageCallback to remove
	 */
	private void removeMessageCallback(MessageCallback messageCallback) {
		synchronized(lock){
			callbackQueue.remove(messageCallback);
			
			// Removing a callback that was never given a timer, or already removed, does nothing
			// beyond the queue removal.
			TimerListener expirer = (TimerListener) callbackToExpirer.remove(messageCallback);
			if (expirer != null) {
				Timer timer = tracker.getTimer();
				if (timer != null) {
					timer.removeListener(expirer, 0);
				} else {
					if (log.getDebug()) {
						log.debug("Timer service is missing, timer listener for callback " + messageCallback + " will not be removed!", null);
					}
				}
			}
		}
	}
	
	/**
	 * A simple expirer timer listener which will not do anything except to
	 * remove the associated callback when it gets a timer event.
	 * 
	 * @see TimerListener
	 * @see BasicTracker#getTimer()
	 */
	class MessageCallbackExpirer implements TimerListener {
		
		/**
		 * The associated callback.
		 */
		private final MessageCallback callback;
		
		/**
		 * The only constructor. Associates this expirer with the given callback.
		 */
		public MessageCallbackExpirer(MessageCallback callback) {
			this.callback = callback;
		}
		
		/**
		 * Removes the associated callback.
		 */
		public void timer(int opts) {
			// Runs on the timer thread and takes the same lock, so expiry cannot happen while a
			// message is being delivered to this callback.
			removeMessageCallback(callback);
		}
	}
}
