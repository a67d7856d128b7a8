/*
 * Protocol handler for String messages in which every operation does nothing. Incoming text is
 * ignored, and no subscription, expiry, error or removal reply is written to the socket. A
 * connection served by this handler is therefore silent in both directions at this layer.
 */
package com.zalnoren.mbs.services.wa.events.versions.legacy;

import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.wa.events.EventsWebSocket;
import com.zalnoren.mbs.services.wa.events.versions.ProtocolVersionHandler;

import java.util.List;

/**
 * Legacy version handler.
 *
 */
public class LegacyProtocolVersionHandler extends ProtocolVersionHandler<String> {

    /**
     * Malformed or unknown text is never rejected here, because nothing is parsed.
     */
    @Override
    public void executeCommand(String text, EventsWebSocket eventsWebSocket) {
        // no op
    }

    @Override
    public void sendSubscriptionResponse(String subId, String userKey, EventsWebSocket<String> eventsWebSocket) {
        // no op
    }

    @Override
    public void sendExpiredSubscriptionResponse(String subId, EventsWebSocket<String> eventsWebSocket) {
        // no op
    }

    @Override
    public void sendError(EventsException ex, EventsWebSocket<String> eventsWebSocket) {
        // no op
    }

    @Override
    public void sendRemovedSubscriptions(List<String> success, List<String> fail, String userKey, EventsWebSocket<String> eventsWebSocket) {
        // no op
    }
}
