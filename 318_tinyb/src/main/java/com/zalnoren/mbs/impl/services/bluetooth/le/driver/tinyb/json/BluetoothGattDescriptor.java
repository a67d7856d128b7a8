/*
 * Descriptor belonging to a GATT characteristic: it reads and writes its raw byte value, exposes
 * flags, links back to its owning characteristic, and delivers value-change events through a
 * BluetoothNotification callback.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

public interface BluetoothGattDescriptor {
    /**
     * @return UUID of the descriptor
     */
    String getUUID();

    /**
     * @return GATT characteristic the descriptor belongs to
     */
    BluetoothGattCharacteristic getCharacteristic();

    byte[] readValue() throws BluetoothException;

    boolean writeValue(byte[] value) throws BluetoothException;
    
    void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> notification) throws BluetoothException;
    
    void disableNotifications() throws BluetoothException;

    String[] getFlags();
 
    void revive() throws BluetoothException;
}
