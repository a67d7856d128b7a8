/*
 * Holds a sensor's latest CO2 reading as a Float. getCo2 returns the same field as
 * getDecimalValue, and setDecimalValue replaces it and publishes the change under the "co2"
 * property with both the new and the previous value.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.Co2Sensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class Co2SensorImpl extends AbstractDecimalSensorImpl implements Co2Sensor {

    @PropertyReset("co2")
    private Float decimalValue;

    protected Co2SensorImpl(String uid, Map<String, ?> properties,
            ExtendedFunctionalItemFactory<?> factory) {
        super(uid, properties, factory);
    }

    @Override
    public Float getCo2() {
        return getDecimalValue();
    }

    @Override
    public Float getDecimalValue() {
        logDebug("getValue : {}", decimalValue);
        return decimalValue;
    }

    @Override
    public void setDecimalValue(Float newValue) {
        // The previous value is captured before it is overwritten so the change event can carry
        // both the old and the new reading.
        Float oldValue = decimalValue;
        decimalValue = newValue;

        fireUpdatedValue("co2", decimalValue, oldValue);
    }
}
