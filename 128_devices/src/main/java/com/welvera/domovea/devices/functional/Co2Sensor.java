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
 * CO2 sensor interface.
 */
@Item
@Name("CO2 sensor")
@Version("1.0.1")
@Description("CO2 sensor interface with output unit in parts per million.")
public interface Co2Sensor extends DecimalSensor {

    // Constants
    // ----------------------------------------------------------------------------------------

    /**
     * The <code>co2</code> property. Gets the CO2 concentration value, expressed in parts per million.
     */
    @Property
    @Attributes( { @Attribute(name = "device-domain", value = "true"), @Attribute(name = "property-unit", value = "PPM") })
    @Description("The CO2 concentration value, expressed in parts per million")
    @Numeric(min = "0.00", max="3.4028235E38", step = "0.01")
    public static final String PROPERTY_CO2 = "co2";

    // Public Methods
    // ----------------------------------------------------------------------------------------

    /**
     * Gets the CO2 concentration value, expressed in parts per million.
     * 
     * @return the CO2 concentration value, expressed in parts per million.
     */
    @Getter(PROPERTY_CO2)
    public Float getCo2();
}
