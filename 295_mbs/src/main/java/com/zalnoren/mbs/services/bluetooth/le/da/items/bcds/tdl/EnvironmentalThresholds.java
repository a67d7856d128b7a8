/*
 * Holds minimum and maximum thresholds for temperature, humidity and pressure as a value object
 * with final fields and no setters, which UserpageService reads and writes. Every bound is boxed
 * and may be null, and equality and hashing cover all six bounds with null-safe logic. To replace
 * a single bound, construct a new instance.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/** Configuration of the environmental thresholds. */
@Version("1.0.0")
public class EnvironmentalThresholds {

  private static final String NAME_TEMPERATURE_MIN_THRESHOLD = "temperatureMinThreshold";
  private static final String NAME_TEMPERATURE_MAX_THRESHOLD = "temperatureMaxThreshold";
  private static final String NAME_HUMIDITY_MIN_THRESHOLD = "humidityMinThreshold";
  private static final String NAME_HUMIDITY_MAX_THRESHOLD = "humidityMaxThreshold";
  private static final String NAME_PRESSURE_MIN_THRESHOLD = "pressureMinThreshold";
  private static final String NAME_PRESSURE_MAX_THRESHOLD = "pressureMaxThreshold";

  /**
   * Temperature and pressure bounds are Float, while humidity bounds are Integer. The constructor
   * does no null check and does not check that a minimum is not above its maximum, so any
   * combination is kept as given.
   */
  private final Float temperatureMinThreshold;
  private final Float temperatureMaxThreshold;
  private final Integer humidityMinThreshold;
  private final Integer humidityMaxThreshold;
  private final Float pressureMinThreshold;
  private final Float pressureMaxThreshold;

  /**
   * The six names match the parameters one for one and in order, so a change to the parameter list
   * must be mirrored here.
   */
  @Constructor(
      value = {
        NAME_TEMPERATURE_MIN_THRESHOLD,
        NAME_TEMPERATURE_MAX_THRESHOLD,
        NAME_HUMIDITY_MIN_THRESHOLD,
        NAME_HUMIDITY_MAX_THRESHOLD,
        NAME_PRESSURE_MIN_THRESHOLD,
        NAME_PRESSURE_MAX_THRESHOLD
      })
  public EnvironmentalThresholds(
      Float temperatureMinThreshold,
      Float temperatureMaxThreshold,
      Integer humidityMinThreshold,
      Integer humidityMaxThreshold,
      Float pressureMinThreshold,
      Float pressureMaxThreshold) {
    this.temperatureMinThreshold = temperatureMinThreshold;
    this.temperatureMaxThreshold = temperatureMaxThreshold;
    this.humidityMinThreshold = humidityMinThreshold;
    this.humidityMaxThreshold = humidityMaxThreshold;
    this.pressureMinThreshold = pressureMinThreshold;
    this.pressureMaxThreshold = pressureMaxThreshold;
  }

  @Description("The minimal temperature threshold.")
  public Float getTemperatureMinThreshold() {
    return temperatureMinThreshold;
  }

  @Description("The maximal temperature threshold.")
  public Float getTemperatureMaxThreshold() {
    return temperatureMaxThreshold;
  }

  @Description("The minimal humidity threshold.")
  public Integer getHumidityMinThreshold() {
    return humidityMinThreshold;
  }

  @Description("The maximal humidity threshold.")
  public Integer getHumidityMaxThreshold() {
    return humidityMaxThreshold;
  }

  @Description("The minimal pressure threshold.")
  public Float getPressureMinThreshold() {
    return pressureMinThreshold;
  }

  @Description("The maximal pressure threshold.")
  public Float getPressureMaxThreshold() {
    return pressureMaxThreshold;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof EnvironmentalThresholds) {
      EnvironmentalThresholds another = (EnvironmentalThresholds) obj;
      // Every field pair goes through compareObjects. Two instances are equal only when each bound
      // is either null in both or equal by value in both.
      return compareObjects(temperatureMinThreshold, another.temperatureMinThreshold)
          && compareObjects(temperatureMaxThreshold, another.temperatureMaxThreshold)
          && compareObjects(humidityMinThreshold, another.humidityMinThreshold)
          && compareObjects(humidityMaxThreshold, another.humidityMaxThreshold)
          && compareObjects(pressureMinThreshold, another.pressureMinThreshold)
          && compareObjects(pressureMaxThreshold, another.pressureMaxThreshold);
    }

    return false;
  }

  @Override
  public int hashCode() {
    final int hashCodeMultiplier = 31;
    // Starts from 31 plus the first field's hash, then folds in each later field as 31 times the
    // running value plus that field's hash, using 0 for null. With all six null the steps give 31,
    // 961, 29791, 923521, 28629151 and 887503681. Non-null values can push the product past int
    // range, where Java wraps around silently.
    int hashCode = hashCodeMultiplier + (temperatureMinThreshold != null ? temperatureMinThreshold.hashCode() : 0);
    hashCode = hashCodeMultiplier * hashCode + (temperatureMaxThreshold != null
        ? temperatureMaxThreshold.hashCode()
        : 0);
    hashCode = hashCodeMultiplier * hashCode + (humidityMinThreshold != null ? humidityMinThreshold.hashCode() : 0);
    hashCode = hashCodeMultiplier * hashCode + (humidityMaxThreshold != null ? humidityMaxThreshold.hashCode() : 0);
    hashCode = hashCodeMultiplier * hashCode + (pressureMinThreshold != null ? pressureMinThreshold.hashCode() : 0);
    hashCode = hashCodeMultiplier * hashCode + (pressureMaxThreshold != null ? pressureMaxThreshold.hashCode() : 0);
    return hashCode;
  }

  /**
   * Returns true for the same reference, including both null. Otherwise it defers to obj1.equals
   * when obj1 is non-null, and returns false when only obj1 is null. For example, (null, 5) and
   * (5, null) both give false, and Float.equals treats two NaN values as equal.
   */
  private boolean compareObjects(Object obj1, Object obj2) {
    if (obj1 == obj2) {
      return true;
    }

    if (obj1 != null) {
      return obj1.equals(obj2);
    }

    return false;
  }
}
