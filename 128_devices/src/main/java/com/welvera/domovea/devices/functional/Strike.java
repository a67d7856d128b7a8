package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Strike interface.
 */
@Item
@Name("Strike")
@Description("Strike interface.")
@Version("1.0.1")
public interface Strike extends PulseDevice {
    
    /**
     * Constants
     */
    
    /**
     * True if the strike is opened, false if the strike is closed, null represents indeterminate state.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True if the strike is opened, false if the strike is closed, null represents indeterminate state.")
    public static final String PROPERTY_IS_OPEN = "isOpen";
    
    /**
     * Property accessors
     */
    @Getter(PROPERTY_IS_OPEN)
    public Boolean getIsOpen();
    
    /**
     * Opens the strike.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Opens the strike.")
    public void open();

}
