package com.welvera.domovea.devices.dco;

import com.welvera.domovea.devices.enums.HotWaterModeEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Control Hot Water device. 
 * 
 *
 */
@Item
@Name("Hot Water Device")
@Version("1.0.0")
@Description("Control Hot Water device.")
@SwaggerIgnore
public interface HotWater extends BooleanState
{
	/** Represents the Hot Water mode state (AUTO, O, I). */
	@Property 
	@Description("Represents the Hot Water mode state (AUTO, O, I).")
	public static final String PROPERTY_MODE = "mode";
    
	/**
	 * Return the Hot Water mode.
	 *
	 * @return the Hot Water mode
	 */
	@Getter(PROPERTY_MODE)
	HotWaterModeEnum getMode(); 

	/**
     * set the Hot Water mode. 
     *
     * @param modeState the Hot Water mode to be set
     */
    @Operation
    @Description("Sets the Hot Water mode.")
	void setMode(HotWaterModeEnum modeState);
	
}
