package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Boolean Command. 
 *
 */
@Item
@Name("Boolean Command")
@Version("1.0.0")
@Description("A Boolean Command.")
@SwaggerIgnore
public interface BooleanCommand extends CommonDeviceClassObject
{
    /**
     * Sets the boolean value of this command
     * 
     * @param value the boolean value to be set.
     */
    @Operation
    @Description("Sets the boolean value")
    void setValue(boolean value);
}
