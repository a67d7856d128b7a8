/*
 * Exposes a wind speed sensor whose decimal reading is held in one field; getWindSpeed returns the
 * same value as getDecimalValue.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.WindSpeedSensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class WindSpeedSensorImpl extends AbstractDecimalSensorImpl implements WindSpeedSensor {

  /**
   * Null until the first set.
   */
  @PropertyReset("windSpeed")
  private Float decimalValue;

  protected WindSpeedSensorImpl(
      String baseUid,
      Map<String, ?> filterProperties,
      ExtendedFunctionalItemFactory<?> factory) {
    super(baseUid, filterProperties, factory);
  }

  @Override
  public Float getWindSpeed() {
    return getDecimalValue();
  }

  @Override
  public Float getDecimalValue() {
    logDebug("getValue : {}", decimalValue);
    return decimalValue;
  }

  @Override
  public void setDecimalValue(Float newValue) {
    final Float oldValue = decimalValue;
    decimalValue = newValue;
    // Fires on every set, even an unchanged value, reporting under the windSpeed property with the
    // previous value.
    fireUpdatedValue("windSpeed", decimalValue, oldValue);
  }
}
