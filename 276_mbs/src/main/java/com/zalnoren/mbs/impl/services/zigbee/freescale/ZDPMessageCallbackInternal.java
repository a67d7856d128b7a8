package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;

/**
 * Callback wrapper for internal use (blocking calls).
 * 
 */
class ZDPMessageCallbackInternal extends AbstractMessageCallback {
	/**
	 * Package-visible so the blocking sender and matcher can reach the original request.
	 */
	final ZDPMessage request;
	private ZDPMessage response;
	
	public ZDPMessageCallbackInternal(ZDPMessage request) {
		super();
		this.request = request;
	}

	/**
	 * Checks whether the given message answers the request.
	 */
	public boolean accepts(Message message) {
		return FreescaleUtil.accepts(request, message);
	}
	
	/**
	 * Stores the response and wakes up the waiting thread.
	 */
	public boolean receivedMessage(Message message) {
		// The sender holds this monitor while sending, so the response cannot be stored and
		// signalled before the waiter is ready.
		synchronized (this) {
			// Only ZDP messages may reach this callback; any other message type fails the cast.
			response = (ZDPMessage) message;
			notifyAll();
		}
		return true;
	}
	
	/**
	 * Returns the received response.
	 */
	@Override
	public ZDPMessage getResponse() {
		// Stays null until a matching response arrives, which is how a timeout shows up.
		return response;
	}

}
