/*
 * Matches coordinator messages to one outgoing AF data request for the confirmation-aware transmit
 * wrapper. AFMessageHandler uses it unless the transmission mode is 2 or 4.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWithConfirmationWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;
import com.zalnoren.util.ref.Log;

class AFMessageCallback extends TransmitCallbackWithConfirmationWrapper {

	private final AFDataRequestExt request;

	public AFMessageCallback(AFDataRequestExt message, TransmitCallback transmitCallback, TransmitServiceHelper transmitServiceHelper, Log log) {
		super(transmitCallback, transmitServiceHelper, log);
		this.request = message;
	}

	/**
	 * Matching is delegated to TIUtils.accepts with the stored request.
	 */
	public boolean accepts(Message message) {
		return TIUtils.accepts(this.request, message, log);
	}
}
