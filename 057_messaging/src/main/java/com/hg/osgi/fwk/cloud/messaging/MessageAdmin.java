package com.hg.osgi.fwk.cloud.messaging;

import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;

/**
 * Manages and sends messages to the cloud
 */
public interface MessageAdmin {

	/**
	 * Send the message (or list of messages) if connected to the cloud or put it
	 * in a local queue if the communication is down. The passed messages may be
	 * compacted if they match the correct criteria.
	 * 
	 * @param message Message to send
	 * @return Application id for the send operation
	 * @throws CloudMessagingException Connection error
	 */
	String send(AbstractMessage message) throws CloudMessagingException;

	/**
	 * Send the message (or list of messages) directly to the cloud. The content can
	 * get compacted if possible.
	 * 
	 * @param message Message to send
	 * @return Application id for the send operation
	 */
	String post(AbstractMessage message);

	/**
	 * Retrieve pending messages (waiting or previously failed)
	 * 
	 * @return Pending messages
	 */
	AbstractMessage[] getPendingMessages();

	/**
	 * Clear the messages (even undeliverable ones)
	 */
	void clear();
}
