/*
 * Matches a Freescale response to one pending utility request and hands it to a waiting thread.
 * accepts selects the message, receivedMessage stores it and wakes threads waiting on this
 * object's monitor, and getResponse returns the stored message.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleMessage;

class UtilMessageCallback extends AbstractMessageCallback {

    private final FreescaleMessage request;
    private FreescaleMessage response;

    public UtilMessageCallback(FreescaleMessage request) {
        this.request = request;
    }

    public boolean accepts(Message message) {
        // Any message that is not a FreescaleMessage fails this cast. Only the operation code is
        // compared with the request.
        FreescaleMessage response = (FreescaleMessage) message;

        // response of group 164 with the request's operation code
        if (response.getGroupCode() == 164 && response.getOperationCode() == this.request.getOperationCode()) {
            return true;
        }
        // also accepted: group 151, operation 85
        if (response.getGroupCode() == 151 && response.getOperationCode() == 85) {
            return true;
        }
        return false;
    }

    public boolean receivedMessage(Message message) {
        synchronized (this) {
            // The store and notifyAll happen inside the monitor, so a thread waiting on this
            // object sees the response once it wakes. The method always returns true.
            this.response = (FreescaleMessage) message;
            this.notifyAll();
            return true;
        }
    }

    public FreescaleMessage getResponse() {
        return this.response;
    }

}
