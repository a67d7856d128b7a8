package com.zalnoren.mbs.services.hdm.spi;

/**
 * Thrown by a protocol adapter when a device can't be removed yet: the device stays, with the status removing.
 */
public class NotRemovedException extends RuntimeException {

    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;
}
