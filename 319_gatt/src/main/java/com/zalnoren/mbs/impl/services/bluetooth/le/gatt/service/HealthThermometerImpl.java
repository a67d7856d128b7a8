/*
 * Wraps a GattService and exposes its four thermometer characteristics as typed objects.
 * registerCustomCharacteristics pairs the keys 2A1C, 2A1D, 2A1E and 2A21 with implementation class
 * names in the inherited gattCharacteristicImpl map. The constructor looks up the same four keys,
 * casts each result and stores it in a private field that its getter returns unchanged.
 * getClassName gives the fixed name HealthThermometer.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.IntermediateTemperatureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.MeasurementIntervalCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.TemperatureMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.TemperatureTypeCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.IntermediateTemperatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.MeasurementIntervalCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TemperatureMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TemperatureTypeCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.HealthThermometer;

/**
 * Implementation of the HealthThermometer service.
 */
public class HealthThermometerImpl extends BaseService implements
		HealthThermometer {

	/**
	 * This method has no access modifier, so it is package-private here. The keys jump from 2A1E
	 * to 2A21. The constructor must use exactly these strings for each lookup to match its class;
	 * for example, 2A21 is the key for the measurement interval.
	 */
	void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A1C",
				TemperatureMeasurementCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A1D",
				TemperatureTypeCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A1E",
				IntermediateTemperatureCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A21",
				MeasurementIntervalCharacteristicImpl.class.getName());
	}

	/**
	 * Each field is set only by the constructor. The null initializers run after super(service)
	 * returns, before the lookups.
	 */
	private TemperatureMeasurementCharacteristic temperatureMeasurement = null;
	private TemperatureTypeCharacteristic temperatureType = null;
	private IntermediateTemperatureCharacteristic intermediateTemperature = null;
	private MeasurementIntervalCharacteristic measurementInterval = null;

	/**
	 * After the mandatory super(service) call, each lookup result is cast to its interface. A null
	 * result leaves the field null, and an object of another type throws ClassCastException.
	 */
	public HealthThermometerImpl(GattService service) {
		super(service);

		temperatureMeasurement = (TemperatureMeasurementCharacteristic) getCharacteristic("2A1C");

		temperatureType = (TemperatureTypeCharacteristic) getCharacteristic("2A1D");

		intermediateTemperature = (IntermediateTemperatureCharacteristic) getCharacteristic("2A1E");

		measurementInterval = (MeasurementIntervalCharacteristic) getCharacteristic("2A21");
	}

	/**
	 * Returns the Temperature Measurement characteristic.
	 * 
	 * @return the characteristic.
	 */
	public TemperatureMeasurementCharacteristic getTemperatureMeasurementCharacteristic() {
		return temperatureMeasurement;
	}

	/**
	 * Returns the Temperature Type characteristic.
	 * 
	 * @return the characteristic.
	 */
	public TemperatureTypeCharacteristic getTemperatureTypeCharacteristic() {
		return temperatureType;
	}

	/**
	 * Returns the Intermediate Temperature characteristic.
	 * 
	 * @return the characteristic.
	 */
	public IntermediateTemperatureCharacteristic getIntermediateTemperatureCharacteristic() {
		return intermediateTemperature;
	}

	/**
	 * Returns the Measurement Interval characteristic.
	 * 
	 * @return the characteristic.
	 */
	public MeasurementIntervalCharacteristic getMeasurementIntervalCharacteristic() {
		return measurementInterval;
	}

	/**
	 * Returns a fixed name equal to the implemented interface's name.
	 */
	protected String getClassName() {
		return "HealthThermometer";
	}

}
