/*
 * Holds the latest humidity reading for a decimal sensor, with getHumidity as an alias of
 * getDecimalValue. setDecimalValue stores the value and announces the change under the "humidity"
 * property.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.HumiditySensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class HumiditySensorImpl extends AbstractDecimalSensorImpl implements HumiditySensor {

	/**
	 * The annotation value matches the property name fired in setDecimalValue.
	 */
	@PropertyReset("humidity")
	private Float decimalValue;
	
	protected HumiditySensorImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
		super(uid, properties, extendedFunctionalItemFactory);
	}
	
	@Override
	public Float getHumidity() {
		return getDecimalValue();
	}	
	
	@Override
	public Float getDecimalValue() {
		logDebug("getValue : {}", new Object[] {decimalValue});
		return decimalValue;
	}
	
	@Override
	public void setDecimalValue(Float newValue) {
		Float oldValue = decimalValue;
		decimalValue = newValue;
		
		// Fires with the previous reading so listeners see both values.
		fireUpdatedValue("humidity", decimalValue, oldValue);
	}	
}
