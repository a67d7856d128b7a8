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
 * A priority that controls, overrides the status of another device.
 * 
 *
 */
@Item
@Name("Priority")
@Version("1.0.0")
@Description("A priority that controls, overrides the status of another device.")
@SwaggerIgnore
public interface Priority extends CommonDeviceClassObject
{
    /** True value represents that the control is enabled.  */
    @Property
    @Description("Represents the enabled state of the Priority device.")
    public static final String PROPERTY_ENABLED = "isEnabled";
    
    /**
     * Returns true is the Priority device is enabled, otherwise false.
     *
     * @return true is the Priority device is enabled, otherwise false.
     */
    @Getter(PROPERTY_ENABLED)
    boolean getIsEnabled();

    /**
     * Forces this priority device to On/Down state.
     */
    @Operation
    @Description("Forces this priority device to On/Down state")
    void forceOnDown();
    
    /**
     * Forces this priority device to Off/Up state.
     */
    @Operation
    @Description("Forces this priority device to Off/Up state")
    void forceOffUp();
    
    /**
     * Disables this priority device.
     */
    @Operation
    @Description("Disables this priority device")
    void disable();
}
