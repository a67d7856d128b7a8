package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Energy interface that reports the flow and total consumption for an energy device.
 * 
 *
 */
@Item
@Name("Energy Meter")
@Version("1.0.1")
@Description("Energy interface that reports the flow and total consumption for an energy device.")
@SwaggerIgnore
public interface EnergyMeter extends CommonDeviceClassObject
{
    /** Index value */
    @Property
    @Description("Index value")
    public static final String PROPERTY_INDEX = "index";
    
    /**
     * Return the index value.
     *
     * @return the index value
     */
    @Getter(PROPERTY_INDEX)
    Number getIndex();

    /** Flow value */
    @Property
    @Description("Flow value")
    public static final String PROPERTY_FLOW = "flow";
    
    /**
     * Get the Flow value.
     *
     * @return the Flow value
     */
    @Getter(PROPERTY_FLOW)
    double getFlow();

    /**
     * Get the maximum pulse size.
     *
     * @return the maximum pulse size
     */
    long pulseMaxSize();
}
