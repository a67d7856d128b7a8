/*
 * Hands each parsed message to the wrapped callback just as the base wrapper does, but
 * receivedMessage returns false, where the base wrapper returns true.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.util.ref.Log;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class TransmitCallbackForMultipleResponsesWrapper extends TransmitCallbackWrapper {

	public TransmitCallbackForMultipleResponsesWrapper(
			TransmitCallback callback, TransmitServiceHelper transmitServiceHelper, Log log) {
		super(callback, transmitServiceHelper, log);
	}
	
	@Override
	public boolean receivedMessage(Message message) {
		super.receivedMessage(message);
		return false;
	}
}
