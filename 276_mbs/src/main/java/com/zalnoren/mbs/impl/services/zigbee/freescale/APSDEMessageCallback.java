/*
 * Message callback for one APSDE-Data.Request that decides whether an incoming message answers it
 * by delegating to FreescaleUtil.accepts; everything else is inherited from
 * TransmitCallbackWithConfirmationWrapper.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWithConfirmationWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;
import com.zalnoren.util.ref.Log;

class APSDEMessageCallback extends TransmitCallbackWithConfirmationWrapper
{
    private final APSDEDataRequest request;

    public APSDEMessageCallback(APSDEDataRequest message, TransmitCallback transmitCallback,
            TransmitServiceHelper transmitServiceHelper, Log log)
    {
        super(transmitCallback, transmitServiceHelper, log);
        this.request = message;
    }

    /**
     * The stored request gives FreescaleUtil.accepts the values to match against.
     */
    public boolean accepts(Message message)
    {
        return FreescaleUtil.accepts(request, message, log);
    }
}
