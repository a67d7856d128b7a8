/*
 * Washing machine: appliance state, start/stop and program control combined.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface WashingMachine extends WhiteGoodAppliance,
		StartStopActuator, ProgrammableAppliance {

}
