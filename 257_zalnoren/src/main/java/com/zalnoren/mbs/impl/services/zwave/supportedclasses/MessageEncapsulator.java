package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import java.io.IOException;
import java.util.List;

/**
 * 
 * Interface for encapsulation of messages that are sent to the network.
 */
public interface MessageEncapsulator {

	/**
	 * Sends a list of ZWaveMessage objects, wrapping each as needed.
	 */
	void encapsulateAndSend(List msgs) throws IOException;
	
	/**
	 * Sets the next encapsulator in the chain.
	 */
	void setNext(MessageEncapsulator next);

}
