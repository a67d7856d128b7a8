package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A data route that can be checked end to end by sending a ping message along it.
 */
public interface IValidateRoute {

    UUID getRouteId();

    String getRouteName();

    void ping(IPingMessage pingMessage);

    List<ParameterDescription> getParameterDescriptions();

    /**
     * Pongs for the ping made here go to the given notification.
     */
    IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);
}
