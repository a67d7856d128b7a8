/*
 * Contract for power-down and power-up callbacks, either of which may fail with
 * PowerHandlerException, plus a getter for the handler's priority.
 */
package com.hg.osgi.fwk.services.power;

import com.hg.osgi.fwk.services.power.exception.PowerHandlerException;

public interface PowerHandler
{
  void onPowerDown() throws PowerHandlerException;

  void onPowerUp() throws PowerHandlerException;

  PowerServicePriority getPriority();
}
