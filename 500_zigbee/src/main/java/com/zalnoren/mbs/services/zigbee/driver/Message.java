package com.zalnoren.mbs.services.zigbee.driver;

import org.osgi.annotation.versioning.ConsumerType;

/**
 *	A utility interface representing a message.
 */
@ConsumerType
public interface Message {
	
	
	/**
	 * Gets the message data.
	 * @return the message data as a byte[].
	 */
	public byte[] getData();

}
