package com.ge.dspmicro.websocketriver.send.api;

import java.util.UUID;

/**
 * A websocket river: sends requests to its server and names the transfer each one starts.
 */
public interface IWebsocketSend {

    /**
     * @return the name of the river
     */
    public String getRiverName();

    /**
     * Sends a request; its outcome reaches the river status callbacks.
     *
     * @param request the request
     * @return the id of the transfer
     */
    public UUID send(WebSocketRiverRequest request);
}
