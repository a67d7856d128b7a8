/*
 * Exposes a rain sensor as a boolean device with one state, published as isRaining and fed only by
 * events that carry the sensor prefix.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.RainSensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

/**
 * Implementation of {@link RainSensor} interface.
 *
 */
public class RainSensorImpl extends AbstractBooleanDevice implements RainSensor {

	private static final String PREFIX_SENSOR = "sensor";

	protected RainSensorImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {

		// isRaining is the same property name that getIsOnProperty returns for the sensor prefix.
		super(uid, properties, factory, "isRaining");
	}

	@Override
	public Boolean getIsRaining() {

		return getIsOn();
	}

	@Override
	protected String getIsOnProperty(String statusPrefix) {

		// Only the exact prefix sensor is accepted. Any other value, including null because
		// equals(null) is false, raises IllegalArgumentException.
		if (PREFIX_SENSOR.equals(statusPrefix))
			return "isRaining";
		else
			throw new IllegalArgumentException("Unknown prefix : [" + statusPrefix + "]");
	}

}
