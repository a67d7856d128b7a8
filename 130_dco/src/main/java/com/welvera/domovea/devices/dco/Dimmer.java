package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A dimmer that controls the brightness level of the light.
 * 
 *
 */
@Item
@Name("Dimmer")
@Version("1.0.0")
@Description("A dimmer that controls the brightness level of the light.")
@SwaggerIgnore
public interface Dimmer extends CommonDeviceClassObject
{
    /** The minimum dimmer level. */
    public static final byte MIN_LEVEL = 0;
    
    /** The maximum dimmer level. */
    public static final byte MAX_LEVEL = 100;
    
    /** Represents the dimmer level as a percent. */
    @Property(access = "RWE")
    @Numeric(min = "0", max = "100")
    @Description("Represents the dimmer level as a percent.")
    public static final String PROPERTY_LEVEL = "level";

    /**
     * Sets the level of the dimmer.
     *
     * @param level the level of the dimmer.
     */
    @Setter(PROPERTY_LEVEL)
    void setLevel(byte level);
    
    /**
     * Return the level of the dimmer.
     *
     * @return the level of the dimmer
     */
    @Getter(PROPERTY_LEVEL)
    byte getLevel();

}
