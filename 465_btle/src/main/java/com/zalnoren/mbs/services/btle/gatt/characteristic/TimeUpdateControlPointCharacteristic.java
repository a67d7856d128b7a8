package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Time Update Control Point (see the type TimeUpdateControlPoint for its value).
 */
public interface TimeUpdateControlPointCharacteristic extends GattCharacteristic {
}
