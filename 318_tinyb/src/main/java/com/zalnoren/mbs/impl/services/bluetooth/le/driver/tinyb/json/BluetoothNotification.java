/*
 * Callback interface that receives one value of type T per run call.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

public interface BluetoothNotification<T> {
    void run(T value);
}
