/*
 * Exposes a provider's Heart Rate service as a GattService with one typed getter per
 * characteristic: measurement, body sensor location and control point, each returned as its own
 * characteristic type.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BodySensorLocationCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HeartRateControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HeartRateMeasurementCharacteristic;

/**
 * The GATT service Heart Rate, as its provider offers it.
 */
public interface HeartRate extends GattService {

	HeartRateMeasurementCharacteristic getHeartRateMeasurementCharacteristic();

	BodySensorLocationCharacteristic getBodySensorLocationCharacteristic();

	HeartRateControlPointCharacteristic getHeartRateControlPointCharacteristic();
}
