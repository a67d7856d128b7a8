/*
 * Wraps a GattService and exposes its four glucose characteristics as typed objects.
 * registerCustomCharacteristics pairs the keys 2A18, 2A34, 2A51 and 2A52 with implementation class
 * names in the inherited gattCharacteristicImpl map. The constructor looks up the same keys, casts
 * each result and keeps it in a private field for the getters. getClassName returns the fixed name
 * Glucose.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.GlucoseFeatureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.GlucoseMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.GlucoseMeasurementContextCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.RecordAccessControlPointCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseMeasurementContextCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RecordAccessControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.Glucose;

/**
 * Implementation of the Glucose service.
 */
public class GlucoseImpl extends BaseService implements Glucose {

	/**
	 * This method has no access modifier, so it is package-private here. Each key must stay equal
	 * to the string the constructor passes for the same characteristic; for example, 2A52 goes
	 * with the record access control point class both here and below.
	 */
	void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A18",
				GlucoseMeasurementCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A34",
				GlucoseMeasurementContextCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A51",
				GlucoseFeatureCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A52",
				RecordAccessControlPointCharacteristicImpl.class.getName());
	}

	/**
	 * Each field is assigned only in the constructor. The null initializers run after
	 * super(service) returns, so they never overwrite the lookups.
	 */
	private GlucoseMeasurementCharacteristic glucoseMeasurement = null;
	private GlucoseMeasurementContextCharacteristic glucoseMeasurementContext = null;
	private GlucoseFeatureCharacteristic glucoseFeature = null;
	private RecordAccessControlPointCharacteristic recordAccessControlPoint = null;

	/**
	 * Each cast accepts a null lookup result, leaving that field null. It throws
	 * ClassCastException for an object of another type.
	 */
	public GlucoseImpl(GattService service) {
		super(service);

		glucoseMeasurement = (GlucoseMeasurementCharacteristic) getCharacteristic("2A18");

		glucoseMeasurementContext = (GlucoseMeasurementContextCharacteristic) getCharacteristic("2A34");

		glucoseFeature = (GlucoseFeatureCharacteristic) getCharacteristic("2A51");

		recordAccessControlPoint = (RecordAccessControlPointCharacteristic) getCharacteristic("2A52");
	}

	/**
	 * Returns the Glucose Measurement characteristic.
	 * 
	 * @return the characteristic.
	 */
	public GlucoseMeasurementCharacteristic getGlucoseMeasurementCharacteristic() {
		return glucoseMeasurement;
	}

	/**
	 * Returns the Glucose Measurement Context characteristic.
	 * 
	 * @return the characteristic.
	 */
	public GlucoseMeasurementContextCharacteristic getGlucoseMeasurementContextCharacteristic() {
		return glucoseMeasurementContext;
	}

	/**
	 * Returns the Glucose Feature characteristic.
	 * 
	 * @return the characteristic.
	 */
	public GlucoseFeatureCharacteristic getGlucoseFeatureCharacteristic() {
		return glucoseFeature;
	}

	/**
	 * Returns the Record Access Control Point characteristic.
	 * 
	 * @return the characteristic.
	 */
	public RecordAccessControlPointCharacteristic getRecordAccessControlPointCharacteristic() {
		return recordAccessControlPoint;
	}

	/**
	 * Returns a fixed name matching the implemented interface, independent of the wrapped service.
	 */
	protected String getClassName() {
		return "Glucose";
	}

}
