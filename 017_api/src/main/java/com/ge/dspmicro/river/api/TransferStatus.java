package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * The status of one transfer through a river: which transfer, which river, a status code and a message.
 */
public class TransferStatus {

    /**
     * Whether a transfer went through.
     */
    public enum State {
        SUCCESSFUL, FAILED
    }

    private final UUID transferUuid;
    private final String riverName;
    private final int statusCode;
    private final String statusMessage;

    /**
     * @param transferUuid id of the transfer
     * @param riverName name of the river that made it
     * @param statusCode status code of the transfer
     * @param statusMessage text answered for it, may be null
     */
    public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
        // All fields are final and set only here; a status cannot change after it is passed to
        // callbacks.
        this.transferUuid = transferUuid;
        this.riverName = riverName;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public UUID getTransferUuid() {
        return transferUuid;
    }

    public String getRiverName() {
        return riverName;
    }

    /**
     * The meaning of the code is left to the river that made the status.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        // A null statusMessage prints as "null".
        return "TransferStatus [transferUuid=" + transferUuid + ", riverName=" + riverName + ", statusCode="
                + statusCode + ", statusMessage=" + statusMessage + "]";
    }
}
