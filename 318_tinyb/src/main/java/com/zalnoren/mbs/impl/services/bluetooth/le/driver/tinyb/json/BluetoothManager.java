/*
 * Entry point to the Bluetooth stack: lists adapters or finds one by name, registers a
 * manager-level event callback, and ends with shutdown().
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

import java.util.List;

public interface BluetoothManager {
    void shutdown() throws BluetoothException;

    List<BluetoothAdapter> getAdapters() throws BluetoothException;
    
    BluetoothAdapter getAdapter(String name);
    
    void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> notification) throws BluetoothException;

    void disableNotifications() throws BluetoothException;
    
    void revive() throws BluetoothException;
}
