/*
 * Tumble dryer: appliance state, start/stop and program control combined.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface TumbleDryer extends WhiteGoodAppliance, StartStopActuator, ProgrammableAppliance {

}
