package com.ge.dspmicro.validateroute.api;

import java.io.Serializable;

/**
 * The answer of one hop of a route to a ping message.
 */
public class PongMessage implements Serializable {

    /**
     * Changing this makes previously serialized pongs unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** How the hop handled the ping. */
    public enum PongStatus {
        /**
         * Enums serialize by name, so constants may be reordered but not renamed without breaking
         * stored forms.
         */
        COMPLETED, SUCCESSFUL, FAILED
    }

    private final String hopName;
    private final PongStatus pongStatus;
    private final String message;

    public PongMessage(String hopName, PongStatus pongStatus, String message) {
        this.hopName = hopName;
        this.pongStatus = pongStatus;
        this.message = message;
    }

    public String getHopName() {
        return hopName;
    }

    public PongStatus getPongStatus() {
        return pongStatus;
    }

    public String getMessage() {
        return message;
    }
}
