package com.ge.dspmicro.tcpsocketserver.api;

/**
 * A handler of the messages that clients send to a TCP socket server; see
 * {@link ITCPSocketService} and {@link IRawTCPSocketService} for the two modes of the server.
 */
public interface ITCPSocketHandler {

    /**
     * Handles one message from a client.
     *
     * @param message the bytes of the message
     * @return the bytes to send back to the client, or null for none
     */
    byte[] processMessage(byte[] message);
}
