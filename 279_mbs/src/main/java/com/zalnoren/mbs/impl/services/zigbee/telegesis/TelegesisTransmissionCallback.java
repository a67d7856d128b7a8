/*
 * Links a sent Telegesis request to the generic transmit callback wrapper. The superclass receives
 * the callback, helper and log. accepts decides whether an incoming message answers this request
 * by passing the stored request, the message and the inherited log to TelegesisUtils.accepts.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.util.ref.Log;

/**
 * callbacks for sent telegesis messages.
 * 
 *
 */
class TelegesisTransmissionCallback extends TransmitCallbackWrapper {

	private final TelegesisMessage request;

	public TelegesisTransmissionCallback(TelegesisMessage request,
			TransmitCallback callback, 
			TransmitServiceHelper transmitServiceHelper, 
			Log log) {
		super(callback, transmitServiceHelper, log);
		this.request = request;
	}

	public boolean accepts(Message message) {
		return TelegesisUtils.accepts(request, message, log);
	}
}
