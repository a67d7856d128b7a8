/*
 * Defines the thermostat capability as a single operation that switches to a given
 * OperatingModeEnum value. Unlike the light and shutter capabilities, it exposes no state property
 * or getter.
 */
package com.welvera.domovea.homeitems;

import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Extends nothing; HomeItemGroup and HomeItemExcludableThermostat combine it with HomeItem.
 */
@Item
@Name("HomeItemThermostat")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItemThermostat managed by HomeItemAdmin.")
@SwaggerIgnore
public interface HomeItemThermostat {
	
	/**
     * Sets the thermostats operating mode.
     */
    @Operation
    @Description("Sets the thermostats operating mode")
    void switchToOperatingMode(@Description("The operating mode to switch to.") OperatingModeEnum operatingMode);
	
}
