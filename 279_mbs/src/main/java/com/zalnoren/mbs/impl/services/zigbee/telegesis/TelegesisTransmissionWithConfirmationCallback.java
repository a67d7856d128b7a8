/*
 * Confirmation-aware transmit callback that keeps the outgoing Telegesis request so that incoming
 * messages can be matched against it. The wrapper superclass does the remaining handling, and the
 * transmission handler chooses this callback for single-response sends when confirmations are on.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWithConfirmationWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.util.ref.Log;

class TelegesisTransmissionWithConfirmationCallback extends TransmitCallbackWithConfirmationWrapper {

	private final TelegesisMessage request;

	public TelegesisTransmissionWithConfirmationCallback(TelegesisMessage msg, 
							                             TransmitCallback callback,
							                             TransmitServiceHelper transmitServiceHelper, 
							                             Log log) {
		super(callback, transmitServiceHelper, log);
		this.request = msg;
	}

	/**
	 * Matching is left entirely to TelegesisUtils.accepts, which gets the stored request, the
	 * candidate message and the logger.
	 */
	public boolean accepts(Message message) {
		return TelegesisUtils.accepts(request, message, log);
	}
}
