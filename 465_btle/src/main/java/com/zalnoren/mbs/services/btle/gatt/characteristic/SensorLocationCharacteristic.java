package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Sensor Location (see the type SensorLocation for its value).
 */
public interface SensorLocationCharacteristic extends GattCharacteristic {
}
