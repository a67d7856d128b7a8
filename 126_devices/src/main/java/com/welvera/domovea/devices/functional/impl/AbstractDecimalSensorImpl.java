/*
 * Base for sensors that report a single floating value. A "sensorFloatValue" device event carrying
 * a Number is narrowed to float and handed to the subclass's setDecimalValue, and every other
 * event is logged as unhandled.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public abstract class AbstractDecimalSensorImpl extends AbstractCommonDeviceFunctionalImpl {
	static final String PREFIX_SENSOR = "sensor";

	protected AbstractDecimalSensorImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	public abstract Float getDecimalValue();

	public abstract void setDecimalValue(Float decimalValue);

	@Override
	protected void initializeDeviceFields() {
		logDebug("Sensor initializeDeviceFields done.");
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
		// A null or non-Number payload is logged instead of stored; an Integer 21, for example,
		// becomes 21.0f.
		if (property.equals("sensorFloatValue") && (newValue instanceof Number)) {
			setDecimalValue(((Number) newValue).floatValue());
		} else {
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
		}
	}

}
