package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A HVAC Mode Command. A mode command sets the operating mode of an HVAC subsystem.
 *  
 *
 */
@Item
@Name("HVAC Mode Command")
@Version("1.0.0")
@Description("A HVAC Mode Command")
@SwaggerIgnore
public interface HvacModeCommand extends CommonDeviceClassObject
{
    /**
     * Sets the operating mode
     * 
     * @param operatingMode the operating mode
     */
    @Operation
    @Description("Sets the operating mode")
    void setOperatingMode(byte operatingMode);
}
