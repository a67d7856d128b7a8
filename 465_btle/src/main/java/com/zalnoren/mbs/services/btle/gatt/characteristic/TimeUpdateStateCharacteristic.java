package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Time Update State (see the type TimeUpdateState for its value).
 */
public interface TimeUpdateStateCharacteristic extends GattCharacteristic {
}
