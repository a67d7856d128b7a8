/*
 * Unchecked IllegalStateException subtype that only passes its message to the superclass.
 */
package com.zalnoren.mbs.services.da;

public class DeviceItemNotInitializedException extends IllegalStateException {

    public DeviceItemNotInitializedException(String message) {
        super(message);
    }
}
