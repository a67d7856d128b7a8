package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Alarm area interface.
 */
@Item
@Name("Alarm Area")
@Version("1.0.1")
@Description("Device used to control alarm area device.")
public interface AlarmArea extends Alarm {

    // Properties
    /**
     * The <code>isArmed</code> property. Gets the property that shows whether the alarm area is armed or not.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True value represents that the alarm area device is armed, otherwise it is disarmed.")
    public static final String PROPERTY_IS_ARMED = "isArmed";

    /**
     * Gets whether the alarm area is armed or not.
     * 
     * @return True value represents that the alarm area is armed, otherwise it is disarmed.
     */
    @Getter(PROPERTY_IS_ARMED)
    public Boolean getIsArmed();
}
