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
 * A global heating control thant can be turned on and off, and have a current mode.
 * 
 *
 */
@Item
@Name("Global heating control")
@Version("1.0.0")
@Description("A global heating control thant can be turned on and off, and have a current mode.")
@SwaggerIgnore
public interface GlobalHeating extends CommonDeviceClassObject
{
	/** Represents the global heating mode */
	@Property  
	@Description("Represents the global heating mode")
	public static final String PROPERTY_MODE = "mode";
    
	/**
	 * Return the global heating mode.
	 *
	 * @return the global heating mode
	 */
	@Getter(PROPERTY_MODE)
	byte getMode();
	
    /**
     * turn the global heating on.
     */
    @Operation
    @Description("Turns on the control.")
    void on();
    
    /**
     * Turns the global heating off
     */
    @Operation
    @Description("Turns off the control.")
    void off();
}
