/*
 * Derives shutterType from two flags read directly from the source device, then runs the base
 * conversion. After that it maps openStateIndicationType to its enum name and may switch on
 * automatism support. Both shutterType steps run before super.fixeProperties.
 * PositionInclinationMode runs second, so when it is present it overwrites the value from
 * PositionEnabled.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.ShutterOpenStateIndicationTypeEnum;
import com.welvera.domovea.devices.enums.ShutterTypeEnum;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.ShutterOpenStateIndicationTypeMappingV1;

public class ShutterBlindsInfoV2Impl extends DeviceInfoV2Impl {

  public ShutterBlindsInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected void fixeProperties() {
    // Fix first PositionEnable
    fixeAccordingToPositionEnabled();
    // Fix second fields more significant
    fixeAccordingToPositionInclinationMode();
    super.fixeProperties();

    fixeShutterOpenStateIndicationTypeEnum();

    fixeShutterAutomatismSupport();
  }

  private void fixeAccordingToPositionEnabled() {
    String value = deviceInfoV1.getProperty("PositionEnabled");
    if (value != null) {
      // "true" in any case gives SHUTTER_EXTENDED; any other text gives SHUTTER.
      ShutterTypeEnum type = Boolean.parseBoolean(value) ? ShutterTypeEnum.SHUTTER_EXTENDED
          : ShutterTypeEnum.SHUTTER;
      setProperty("shutterType", type.toString());
    }
  }

  private void fixeAccordingToPositionInclinationMode() {
    String value = deviceInfoV1.getProperty("PositionInclinationMode");
    if (value != null) {
      // "NONE" in any case gives SHUTTER and any other value gives SHUTTER_BLINDS. This replaces
      // whatever the PositionEnabled step wrote.
      ShutterTypeEnum type = "NONE".equalsIgnoreCase(value) ? ShutterTypeEnum.SHUTTER
          : ShutterTypeEnum.SHUTTER_BLINDS;
      setProperty("shutterType", type.toString());
    }
  }

  private void fixeShutterOpenStateIndicationTypeEnum() {
    String value = getProperty("openStateIndicationType");
    if (value != null) {
      ShutterOpenStateIndicationTypeEnum sosi = ShutterOpenStateIndicationTypeMappingV1
          .valueOf(value.toUpperCase()).evaluateShutterOpenStateIndicationTypeEnum();
      setProperty("openStateIndicationType", sosi.toString());
    }
  }

  private void fixeShutterAutomatismSupport() {
    String value = getProperty("isAutomatismSupported");

    // This runs only when isAutomatismSupported is missing or not "true". Support is then switched
    // on when TAG_SUN_TRACKING contains "FRONT" in any case, so "Front1" gives "true". It never
    // writes "false".
    if (!Boolean.parseBoolean(value)) {
      value = getProperty("TAG_SUN_TRACKING");
      if (value != null) {
        if (value.toUpperCase().contains("FRONT")) {
          setProperty("isAutomatismSupported", "true");
        }
      }
    }
  }
}
