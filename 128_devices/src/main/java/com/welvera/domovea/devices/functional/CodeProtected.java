package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.objects.CodeStatus;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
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
 * Code protected interface.
 */
@Item
@Name("Code Protected")
@Version("1.0.1")
@Description("Device that can be protected by code.")
@SwaggerIgnore
public interface CodeProtected extends CommonDeviceFunctional {

    /**
     * The <code>isCodeProtected</code> property. Gets the property that shows whether the device is code protected or not.
     */
    @Property
    @Attribute(name = "device-config", value = "true")
    @Description("True value represents that the device is code protected, false otherwise.")
    public static final String PROPERTY_IS_CODE_PROTECTED = "isCodeProtected";

    /**
     * Gets whether the device is code protected or not.
     * 
     * @return True value represents that the device is code protected, false otherwise.
     */
    @Getter(PROPERTY_IS_CODE_PROTECTED)
    public boolean getIsCodeProtected();
    
    
    
    /**
     * The <code>code</code> property. Sets the code to arm or disarm alarm or any code protected device.
     */
    @Property(access = "W")
    @Attribute(name = "device-config", value = "true")
    @Description("Code to arm or disarm alarm or any code protected device.")
    public static final String PROPERTY_CODE = "code";

    
    
    /**
     * Sets the device's verification code and set property isCodeRequested to true
     * @param code
     * 			  The code to arm or disarm alarm or any code protected device.
     */
    @Setter(PROPERTY_CODE)
    @Description("Sets the device's verification code and set property isCodeRequested to true")
    public void setCode(String code);
    
    /**
     * Clear the device's verification code and set property isCodeRequested to false
     */
    @Operation
    @Attribute(name = "device-config", value = "true")
    @Description("Clear the device's verification code and set property isCodeRequested to false")
    public void clearCode();
    
    
    /**
     * Check the device's verification code
     */
    @Operation
    @Description("Check the device's verification code")
    public CodeStatus checkCode(
            @Description("The code to check.") String code);
    
    
    
    

}
