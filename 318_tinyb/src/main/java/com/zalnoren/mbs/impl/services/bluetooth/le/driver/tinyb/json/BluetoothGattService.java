package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

import java.util.List;

/**
 * A GATT service discovered on a device.
 */
public interface BluetoothGattService {
    /**
     * @return UUID of the service
     */
    String getUUID();

    /**
     * @return Bluetooth device the service belongs to
     */
    BluetoothDevice getDevice();

    /**
     * @return Indicates whether or not this GATT service is a primary service
     */
    boolean getPrimary();

    /**
     * List of characteristics
     * @return 
     * @throws BluetoothException
     */
    List<BluetoothGattCharacteristic> getCharacteristics() throws BluetoothException;
  
    /**
     * Re-binds this object to the backend after reconnection.
     */
    void revive() throws BluetoothException;
}
