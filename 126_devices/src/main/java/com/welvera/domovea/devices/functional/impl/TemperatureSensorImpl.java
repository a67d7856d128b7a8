/*
 * Holds the latest decimal reading as a temperature. getTemperature and getDecimalValue return the
 * same field, and every set fires the temperature property with the previous value.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.TemperatureSensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class TemperatureSensorImpl extends AbstractDecimalSensorImpl implements TemperatureSensor {

	@PropertyReset("temperature")
	private Float decimalValue;

	protected TemperatureSensorImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	@Override
	public Float getTemperature() {
		return getDecimalValue();
	}

	@Override
	public Float getDecimalValue() {
		logDebug("getValue : {}", decimalValue);
		return decimalValue;
	}

	@Override
	public void setDecimalValue(Float newValue) {
		Float oldValue = decimalValue;
		this.decimalValue = newValue;
		// The event name is temperature, matching the PropertyReset on the field. A null value is
		// stored and fired as given.
		fireUpdatedValue("temperature", decimalValue, oldValue);
	}
}
