package com.ge.dspmicro.validateroute.api;

import java.util.Map;
import java.util.UUID;

/**
 * A ping sent along a data route: each hop answers it with a pong through the message's
 * notification.
 */
public interface IPingMessage {

    UUID getPingId();

    Map<String, Object> getParams();

    IPongNotification getPongNotification();

    /**
     * May throw the unchecked ValidateRouteException when the pong cannot be handled.
     */
    void pong(String currentHopName, PongMessage.PongStatus pongStatus, String message) throws ValidateRouteException;
}
