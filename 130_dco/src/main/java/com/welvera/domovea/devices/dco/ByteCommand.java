package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Byte Command.
 * 
 *
 */
@Item
@Name("Byte Command")
@Version("1.0.0")
@Description("A Byte Command.")
@SwaggerIgnore
public interface ByteCommand extends CommonDeviceClassObject
{
    /**
     * Sets the byte value of this command.
     * 
     * @param value the byte value to be set.
     */
    @Operation
    @Description("Sets the byte value")
    void setValue(byte value);
}
