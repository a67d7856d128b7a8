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
 * Switchable interface.
 */
@Item
@Name("Switchable")
@Description("Switchable interface.")
@Version("1.0.1")
public interface Switchable extends CommonDeviceFunctional {
    
    /**
     * Constants
     */
    
    /**
     * True value represents that the device is turned on, otherwise the device is turned off.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True value represents that the device is turned on, otherwise the device is turned off.")
    public static final String PROPERTY_IS_ON = "isOn";
    
    /**
     * Property accesors
     */
    
    @Getter(PROPERTY_IS_ON)
    public Boolean getIsOn();
    
    /**
     * Turns on the device (light, ventilation, audio or switched socket).
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Turns on the device (light, ventilation, audio or switched socket).")
    public void switchOn();
    
    /**
     * Turns off the device (light, ventilation, audio or switched socket).
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Turns off the device (light, ventilation, audio or switched socket).")
    public void switchOff();

}
