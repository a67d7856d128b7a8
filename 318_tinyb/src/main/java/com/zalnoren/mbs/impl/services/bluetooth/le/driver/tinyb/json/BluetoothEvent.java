/*
 * Holds an integer event type code and a payload of generic type T, both set only in the
 * constructor and read through getters. The notification methods of this package's interfaces take
 * a callback of BluetoothEvent<Object>, so receivers inspect getType() to interpret getValue().
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

public class BluetoothEvent<T> {
    
    /**
     * Adapter codes run from 0 to 7, device codes from 30 to 44, and attribute value codes from 60
     * to 61, so the three groups never overlap.
     */
    public static final int ADAPTER_ADDED = 0;
    public static final int ADAPTER_REMOVED = 1;
    public static final int ADAPTER_ALIAS_CHANGED = 2;
    public static final int ADAPTER_DEFAULT_CHANGED = 3;
    public static final int ADAPTER_POWERED_CHANGED = 4;
    public static final int ADAPTER_DISCOVERABLE_CHANGED = 5;
    public static final int ADAPTER_DISCOVERING_CHANGED = 6;
    public static final int ADAPTER_PAIRABLE_CHANGED = 7;
    
    public static final int DEVICE_ADDED = 30;
    public static final int DEVICE_REMOVED = 31;
    public static final int DEVICE_ADV_DATA_CHANGED = 32;
    public static final int DEVICE_ADV_FLAGS_CHANGED = 33;
    public static final int DEVICE_ALIAS_CHANGED = 34;
    public static final int DEVICE_PAIRED_CHANGED = 35;
    public static final int DEVICE_TRUSTED_CHANGED = 36;
    public static final int DEVICE_BLOCKED_CHANGED = 37;
    public static final int DEVICE_RSSI_CHANGED = 38;
    public static final int DEVICE_TX_POWER_CHANGED = 39;
    public static final int DEVICE_CONNECTED_CHANGED = 40;
    public static final int DEVICE_MANUFACTURER_DATA_CHANGED = 41;
    public static final int DEVICE_SERVICE_DATA_CHANGED = 42;
    public static final int DEVICE_SERVICES_RESOLVED_CHANGED = 43;
    public static final int DEVICE_AUTHENTICATION_EVENT = 44;
    
    public static final int CHARACTERISTIC_VALUE_UPDATED = 60;
    public static final int DESCRIPTOR_VALUE_UPDATED = 61;

    private int type;
    /**
     * Nothing ties the payload's runtime type to the type code, so a receiver holding
     * BluetoothEvent<Object> must cast it after checking getType().
     */
    private T value;
    
    public BluetoothEvent(int type, T value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }
    
    public T getValue() {
        return value;
    }
}
