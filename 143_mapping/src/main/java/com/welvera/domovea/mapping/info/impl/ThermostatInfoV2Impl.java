/*
 * Rewrites several thermostat properties from V1 mapping names to V2 enum names after the base
 * conversion. Each rewrite upper-cases the stored value and looks it up in its mapping enum.
 * Properties that are absent are skipped. Unknown names throw IllegalArgumentException. For
 * MixedThermostat devices, fixedThermostatFeature builds thermostatType from the already converted
 * operatingModeStatusType and operatingModeFormat, so the HVAC encoding and state indication steps
 * must run before it.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.HowToSetTemperatureSetpointEnum;
import com.welvera.domovea.devices.enums.OperatingModeFormatEnum;
import com.welvera.domovea.devices.enums.OperatingModeStatusTypeEnum;
import com.welvera.domovea.devices.enums.TemperatureAdjustingDeltaEnum;
import com.welvera.domovea.devices.enums.ThermostatInstallationTypeEnum;
import com.welvera.domovea.devices.enums.ThermostatTypeEnum;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.EncodingHVACModeMappingV1;
import com.welvera.domovea.mapping.v1.enums.SetPointTemperatureTypeMappingV1;
import com.welvera.domovea.mapping.v1.enums.ShiftingRangeMappingV1;
import com.welvera.domovea.mapping.v1.enums.StateIndicationMappingV1;
import com.welvera.domovea.mapping.v1.enums.ThermostatFeatureMappingV1;
import com.welvera.domovea.mapping.v1.enums.ThermostatTypeMappingV1;

public class ThermostatInfoV2Impl extends DeviceInfoV2Impl {

  public ThermostatInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixeSetpointTemperature();
    fixeThermostatType();
    fixeEncodingHVACMode();
    fixeStateIndication();
    fixeShiftingRange();
    // This step must stay after fixeEncodingHVACMode and fixeStateIndication, because it compares
    // their V2 output with enum names.
    fixedThermostatFeature();
  }

  private void fixedThermostatFeature() {
    // The branch depends on the source device's type string, not on any property.
    if ("MixedThermostat".equals(deviceInfoV1.getType())) {
      ThermostatTypeEnum valueV2 = ThermostatTypeEnum.CUSTOM;
      String operatingModeStatusType = getProperty("operatingModeStatusType");
      String operatingModeFormat = getProperty("operatingModeFormat");
      // NORMAL with a format other than FOUR_TIMES_ONE_BIT gives WELVERA. ADVANCED with a format
      // other than ONE_BYTE gives BERKER. Everything else, including missing values, gives CUSTOM.
      if (OperatingModeStatusTypeEnum.NORMAL.toString().equals(operatingModeStatusType)
          && !OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT.toString().equals(operatingModeFormat)) {
        // For example, NORMAL with ONE_BYTE gives WELVERA, ADVANCED with FOUR_TIMES_ONE_BIT gives
        // BERKER, and NORMAL with FOUR_TIMES_ONE_BIT stays CUSTOM.
        valueV2 = ThermostatTypeEnum.WELVERA;
      } else if (OperatingModeStatusTypeEnum.ADVANCED.toString().equals(operatingModeStatusType)
          && !OperatingModeFormatEnum.ONE_BYTE.toString().equals(operatingModeFormat)) {
        valueV2 = ThermostatTypeEnum.BERKER;
      }
      // For mixed thermostats, thermostatType is always written, replacing any stored value.
      setProperty("thermostatType", valueV2.toString());
    } else {
      String value = getProperty("thermostatType");
      if (value != null) {
        // Other device types only convert an existing thermostatType through
        // ThermostatFeatureMappingV1.
        ThermostatTypeEnum valueV2 = ThermostatFeatureMappingV1
            .valueOf(value.toUpperCase()).evaluateThermostatTypeEnum();
        setProperty("thermostatType", valueV2.toString());
      }
    }
  }

  private void fixeSetpointTemperature() {
    String value = getProperty("howToSetTemperatureSetpoint");
    if (value != null) {
      HowToSetTemperatureSetpointEnum valueV2 = SetPointTemperatureTypeMappingV1
          .valueOf(value.toUpperCase()).evaluateHowToSetTemperatureSetpointEnum();
      setProperty("howToSetTemperatureSetpoint", valueV2.toString());
    }
  }

  private void fixeThermostatType() {
    String value = getProperty("installationType");
    if (value != null) {
      ThermostatInstallationTypeEnum valueV2 = ThermostatTypeMappingV1
          .valueOf(value.toUpperCase()).evaluateThermostatInstallationTypeEnum();
      setProperty("installationType", valueV2.toString());
    }
  }

  private void fixeEncodingHVACMode() {
    OperatingModeFormatEnum valueV2 = null;
    String value = getProperty("TAG_HVAC_OPERATING_MODE_FORMAT");
    if (value != null) {
      // The tag takes precedence over operatingModeFormat. "true" in any case gives
      // FOUR_TIMES_ONE_BIT, and any other text gives ONE_BYTE.
      valueV2 = Boolean.parseBoolean(value) ? OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT
          : OperatingModeFormatEnum.ONE_BYTE;
    } else {
      // This is consulted only when the tag is absent, and it maps through
      // EncodingHVACModeMappingV1.
      value = getProperty("operatingModeFormat");
      if (value != null) {
        valueV2 = EncodingHVACModeMappingV1.valueOf(value.toUpperCase())
            .evaluateOperatingModeFormatEnum();
      }
    }
    // When neither source is present, operatingModeFormat is left as it was.
    if (valueV2 != null) {
      setProperty("operatingModeFormat", valueV2.toString());
    }
  }

  private void fixeStateIndication() {
    String value = getProperty("operatingModeStatusType");
    if (value != null) {
      OperatingModeStatusTypeEnum valueV2 = StateIndicationMappingV1
          .valueOf(value.toUpperCase()).evaluateOperatingModeStatusTypeEnum();
      setProperty("operatingModeStatusType", valueV2.toString());
    }
  }

  private void fixeShiftingRange() {
    String value = getProperty("temperatureAdjustingDelta");
    if (value != null) {
      TemperatureAdjustingDeltaEnum valueV2 = ShiftingRangeMappingV1
          .valueOf(value.toUpperCase()).evaluateTemperatureAdjustingDeltaEnum();
      setProperty("temperatureAdjustingDelta", valueV2.toString());
    }
  }
}
