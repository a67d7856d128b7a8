package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A HVAC Mode Status. A mode status informs about the current operating mode of an HVAC subsystem.
 * <p>
 * It may also contain heating/cooling information (if Berker HvacMode). 
 * 
 *
 */
@Item
@Name("HVAC Mode Status")
@Version("1.0.0")
@Description("A HVAC Mode Status")
@SwaggerIgnore
public interface HvacModeStatus extends CommonDeviceClassObject
{
    /**
     * The operating mode of the thermostat. It may also contain heating/cooling information 
     * (if Berker HvacMode).
     */
    @Property
    @Description("The operating mode of the thermostat. It may also contain heating/cooling information (if Berker HvacMode).")
    public static final String PROPERTY_OPERATING_MODE = "operatingMode";
    
    /**
     * Return the current operating mode.
     *
     * @return the current operating mode
     */
    @Getter(PROPERTY_OPERATING_MODE)
    byte getOperatingMode();
}
