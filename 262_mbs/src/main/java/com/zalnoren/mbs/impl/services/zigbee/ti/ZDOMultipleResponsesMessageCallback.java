package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackForMultipleResponsesWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;
import com.zalnoren.util.ref.Log;

/**
 * The Class ZDOMultipleResponsesMessageCallback.
 */
class ZDOMultipleResponsesMessageCallback extends TransmitCallbackForMultipleResponsesWrapper {

    /** The request. */
    private final ZDORequest request;

    /**
     * Instantiates a new ZDO message callback.
     * 
     * @param message  the request
     * @param transmitCallback  the transmit callback
     * @param transmitServiceHelper  the transmit service helper
     * @param log  the log
     */
    public ZDOMultipleResponsesMessageCallback(ZDORequest message, 
    		TransmitCallback transmitCallback,
            TransmitServiceHelper transmitServiceHelper,
            Log log) {
        super(transmitCallback, transmitServiceHelper, log);
        request = message;
    }

    @Override
	public boolean accepts(Message message) {
    	// Cluster 54 never accepts a response, so this callback only ends when its timeout
    	// expires.
    	if (request.getClusterId() == 54) {
    		return false; // This is a broadcast TI request and 
    		// no notification is send. The callback will be closed 
    		// according to the timeout.
    	} else {
    		// For other clusters, response matching against the request is done by
    		// TIUtils.accepts.
    		return TIUtils.accepts(request, message);
    	}
    }
}
