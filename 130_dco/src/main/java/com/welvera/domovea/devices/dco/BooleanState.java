package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * An boolean state that reports the value with true or false.
 * 
 *
 */
@Item
@Name("Boolean State")
@Version("1.0.0")
@Description("A boolean state that reports the value with true or false.")
@SwaggerIgnore
public interface BooleanState extends CommonDeviceClassObject
{
    /** Represents the boolean state value. */
    @Property
    @Description("Represents the boolean state value.")
    public static final String PROPERTY_STATE = "state";

    /**
     * Return the boolean state.
     *
     * @return the boolean state
     */
    @Getter(PROPERTY_STATE)
    boolean getState();
}
