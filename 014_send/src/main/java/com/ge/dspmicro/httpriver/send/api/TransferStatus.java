package com.ge.dspmicro.httpriver.send.api;

import java.util.UUID;

/**
 * The status of one transfer through the HTTP river, as handed to the river status callbacks.
 */
public class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus {

    /**
     * @param transferUuid id of the transfer
     * @param riverName name of the river that made it
     * @param statusCode HTTP status code answered, or 500 when the request failed
     * @param statusMessage body answered, or the failure text
     */
    public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
        // Adds nothing to the base class; it gives HTTP river status its own type.
        super(transferUuid, riverName, statusCode, statusMessage);
    }
}
