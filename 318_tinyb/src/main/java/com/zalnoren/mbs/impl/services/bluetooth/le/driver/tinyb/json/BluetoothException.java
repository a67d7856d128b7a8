/*
 * Checked exception for failed Bluetooth operations in this package, optionally wrapping a cause.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

public class BluetoothException extends Exception {
    
    public BluetoothException(String msg) {
        super(msg);
    }
    
    public BluetoothException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
