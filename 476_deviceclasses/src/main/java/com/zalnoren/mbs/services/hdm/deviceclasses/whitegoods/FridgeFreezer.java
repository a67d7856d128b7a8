/*
 * Appliance with both fridge and freezer operations and per-compartment temperature properties and
 * getters.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface FridgeFreezer extends WhiteGoodAppliance, Fridge, Freezer
{

  /**
   * The inherited currentTemperature and targetTemperature getters cannot say which compartment
   * they mean, so these separate property names and getters exist for each compartment.
   */
  static final String PROPERTY_FRIDGE_CURRENT_TEMPERATURE  = "fridgeCurrentTemperature";

  static final String PROPERTY_FRIDGE_TARGET_TEMPERATURE   = "fridgeTargetTemperature";

  static final String PROPERTY_FREEZER_CURRENT_TEMPERATURE = "freezerCurrentTemperature";

  static final String PROPERTY_FREEZER_TARGET_TEMPERATURE  = "freezerTargetTemperature";

  int getFridgeCurrentTemperature() throws HomeDeviceException;

  int getFridgeTargetTemperature() throws HomeDeviceException;

  int getFreezerCurrentTemperature() throws HomeDeviceException;

  int getFreezerTargetTemperature() throws HomeDeviceException;
}
