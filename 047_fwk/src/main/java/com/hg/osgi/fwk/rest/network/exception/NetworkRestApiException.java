/*
 * Checked exception for the network REST layer, created empty, with a message and a cause, or with
 * a cause alone.
 */
package com.hg.osgi.fwk.rest.network.exception;

public class NetworkRestApiException extends Exception {

    private static final long serialVersionUID = 8383349787829909167L;

    public NetworkRestApiException() {
        super();
    }

    public NetworkRestApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkRestApiException(Throwable cause) {
        super(cause);
    }
}
