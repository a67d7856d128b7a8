/*
 * Replaces the priorityMode mapping name with its PriorityModeEnum value after the base
 * conversion.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.PriorityModeEnum;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.PriorityModeMappingV1;

public class PriorityInfoV2Impl extends DeviceInfoV2Impl {

  public PriorityInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixePriorityModeEnum();
  }

  private void fixePriorityModeEnum() {
    String value = getProperty("priorityMode");
    if (value != null) {
      // The lookup uses the upper-cased name as a PriorityModeMappingV1 constant, so an unknown
      // name throws IllegalArgumentException.
      PriorityModeEnum mode = PriorityModeMappingV1.valueOf(value.toUpperCase())
          .evaluatePriorityMode();
      setProperty("priorityMode", mode.toString());
    }
  }
}
