package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Room Temperature Setpoint Command. 
 * 
 *
 */
@Item
@Name("Room Temperature Setpoint Command")
@Version("1.0.0")
@Description("A Room Temperature Setpoint Command.")
@SwaggerIgnore
public interface RoomTemperatureSetpointCommand extends CommonDeviceClassObject
{
	/**
     * Sets the room temperature setpoint values.
     * 
     * @param setpoints the room temperature setpoints float array
     */
    @Operation
    @Description("Sets the room temperature setpoints")
    void setTemperatureSetpoints(float[] setpoints);
}
