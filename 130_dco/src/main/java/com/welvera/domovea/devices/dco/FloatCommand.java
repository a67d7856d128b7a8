package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Float Command. 
 *
 */
@Item
@Name("Float Command")
@Version("1.0.0")
@Description("A Float Command.")
@SwaggerIgnore
public interface FloatCommand extends CommonDeviceClassObject
{
    /** The value representing the last sent command. */
    @Property
    @Description("Last command sent.")
    public static final String PROPERTY_LAST_COMMAND = "lastCommand";
    
    /**
     * Return the last sent command value.
     *
     * @return the value
     */
    @Getter(PROPERTY_LAST_COMMAND)
    float getLastCommand();
    
    /**
     * Sets the float value of this command.
     * 
     * @param value the float value to be set.
     */
    @Operation
    @Description("Sets the float value")
    void setValue(float value);
}
