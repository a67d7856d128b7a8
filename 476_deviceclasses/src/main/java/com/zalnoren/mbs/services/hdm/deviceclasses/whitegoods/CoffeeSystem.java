/*
 * Coffee system: appliance state, start/stop, programs and lighting control combined.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface CoffeeSystem extends WhiteGoodAppliance, StartStopActuator, ProgrammableAppliance, LightingActuator
{
}
