/*
 * Sensor that publishes an appliance's alarm under the "alarm" property.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.Sensor;

@Deprecated
public interface AlarmIndicator extends Sensor {

    static final String PROPERTY_ALARM = "alarm";
}
