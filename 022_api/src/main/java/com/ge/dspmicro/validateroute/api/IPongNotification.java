package com.ge.dspmicro.validateroute.api;

/**
 * Receives the pongs that the hops of a route send for a ping message.
 */
public interface IPongNotification {

    /**
     * Gets the ping along with each pong, so one notification can serve several pings.
     */
    void notify(IPingMessage pingMessage, PongMessage pongMessage);
}
