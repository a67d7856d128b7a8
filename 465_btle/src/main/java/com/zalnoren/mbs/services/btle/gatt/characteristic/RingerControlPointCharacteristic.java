package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Ringer Control Point (see the type RingerControlPoint for its value).
 */
public interface RingerControlPointCharacteristic extends GattCharacteristic {
}
