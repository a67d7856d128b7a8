package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic RSCMeasurement (see the type RSCMeasurement for its value).
 */
public interface RSCMeasurementCharacteristic extends GattCharacteristic {
}
