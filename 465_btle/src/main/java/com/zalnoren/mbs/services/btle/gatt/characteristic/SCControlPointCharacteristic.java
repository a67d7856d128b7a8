package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic SCControl Point (see the type SCControlPoint for its value).
 */
public interface SCControlPointCharacteristic extends GattCharacteristic {
}
