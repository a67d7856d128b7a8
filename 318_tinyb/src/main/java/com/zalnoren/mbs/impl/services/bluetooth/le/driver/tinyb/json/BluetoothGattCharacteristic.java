package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

import java.util.List;

/**
 * A GATT characteristic on a remote device.
 */
public interface BluetoothGattCharacteristic {

    /**
     * @return UUID of the characteristic
     */
    String getUUID();

    byte[] readValue() throws BluetoothException;
    
    /**
     * The callback receives CHARACTERISTIC_VALUE_UPDATED events.
     */
    void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> notification) throws BluetoothException;
    
    void disableNotifications() throws BluetoothException;

    /**
     * The value is written as a whole. The result reports success.
     */
    boolean writeValue(byte[] value) throws BluetoothException;
    
    /**
     * Acknowledges an indication received from the device.
     */
    void confirm() throws BluetoothException;

    /**
     * @return flag indicating if the characteristic is notifying
     */
    boolean getNotifying();

    /**
     * Property flags such as read, write or notify.
     */
    String[] getFlags();

    List<BluetoothGattDescriptor> getDescriptors() throws BluetoothException;

    /**
     * @return GATT service the characteristic belongs to
     */
    BluetoothGattService getService();
 
    /**
     * Re-binds this object to the backend after reconnection.
     */
    void revive() throws BluetoothException;
}
