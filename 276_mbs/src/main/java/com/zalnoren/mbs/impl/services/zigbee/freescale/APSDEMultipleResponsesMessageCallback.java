/*
 * Callback that APSDEMessageHandler uses for transmission modes 2 and 4. It matches incoming
 * messages against its request with the same FreescaleUtil.accepts test as APSDEMessageCallback,
 * and inherits the rest from TransmitCallbackForMultipleResponsesWrapper.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackForMultipleResponsesWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;
import com.zalnoren.util.ref.Log;

class APSDEMultipleResponsesMessageCallback extends TransmitCallbackForMultipleResponsesWrapper
{
    private final APSDEDataRequest request;

    public APSDEMultipleResponsesMessageCallback(APSDEDataRequest message, TransmitCallback transmitCallback,
            TransmitServiceHelper transmitServiceHelper, Log log)
    {
        super(transmitCallback, transmitServiceHelper, log);
        this.request = message;
    }

    /**
     * The match is decided only by FreescaleUtil.accepts, using the stored request.
     */
    public boolean accepts(Message message)
    {
        return FreescaleUtil.accepts(request, message, log);
    }
}
