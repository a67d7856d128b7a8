/*
 * Holds the latest luminosity reading in its own field, and getLuminosity returns it through
 * getDecimalValue. setDecimalValue publishes each change under the "luminosity" property, so the
 * published name differs from the field name.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.LuminositySensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class LuminositySensorImpl extends AbstractDecimalSensorImpl implements
		LuminositySensor {

	@PropertyReset("luminosity")
	private Float decimalValue;

	protected LuminositySensorImpl(String uid, Map<String, ?> properties,
			ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	@Override
	public Float getLuminosity() {
		return getDecimalValue();
	}

	@Override
	public Float getDecimalValue() {
		logDebug("getValue : {}", this.decimalValue);
		return this.decimalValue;
	}

	@Override
	public void setDecimalValue(Float newValue) {
		// The old value is captured before it is overwritten so listeners receive both; null and
		// unchanged values are not filtered here.
		Float oldValue = this.decimalValue;
		decimalValue = newValue;
		fireUpdatedValue("luminosity", decimalValue, oldValue);
	}
}
