package com.zalnoren.mbs.services.zigbee.driver;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The MessageCallback interface represents a simple finite state machine deciding
 * whether to accept or reject a {@link Message} and what to do if accepted.
 * It is used as a machine to conditionally and asynchronously decode a
 * received {@link Message}.
 * 
 * @see com.zalnoren.mbs.services.zigbee.driver.Message
 * @see com.zalnoren.mbs.services.zigbee.driver.MessageHandler
 */
@ConsumerType
public interface MessageCallback {
	
	/**
	 * Asks the MessageCallback whether it accepts a given {@link Message}.
	 * 
	 * @param message  the Message to check
	 * @return <code>true</code> if the MessageCallback accepts the Message
	 */
	public boolean accepts(Message message);
	
	/**
	 * Informs the MessageCallback that it has received an accepted {@link Message}.
	 * The MessageCallback has to return a boolean indicating whether it has received
	 * the desired Message or it will need to receive another Message to check.<br>
	 * It can determine its current state on the basis of previous Messages received
	 * and its acceptance criteria.
	 * 
	 * @param message  the Message to process
	 * @return <code>true</code> if the latest received Message completes the
	 *         acceptable MessageCallback semantics
	 */
	public boolean receivedMessage(Message message);
}
