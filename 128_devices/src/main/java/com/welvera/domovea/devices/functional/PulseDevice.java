package com.welvera.domovea.devices.functional;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Common interface for pulse devices
 */
@SwaggerIgnore
@Item
@Name("Pulse Device API")
@Version("1.0.1")
@Description("Common interface for pulse devices")
public interface PulseDevice extends CommonDeviceFunctional {

    // ************ PUBLIC CONSTANTS ****************** //
    String MAX_PULSE_DURATION = "30000";
    String MIN_PULSE_DURATION = "500";


    // ************** Properties ********************** //
    /**
     * Pulse duration property.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description(value = "Pulse duration in ms")
    @Numeric(min = MIN_PULSE_DURATION, max = MAX_PULSE_DURATION)
    String PROPERTY_PULSE_DURATION = "pulseDuration";



    // ************** Getters ********************** //
    /**
     * Gets the time of the pulse in ms
     *
     * @return the pulse duration in ms
     */
    @Getter(PROPERTY_PULSE_DURATION)
    long getPulseDuration();


    // ************** Setters ********************** //
    /**
     * Sets the pulse duration in ms
     *
     * @param pulseDuration Pulse duration in ms
     */
    @Setter(PROPERTY_PULSE_DURATION)
    void setPulseDuration(@Numeric(min = MIN_PULSE_DURATION, max = MAX_PULSE_DURATION)
                          long pulseDuration);

}
