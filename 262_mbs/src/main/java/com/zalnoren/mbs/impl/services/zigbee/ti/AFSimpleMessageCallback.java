/*
 * Holds the reply to a synchronous AF request such as endpoint registration, so that
 * sendRequestBlocking can wait on it.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

class AFSimpleMessageCallback extends AbstractMessageCallback {

	protected TIMessage request;
	protected TIMessage response;

	public AFSimpleMessageCallback(TIMessage request) {
		this.request = request;
	}

	public boolean accepts(Message message) {
		// The cast is unchecked, so every message offered here must be a TIMessage.
		TIMessage response = (TIMessage) message;
		return response.getType() == 0x60 // synchronous response
				&& response.getSubsystem() == 0x04 // AF
				&& response.getId() == this.request.getId(); // command Id
	}

	/**
	 * Stores the reply and wakes waiting threads under this object's lock, the same lock
	 * sendRequestBlocking holds while sending.
	 */
	public boolean receivedMessage(Message message) {
		synchronized (this) {
			this.response = (TIMessage) message;
			this.notifyAll();
		}
		return true;
	}

	@Override
	public TIMessage getResponse() {
		return response;
	}
}
