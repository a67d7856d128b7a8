package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackForMultipleResponsesWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;
import com.zalnoren.util.ref.Log;

/**
 * Callback wrapper.
 *
 */
class ZDPMultipleResponsesMessageCallback extends TransmitCallbackForMultipleResponsesWrapper {

	/**
	 * Kept for matching, since many responses may answer this one request.
	 */
	private final ZDPMessage request;
	
	/**
	 * Constructs new callback.
	 * 
	 * @param request request message
	 * @param callback callback to wrap
	 * @param transmitServiceHelper transmit service helper
	 * @param log log
	 */
	public ZDPMultipleResponsesMessageCallback(ZDPMessage request, TransmitCallback callback,
			TransmitServiceHelper transmitServiceHelper, Log log) {
		// The base wrapper keeps the callback open for further responses instead of finishing
		// after the first.
		super(callback, transmitServiceHelper, log);
		this.request = request;
	}
	
	/**
	 * Checks whether the given message answers the request.
	 */
	public boolean accepts(Message message) {
		
		// Uses the same matching rule as the single-response callback.
		return FreescaleUtil.accepts(request, message);
	}

}
