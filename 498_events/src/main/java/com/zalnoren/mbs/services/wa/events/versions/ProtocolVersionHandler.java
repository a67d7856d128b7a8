package com.zalnoren.mbs.services.wa.events.versions;

import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.wa.events.EventsWebSocket;

import java.util.List;

/**
 * A protocol version handler.
 *
 */
public abstract class ProtocolVersionHandler<T> {

    /**
     * Executes a command.
     *
     * @param msg the message to execute
     * @param eventsWebSocket the events web socket
     */
    public abstract void executeCommand(T msg, EventsWebSocket<T> eventsWebSocket);

    /**
     * Sends a subscription response.
     *
     * @param subId the subscription id
     * @param userKey the user key
     * @param eventsWebSocket the events web socket
     */
    public abstract void sendSubscriptionResponse(String subId, T userKey, EventsWebSocket<T> eventsWebSocket);

    /**
     * Sends an expired subscription response.
     *
     * @param subId the subscription id
     * @param eventsWebSocket the events web socket
     */
    public abstract void sendExpiredSubscriptionResponse(String subId, EventsWebSocket<T> eventsWebSocket);

    /**
     * Sends an error.
     *
     * @param ex the exception to send
     * @param eventsWebSocket the events web socket
     */
    public abstract void sendError(EventsException ex, EventsWebSocket<T> eventsWebSocket);

    /**
     * Sends removed subscriptions.
     *
     * @param success the success subscriptions
     * @param fail the fail subscriptions
     * @param userKey the user key
     * @param eventsWebSocket the events web socket
     */
     public abstract void sendRemovedSubscriptions(List<String> success, List<String> fail, T userKey, EventsWebSocket<T> eventsWebSocket);
}
