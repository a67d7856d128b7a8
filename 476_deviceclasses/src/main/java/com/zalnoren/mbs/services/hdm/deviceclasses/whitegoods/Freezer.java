/*
 * Freezer: appliance state, temperature readings and start/stop, plus super-freezing on and off,
 * whose operation names are also given as string constants.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface Freezer extends WhiteGoodAppliance, TemperatureSensor, StartStopActuator
{

  static final String OPERATION_START_SUPERFREEZING = "startSuperFreezing";

  static final String OPERATION_STOP_SUPERFREEZING  = "stopSuperFreezing";

  void startSuperFreezing() throws HomeDeviceException;

  void stopSuperFreezing() throws HomeDeviceException;

}
