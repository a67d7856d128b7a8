/*
 * Declares a device class object that exposes the room's temperature setpoints as an array of
 * floats, read through one getter. The annotations register it as an item with a name, version and
 * description.
 */
package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Room Temperature Setpoint Status")
@Version("1.0.0")
@Description("A Room Temperature Setpoint Status.")
@SwaggerIgnore
public interface RoomTemperatureSetpointStatus extends CommonDeviceClassObject {

    @Property
    @Description("Represents the value.")
    final String PROPERTY_ROOM_TEMPERATURE_SETPOINT_VALUES = "roomTemperatureSetpointValues";

    /**
     * The getter and the property share one constant, so changing that string changes the key for
     * both.
     */
    @Getter(PROPERTY_ROOM_TEMPERATURE_SETPOINT_VALUES)
    float[] getRoomTemperatureSetpointValues();

}
