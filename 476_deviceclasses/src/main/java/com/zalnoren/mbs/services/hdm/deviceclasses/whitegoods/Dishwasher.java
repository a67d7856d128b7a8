/*
 * Dishwasher: appliance state, start/stop and program control combined, nothing more.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface Dishwasher extends WhiteGoodAppliance,
									StartStopActuator,
									ProgrammableAppliance
{
}
