package com.ge.dspmicro.tcpsocketserver.api;

/**
 * A handler of a TCP socket server in PROTOBUF mode: each message a client sends is framed as a
 * 4-byte length, a 4-byte service ID and that many bytes, and goes to the handler of that ID; a
 * reply is framed the same way. Handlers registered as services are taken by every such server.
 */
public interface ITCPSocketService extends ITCPSocketHandler {

    /** @return the service ID of the messages this handler takes */
    int getServiceID();
}
