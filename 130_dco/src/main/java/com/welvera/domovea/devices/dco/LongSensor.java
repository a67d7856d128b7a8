package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Long Sensor. 
 *
 */
@Item
@Name("Long Sensor")
@Version("1.0.0")
@Description("A Long Sensor.")
@SwaggerIgnore
public interface LongSensor extends CommonDeviceClassObject
{
    /** Represents the value. */
    @Property
    @Description("Represents the value.")
    public static final String PROPERTY_SENSOR_LONG_VALUE = "sensorLongValue";

    /**
     * Return the long sensor value.
     *
     * @return the value
     */
    @Getter(PROPERTY_SENSOR_LONG_VALUE)
    long getSensorLongValue();
}
