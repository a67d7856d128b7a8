package com.ge.dspnet.datariver.common.idl;

/**
 * The kind of a data river handshake message.
 */
public enum MessageType {
    /**
     * Sent as ordinals: add new kinds only at the end, or peers misread them.
     */
    TRANSFER_REQUEST, TRANSFER_RESPONSE, CONTENT_RECEIVED_OK, TRANSFER_PING_REQUEST, TRANSFER_PING_RESPONSE
}
