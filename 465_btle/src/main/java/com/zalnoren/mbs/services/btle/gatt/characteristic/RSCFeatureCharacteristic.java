package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic RSCFeature (see the type RSCFeature for its value).
 */
public interface RSCFeatureCharacteristic extends GattCharacteristic {
}
