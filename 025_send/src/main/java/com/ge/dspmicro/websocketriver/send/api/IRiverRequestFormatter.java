package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;
import java.util.UUID;

/**
 * Turns the data of a river transfer into the text a websocket server expects.
 */
public interface IRiverRequestFormatter {

    /**
     * @param transferId the id of the transfer
     * @param data the data to send
     * @return the request text
     */
    public String generateRequest(UUID transferId, InputStream data);
}
