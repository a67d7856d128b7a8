package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * An byte state that reports the value.
 * 
 *
 */
@Item
@Name("Byte State")
@Version("1.0.0")
@Description("A byte state that reports the value with true or false.")
@SwaggerIgnore
public interface ByteState extends CommonDeviceClassObject
{
    /** Represents the value. */
    @Property
    @Description("Represents the value.")
    public static final String PROPERTY_SENSOR_BYTE_VALUE = "sensorByteValue";

    /**
     * Return the byte sensor value
     *
     * @return the byte sensor value
     */
    @Getter(PROPERTY_SENSOR_BYTE_VALUE)
    byte getSensorByteValue();
}
