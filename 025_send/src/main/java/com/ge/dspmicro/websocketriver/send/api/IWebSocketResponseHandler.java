package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;

/**
 * Reads a websocket server's answer to a transfer into the transfer's status.
 */
public interface IWebSocketResponseHandler {

    /**
     * @param response the server's answer
     * @param riverName the name of the river that made the transfer
     * @return the status of the transfer
     * @throws RiverException if the answer cannot be read
     */
    public TransferStatus handleResponse(String response, String riverName) throws RiverException;
}
