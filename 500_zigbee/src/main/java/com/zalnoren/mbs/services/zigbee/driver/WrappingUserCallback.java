/*
 * Wraps a user TransmitCallback for non-blocking sends that consume answers. Confirmations pass
 * straight through; a response also updates the device's last access time and, after the user
 * callback has seen it, triggers sendDefaultResponse for the original request.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;

/**
 * wraps the user callback so that the device's last access time is updated and a default response is sent when required
 */
class WrappingUserCallback implements TransmitCallback {

    private TransmitServiceAccess transmitServiceAccess;
    private ZigBeeMessage zigBeeMessage;
    private TransmitCallback transmitCallback;

    public WrappingUserCallback(TransmitServiceAccess transmitServiceAccess, ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback) {
        this.zigBeeMessage = zigBeeMessage;
        this.transmitCallback = transmitCallback;
        this.transmitServiceAccess = transmitServiceAccess;
    }

    @Override
    public void received(ZigBeeConfirmation zigBeeConfirmation) {
        // The user callback may be null; nothing is forwarded then.
        if (transmitCallback != null) {
            transmitCallback.received(zigBeeConfirmation);
        }
    }

    @Override
    public void received(ZigBeeMessage zigBeeResponse) {
        // Last access is updated only when a user callback exists, but a default response is tried
        // either way; an exception thrown by the user callback skips it.
        if (transmitCallback != null) {
            transmitServiceAccess.setLastAccess(zigBeeResponse.getIEEEAddress());
            transmitCallback.received(zigBeeResponse);
        }
        
        // Failures are logged rather than thrown, so they never reach the caller delivering the
        // response.
        try {
            transmitServiceAccess.sendDefaultResponse(zigBeeMessage, zigBeeResponse);
        } catch (ZigBeeException e) {
            transmitServiceAccess.log.error("Error while sending default responce!", e);
        }
    }
}
