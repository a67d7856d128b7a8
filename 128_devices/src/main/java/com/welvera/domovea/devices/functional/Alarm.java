package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.objects.CodeStatus;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Alarm interface.
 */
@Item
@Name("Alarm Area")
@Version("1.0.2")
@Description("Device used to control alarm area device.")
public interface Alarm extends CodeProtected {

    // Properties
    /**
     * The <code>isIntrusionDetected</code> property. Gets the property that shows whether the alarm area has detected or not an
     * intrusion.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True value represents that the alarm area device has detected an intrusion, false otherwise.")
    public static final String PROPERTY_IS_INTRUSION_DETECTED = "isIntrusionDetected";

    /**
     * Gets whether the alarm area device has detected or not an intrusion.
     * 
     * @return True value represents that the alarm area device has detected an intrusion, false otherwise.
     */
    @Getter(PROPERTY_IS_INTRUSION_DETECTED)
    public Boolean getIsIntrusionDetected();

    /**
     * Arms the alarm area device. No code needed.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Arms the alarm area device. No code needed.")
    public CodeStatus armWithoutCode();

    /**
     * Arms the alarm area device.
     */
    @Operation
    @Description("Arms the alarm area device.")
    public CodeStatus arm(
            @Description("The alarm code.") String code);
    
    /**
     * Disarms the alarm area device. No code needed.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Disarms the alarm area device. No code needed.")
    public CodeStatus disarmWithoutCode();

    /**
     * Disarms the alarm area device.
     */
    @Operation
    @Description("Disarms the alarm area device.")
    public CodeStatus disarm(
            @Description("The alarm code.") String code);
    
}
