/*
 * Adds nothing to the base conversion; all mapping comes from DeviceInfoV2Impl.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.DeviceInfoV1;

public class SwitchSocketInfoV2Impl extends DeviceInfoV2Impl {

  public SwitchSocketInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }
}
