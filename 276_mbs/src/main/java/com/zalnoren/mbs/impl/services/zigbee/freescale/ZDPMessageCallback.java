package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;
import com.zalnoren.util.ref.Log;

/**
 * Callback wrapper.
 *
 */
class ZDPMessageCallback extends TransmitCallbackWrapper {
	
	/**
	 * Kept so replies can be matched against the request that produced them.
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
	public ZDPMessageCallback(ZDPMessage request, TransmitCallback callback,
			TransmitServiceHelper transmitServiceHelper, Log log) {
		super(callback, transmitServiceHelper, log);
		this.request = request;
	}
	
	/**
	 * Checks whether the given message answers the request.
	 */
	public boolean accepts(Message message) {
		// Matching rules live in the shared utility, so every ZDP callback here pairs responses
		// the same way.
		return FreescaleUtil.accepts(request, message);
	}
}
