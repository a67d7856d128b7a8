package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

/**
 * Hood: appliance state, start/stop, lighting and program control combined.
 */
@Deprecated
public interface Hood extends WhiteGoodAppliance,
									StartStopActuator,
									LightingActuator,
									ProgrammableAppliance
 {

 }
