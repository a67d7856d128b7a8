package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Long Command. 
 *
 */
@Item
@Name("Long Command")
@Version("1.0.0")
@Description("A Long Command.")
@SwaggerIgnore
public interface LongCommand extends CommonDeviceClassObject
{
	/**
     * Sets the long value of this command
     * 
     * @param value the long value to be set.
     */
    @Operation
    @Description("Sets the long value")
    void setValue(long value);
}
