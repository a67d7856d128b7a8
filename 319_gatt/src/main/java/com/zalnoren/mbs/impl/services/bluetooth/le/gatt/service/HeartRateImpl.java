/*
 * Wraps a GattService and exposes its three heart-rate characteristics as typed objects.
 * registerCustomCharacteristics pairs the consecutive keys 2A37, 2A38 and 2A39 with implementation
 * class names in the inherited gattCharacteristicImpl map. The constructor looks up those keys,
 * casts each result into a private field, and the getters return the fields. getClassName supplies
 * HeartRate.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BodySensorLocationCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.HeartRateControlPointCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.HeartRateMeasurementCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BodySensorLocationCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HeartRateControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HeartRateMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.HeartRate;

/**
 * Implementation of the HeartRate service.
 */
public class HeartRateImpl extends BaseService implements HeartRate {

	/**
	 * This method is package-private, as it has no access modifier. Each key here must match the
	 * constructor's lookup string for the same characteristic; for example, 2A39 goes with the
	 * control point.
	 */
	void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A37",
				HeartRateMeasurementCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A38",
				BodySensorLocationCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A39",
				HeartRateControlPointCharacteristicImpl.class.getName());
	}

	/**
	 * Each field is assigned once in the constructor. The null initializers run after
	 * super(service) returns.
	 */
	private HeartRateMeasurementCharacteristic heartRateMeasurement = null;
	private BodySensorLocationCharacteristic bodySensorLocation = null;
	private HeartRateControlPointCharacteristic heartRateControlPoint = null;

	/**
	 * Each cast leaves the field null when its lookup returns null, and throws ClassCastException
	 * when the object found does not implement the target interface.
	 */
	public HeartRateImpl(GattService service) {
		super(service);

		heartRateMeasurement = (HeartRateMeasurementCharacteristic) getCharacteristic("2A37");

		bodySensorLocation = (BodySensorLocationCharacteristic) getCharacteristic("2A38");

		heartRateControlPoint = (HeartRateControlPointCharacteristic) getCharacteristic("2A39");
	}

	/**
	 * Returns the Heart Rate Measurement characteristic.
	 * 
	 * @return the characteristic.
	 */
	public HeartRateMeasurementCharacteristic getHeartRateMeasurementCharacteristic() {
		return heartRateMeasurement;
	}

	/**
	 * Returns the Body Sensor Location characteristic.
	 * 
	 * @return the characteristic.
	 */
	public BodySensorLocationCharacteristic getBodySensorLocationCharacteristic() {
		return bodySensorLocation;
	}

	/**
	 * Returns the Heart Rate Control Point characteristic.
	 * 
	 * @return the characteristic.
	 */
	public HeartRateControlPointCharacteristic getHeartRateControlPointCharacteristic() {
		return heartRateControlPoint;
	}

	/**
	 * Returns a fixed name matching the implemented interface.
	 */
	protected String getClassName() {
		return "HeartRate";
	}

}
