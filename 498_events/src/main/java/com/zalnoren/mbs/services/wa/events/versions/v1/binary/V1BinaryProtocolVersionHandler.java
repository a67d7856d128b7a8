/*
 * Placeholder handler for byte[] messages. All five operations throw UnsupportedOperationException
 * with the same text, so no binary command is executed and no reply is sent through it.
 */
package com.zalnoren.mbs.services.wa.events.versions.v1.binary;

import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.wa.events.EventsWebSocket;
import com.zalnoren.mbs.services.wa.events.versions.ProtocolVersionHandler;

import java.util.List;

public class V1BinaryProtocolVersionHandler extends ProtocolVersionHandler<byte[]> {

    @Override
    public void executeCommand(byte[] msg, EventsWebSocket eventsWebSocket) {
        // The exception is unchecked and is not an EventsException, so it cannot be turned into a
        // reply by sendError, which accepts only EventsException.
        throw new UnsupportedOperationException("This method is not supported in this version.");
    }

    @Override
    public void sendSubscriptionResponse(String subId, byte[] userKey, EventsWebSocket<byte[]> eventsWebSocket) {
        // A binary connection likewise cannot be told its subscription id through this handler.
        throw new UnsupportedOperationException("This method is not supported in this version.");
    }

    @Override
    public void sendExpiredSubscriptionResponse(String subId, EventsWebSocket<byte[]> eventsWebSocket) {
        throw new UnsupportedOperationException("This method is not supported in this version.");
    }

    @Override
    public void sendError(EventsException ex, EventsWebSocket<byte[]> eventsWebSocket) {
        throw new UnsupportedOperationException("This method is not supported in this version.");
    }

    @Override
    public void sendRemovedSubscriptions(List<String> success, List<String> fail, byte[] userKey, EventsWebSocket<byte[]> eventsWebSocket) {
        throw new UnsupportedOperationException("This method is not supported in this version.");
    }
}
