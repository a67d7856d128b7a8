/*
 * Converts a pulse device's properties after the base conversion in DeviceInfoV2Impl has run. It
 * adds customLabelPulse to the names the base class treats as localized. It then replaces the
 * pulseDuration mapping name with its evaluated integer and gives an empty custom label a default
 * localization key.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.PulseDurationMappingV1;

import java.util.List;

public class GenericDevicePulseInfoV2Impl extends DeviceInfoV2Impl {

  public GenericDevicePulseInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected List<String> getLocalizedPropertyNames() {
    List<String> names = super.getLocalizedPropertyNames();

    names.add("customLabelPulse");

    return names;
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixeDuration();
    fixeCustomLabel();
  }

  private void fixeDuration() {
    String value = getProperty("pulseDuration");
    if (value != null) {
      // The stored name is upper-cased and looked up as a PulseDurationMappingV1 constant, so an
      // unknown name makes valueOf throw IllegalArgumentException.
      Integer duration = PulseDurationMappingV1.valueOf(value.toUpperCase()).evaluateDuration();
      setProperty("pulseDuration", duration.toString());
    }
  }

  private void fixeCustomLabel() {
    String value = getProperty("customLabelPulse");
    // Only an empty label is replaced; a missing (null) label stays missing.
    if (value != null && value.isEmpty()) {
      setProperty("customLabelPulse", getDefaultCustomLabel());
    }
  }

  private static String getDefaultCustomLabel() {
    return "SERVER.DEVICES.GENERICDEVICEPULSE.CUSTOMLABEL";
  }
}
