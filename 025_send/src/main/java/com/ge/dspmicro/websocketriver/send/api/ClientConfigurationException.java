/*
 * Checked exception, carrying only a message, for missing client identity configuration.
 */
package com.ge.dspmicro.websocketriver.send.api;

public class ClientConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientConfigurationException(String msg) {
        super(msg);
    }
}
