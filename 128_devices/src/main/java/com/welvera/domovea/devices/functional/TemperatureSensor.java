/*
 * Declares the contract for a temperature-reading device as an annotated interface extending
 * DecimalSensor. It has one read-only property named "temperature", with its domain flag, Celsius
 * unit and numeric bounds placed on the name constant. The getter is tied to that property by
 * passing the same constant to @Getter, and it returns a Float wrapper, so the signature allows
 * null.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Temperature sensor interface.
 */
@Item
@Name("Temperature sensor")
@Description("Temperature sensor interface.")
@Version("1.0.1")
public interface TemperatureSensor extends DecimalSensor {
    
    /**
     * Constants
     */
    
    /**
     * The temperature value, expressed in Celsius degrees
     */
    @Property
    @Attributes({
            // Annotation values must be constants, so the upper bound is built by string
            // concatenation with Float.MAX_VALUE, giving "3.4028235E38". The lower bound, -273.15,
            // is absolute zero in Celsius.
            @Attribute(name = "device-domain", value = "true"),
            @Attribute(name = "property-unit", value = "CELSIUS")
    })
    @Numeric(min = "-273.15", max = ""+Float.MAX_VALUE, step = "0.01")
    @Description("The temperature value, expressed in Celsius degrees")
    public static final String PROPERTY_TEMPERATURE = "temperature";
    
    /**
     * Property accessors
     */
    @Getter(PROPERTY_TEMPERATURE)
    public Float getTemperature();

}
