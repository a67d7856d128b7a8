package com.ge.dspnet.datariver.common.idl;

/**
 * The status a data river handshake message carries.
 */
public enum StatusCode {
    /**
     * Sent as ordinals, so OK must stay 0 and INFO_NO_DATA must stay 1.
     */
    OK, INFO_NO_DATA
}
