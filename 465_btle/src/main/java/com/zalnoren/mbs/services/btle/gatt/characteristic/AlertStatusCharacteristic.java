package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Alert Status (see the type AlertStatus for its value).
 */
public interface AlertStatusCharacteristic extends GattCharacteristic {
}
