package com.ge.dspmicro.tcpsocketserver.api;

/**
 * The one handler of a TCP socket server in RAW mode: it gets the bytes as they arrive from a
 * client, and what it returns is sent back as is.
 */
public interface IRawTCPSocketService extends ITCPSocketHandler {
}
