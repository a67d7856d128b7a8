package com.ge.dspmicro.httpriver.send.api;

import java.util.UUID;

/**
 * Sends content to the configured destination host over HTTP, one request at a time.
 */
public interface IHttpRiverSend {

    /**
     * Sends the request in the background; its outcome goes to the river status callbacks.
     *
     * @return the transfer id of the request
     */
    UUID send(HttpRiverSendRequest request);

    /**
     * @return the configuration of this river
     */
    IHttpRiverConfig getRiverConfig();

    /**
     * @return the id of this river
     */
    UUID getRiverId();

    /**
     * @return the name of this river
     */
    String getRiverName();
}
