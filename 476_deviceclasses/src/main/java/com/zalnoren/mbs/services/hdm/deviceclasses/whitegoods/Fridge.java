/*
 * Fridge: appliance state, start/stop and temperature readings, plus super-cooling on and off,
 * whose operation names are also given as string constants.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface Fridge extends WhiteGoodAppliance, StartStopActuator, TemperatureSensor
{

  static final String OPERATION_START_SUPERCOOLING = "startSuperCooling";

  static final String OPERATION_STOP_SUPERCOOLING  = "stopSuperCooling";

  void startSuperCooling() throws HomeDeviceException;

  void stopSuperCooling() throws HomeDeviceException;
}
