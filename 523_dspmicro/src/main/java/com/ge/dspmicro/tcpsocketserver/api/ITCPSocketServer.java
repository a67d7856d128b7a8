package com.ge.dspmicro.tcpsocketserver.api;

/**
 * A TCP socket server on one port, handing the messages of its clients to the handlers
 * registered with it.
 */
public interface ITCPSocketServer {

    /** @return the port the server listens on */
    int getServerPort();

    /**
     * Registers a handler: in PROTOBUF mode an {@link ITCPSocketService} whose service ID is not
     * taken yet, in RAW mode one {@link IRawTCPSocketService}.
     *
     * @return true when registered, false when the handler does not fit the mode or its place is taken
     */
    boolean registerService(ITCPSocketHandler service);

    /** Unregisters a handler; nothing happens when it is not registered. */
    void unregister(ITCPSocketHandler service);
}
