package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Time With DST (see the type TimeWithDST for its value).
 */
public interface TimeWithDSTCharacteristic extends GattCharacteristic {
}
