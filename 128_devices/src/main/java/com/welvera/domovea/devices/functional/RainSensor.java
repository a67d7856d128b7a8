package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Rain sensor interface.
 */
@Item
@Name("Rain sensor")
@Version("1.0.1")
@Description("Rain sensor interface.")
public interface RainSensor extends CommonDeviceFunctional {

    // ********** PROPERTIES ************ //
    /**
     * The is raining value
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description(value = "The is raining value")
    String PROPERTY_IS_RAINING = "isRaining";


    // ********** GETTERS ************ //
    /**
     * Checks if it is raining.
     * @return The is raining state.
     */
    @Getter(PROPERTY_IS_RAINING)
    Boolean getIsRaining();

}
