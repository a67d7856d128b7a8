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
 * An on/off control that can be turned on and off. 
 * 
 *
 */
@Item
@Name("On Off")
@Version("1.0.0")
@Description("An on/off control that can be turned on and off.")
@SwaggerIgnore
public interface OnOff extends CommonDeviceClassObject
{
    /** True value represents that the control is turned on, otherwise the control is turned off.  */
    @Property
    @Description("True value represents that the control is turned on, otherwise the control is turned off.")
    public static final String PROPERTY_ON = "on";
    
    /**
     * Return the on/off state.
     *
     * @return the on/off state.
     */
    @Getter(PROPERTY_ON)
    boolean getOn();

    /**
     * Turns the control on.
     */
    @Operation
    @Description("Turns on the control.")
    void on();
    
    /**
     * Turns the control off.
     */
    @Operation
    @Description("Turns off the control.")
    void off();
}
