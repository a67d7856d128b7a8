/*
 * Declares the operations a shutter or blind controller offers: starting upward or downward
 * travel, stopping it, and stepping the slat angle one step down or up. The interface declares no
 * properties of its own, only these five operations, each taking no arguments and returning
 * nothing.
 */
package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("ShutterBlind")
@Version("1.0.0")
@Description("Controller that manages the up/down/stop, open state and movement state of a shutter. Also controls blinds slats angle position.")
@SwaggerIgnore
public interface ShutterBlind extends CommonDeviceClassObject {

	/**
	 * The start operations only begin movement; ending it is the separate stopMovement call.
	 */
	@Operation
    @Description("Forces the blinds to start the up movement.")
    void startUpMovement();

    @Operation
    @Description("Forces the blinds to start the down movement.")
    void startDownMovement();

    @Operation
    @Description("Stops the movement of the shutter.")
    void stopMovement();

    /**
     * Paired with stepIncreaseSlatsAngle below, stepping the slats the other way.
     */
    @Operation
    @Description("Forces the blinds to step down the slats.")
    void stepDecreaseStatsAngle();

    @Operation
    @Description("Forces the blinds to step up the slats.")
    void stepIncreaseSlatsAngle();
}
