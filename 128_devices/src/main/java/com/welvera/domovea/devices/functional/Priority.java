package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.PriorityModeEnum;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Priority device interface.
 */
@Item
@Name("Priority device")
@Version("1.0.1")
@Description("Priority device interface.")
public interface Priority extends CommonDeviceFunctional {

    // ********** PROPERTIES ************ //
    /**
     * Priority device mode can be FORCED OFF/UP or FORCED ON/DOWN mode.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description(value = "Priority device mode can be FORCED OFF/UP or FORCED ON/DOWN mode.")
    String PROPERTY_PRIORITY_MODE = "priorityMode";

    /**
     * Priority device enabled state can be true (enabled) or false (disabled)
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description(value = "Priority device enabled state can be true (enabled) or false (disabled)")
    String PROPERTY_IS_ENABLED = "isEnabled";

    // ********** GETTERS ************ //
    /**
     * Gets the priority device mode.
     * @return The priority device mode (FORCED OFF/UP or FORCED ON/DOWN mode)
     */
    @Getter(PROPERTY_PRIORITY_MODE)
    PriorityModeEnum getPriorityMode();


    // ********** SETTERS ************ //
    /**
     * Sets the priority device mode.
     * @param priorityMode The priority device mode.
     */
    @Setter(PROPERTY_PRIORITY_MODE)
    void setPriorityMode(PriorityModeEnum priorityMode);

    /**
     * Get priority device enable state can be true (enabled) or false (disabled).
     * @return boolean true (enabled) or false (disabled).
     */
    @Getter(PROPERTY_IS_ENABLED)
    Boolean getIsEnabled();

    // ********** OPERATIONS ************ //
    /**
     * Disables the priority device.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description(value = "Disables this priority device.")
    void disable();


    /**
     * Enables the priority device.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description(value = "Enables this priority device.")
    void enable();
}
