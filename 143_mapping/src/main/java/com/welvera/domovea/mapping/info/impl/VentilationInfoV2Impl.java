/*
 * Converts ventilation properties after the base conversion. The fan selection and indication
 * types are mapped to V2 enum names, isTurboEnabled becomes boolean text, and turboDuration goes
 * from h:m:s to seconds. In percentage mode, the speed counts are rescaled to percent. fixeSpeed
 * must run after the two enum steps, because it parses their output directly with
 * FanSelectionTypeEnum and FanIndicationTypeEnum.valueOf.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.FanIndicationTypeEnum;
import com.welvera.domovea.devices.enums.FanSelectionTypeEnum;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.FanIndicationTypeEnumMappingV1;
import com.welvera.domovea.mapping.v1.enums.FanSelectionTypeEnumMappingV1;

public class VentilationInfoV2Impl extends DeviceInfoV2Impl {

  public VentilationInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixeFanSelectionTypeEnum();
    fixeFanIndicationTypeEnum();
    fixeIsTurboEnabled();
    fixeTimerDuration();
    fixeSpeed();
  }

  private void fixeFanSelectionTypeEnum() {
    String value = getProperty("fanLevelSelectionType");
    if (value != null) {
      FanSelectionTypeEnum type = FanSelectionTypeEnumMappingV1.valueOf(value.toUpperCase())
          .evaluateFanSelectionType();
      setProperty("fanLevelSelectionType", type.toString());
    }
  }

  private void fixeFanIndicationTypeEnum() {
    String value = getProperty("fanLevelIndicationType");
    if (value != null) {
      FanIndicationTypeEnum type = FanIndicationTypeEnumMappingV1.valueOf(value.toUpperCase())
          .evaluateFanIndicationType();
      setProperty("fanLevelIndicationType", type.toString());
    }
  }

  private void fixeIsTurboEnabled() {
    String value = getProperty("isTurboEnabled");
    if (value != null) {
      // Only "DISABLED", in any case, gives false. Any other value, including an empty one, gives
      // true.
      Boolean enable = !"DISABLED".equalsIgnoreCase(value);
      setProperty("isTurboEnabled", enable.toString());
    }
  }

  private void fixeTimerDuration() {
    String value = getProperty("turboDuration");
    if (value != null) {
      Integer duration = durationConvert(value);
      // A malformed duration becomes "0" rather than being left unchanged.
      setProperty("turboDuration", duration.toString());
    }
  }

  private static Integer durationConvert(String duration) {
    // The result is 0 unless there are exactly three colon-separated parts. "01:30:15" gives
    // (1*60+30)*60+15 = 5415 seconds, and "90" gives 0. A non-numeric part throws
    // NumberFormatException.
    Integer result = 0;
    String[] components = duration.split(":");
    if (components.length == 3) {
      result =
          (Integer.parseInt(components[0]) * 60 + Integer.parseInt(components[1])) * 60
              + Integer.parseInt(components[2]);
    }

    return result;
  }

  private void fixeSpeed() {
    FanSelectionTypeEnum fanSelectionType;
    FanIndicationTypeEnum fanIndicationType;
    String sNumberOfSpeed;
    String sTurboSpeed;
    String sFanSelectionType;
    String sFanIndicationType;

    sFanSelectionType = getProperty("fanLevelSelectionType");
    sFanIndicationType = getProperty("fanLevelIndicationType");
    fanSelectionType = sFanSelectionType == null ? null
        : FanSelectionTypeEnum.valueOf(sFanSelectionType);
    fanIndicationType = sFanIndicationType == null ? null
        : FanIndicationTypeEnum.valueOf(sFanIndicationType);
    // Both counts are read before fixeSpeedInternalInPercentageMode overwrites numberOfSpeed, so
    // the turbo ratio uses the original count.
    sNumberOfSpeed = getProperty("numberOfSpeed");
    sTurboSpeed = getProperty("turboSpeed");

    if (isPercentageMode(fanSelectionType, fanIndicationType)) {
      fixeSpeedInternalInPercentageMode(sNumberOfSpeed, sTurboSpeed);
    }
  }

  private boolean isPercentageMode(FanSelectionTypeEnum fanSelectionType,
      FanIndicationTypeEnum fanIndicationType) {

    // Percentage mode needs two things. The selection must be absent or PERCENTAGE. The indication
    // must be absent, PERCENTAGE or NO_INDICATION.
    return (fanSelectionType == null
        || FanSelectionTypeEnum.PERCENTAGE.equals(fanSelectionType))
        && (fanIndicationType == null
            || FanIndicationTypeEnum.PERCENTAGE.equals(fanIndicationType)
            || FanIndicationTypeEnum.NO_INDICATION.equals(fanIndicationType));
  }

  private void fixeSpeedInternalInPercentageMode(String sNumberOfSpeed, String sTurboSpeed) {
    int numberOfSpeed;
    int turboSpeed;

    int turboSpeedAsPercentage;

    if (sNumberOfSpeed != null) {
      // In percentage mode the full range is 100, whatever the original count was.
      setProperty("numberOfSpeed", "100");

      if (sTurboSpeed != null) {
        numberOfSpeed = Integer.parseInt(sNumberOfSpeed);
        turboSpeed = Integer.parseInt(sTurboSpeed);

        // Turbo becomes its share of the original count. For example, 3 speeds with turbo 2 gives
        // round(66.67) = 67. A count of 0 makes the float division infinite, which Math.round caps
        // at Integer.MAX_VALUE, or NaN when turbo is also 0, which rounds to 0.
        turboSpeedAsPercentage = Math.round(turboSpeed * 100.0F / numberOfSpeed);

        setProperty("turboSpeed", Integer.toString(turboSpeedAsPercentage));
      }

    } else if (sTurboSpeed != null) {
      // With no speed count, a present turbo speed is set to the full 100 percent.
      setProperty("turboSpeed", "100");
    }
  }
}
