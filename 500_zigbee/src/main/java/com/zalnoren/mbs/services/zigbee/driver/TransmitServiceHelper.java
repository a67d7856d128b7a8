/*
 * Base for helpers that turn ZigBeeMessage requests into transport Message objects and back.
 * sendZigBeeMessage converts through getMessage, wraps any callback via getMessageCallback and
 * sends with the given timeout; a null Message means the helper declines, so TransmitServiceAccess
 * tries the next one. Messages arriving without a callback come through noMessageCallback, are
 * converted and passed to processZigBeeMessage.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class TransmitServiceHelper extends MessageHandler  {
    
    protected TransmitServiceAccess transmitService;
    
    public TransmitServiceHelper(TransmitServiceAccess transmitService, Communicator communicator, BasicTracker tracker, Log log) {
        super(communicator, tracker, log);
        this.transmitService = transmitService;
    }
    
    public boolean sendZigBeeMessage(ZigBeeMessage request, TransmitCallback callback, long timeout)
    throws ZigBeeException {
        
        Message message = null;
        try {
            message = getMessage(request);
        } catch (Exception e) {
            // Any conversion failure, runtime ones included, is rethrown as ZigBeeException with
            // the original as cause.
            throw (ZigBeeException)new ZigBeeException("Error while parsing ZigBeeMessage to Message : " + request).initCause(e);
        }
        if (message != null) {
            MessageCallback wrapper = null;
            // With no callback the wrapper stays null and the message is sent without one.
            if (callback != null) {
                wrapper = getMessageCallback(message, callback);
            }
            
            try {
                sendMessage(message, wrapper, timeout);
                return true;
            } catch (IOException ioe) {
                // I/O failures become code -3, with the message bytes as hex in the text.
                throw new ZigBeeException(-3,
                        "Error while sending message : " + ByteUtils.bytesToHexString(message.getData()), ioe);
            }
        }
        return false;
    }

    /**
     * A conversion exception is logged and the message dropped; a null conversion is dropped
     * silently.
     */
    @Override
    protected void noMessageCallback(Message message) {
        ZigBeeMessage zbMessage = null;
        try {
            zbMessage = getZigBeeMessage(message);
        } catch (Exception e) {
            log.error("Error while parsing Message to ZigBeeMessage : " + ByteUtils.bytesToHexString(message.getData()),e);
        }
        if (zbMessage != null) {
            transmitService.processZigBeeMessage(zbMessage);
        }
    }
    
    /**
     * Returning null declines the request.
     */
    protected abstract Message getMessage(ZigBeeMessage message);
    
    protected abstract ZigBeeMessage getZigBeeMessage(Message message);
    
    protected abstract ZigBeeConfirmation getZigBeeConfirmation(Message confirm);
    
    protected abstract MessageCallback getMessageCallback(Message request,TransmitCallback callback);
    
}
