/*
 * Holds four thresholds as a value object with final fields and no setters. It is the type
 * UserpageService reads and writes for its algo thresholds, so changing one value means building a
 * new instance with the other three copied from the getters.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/** Configuration of the algorithmic thresholds. */
@Version("1.0.0")
public class AlgoThresholds {

  private static final String NAME_ENERGY_THRESHOLD = "energyThreshold";
  private static final String NAME_ACCELERATION_THRESHOLD = "accelerationThreshold";
  private static final String NAME_TIME_ABOVE_THRESHOLD = "timeAboveThreshold";
  private static final String NAME_TILT_THRESHOLD = "tiltThreshold";

  /**
   * Energy and time-above thresholds are primitive floats and always hold a value. The
   * acceleration and tilt thresholds are boxed and may be null, because the constructor stores
   * what it receives without checks.
   */
  private final float energyThreshold;
  private final Float accelerationThreshold;
  private final float timeAboveThreshold;
  private final Integer tiltThreshold;

  /**
   * The names in this array match the constructor parameters one for one and in the same order, so
   * any change to the parameter list must be mirrored here.
   */
  @Constructor(
      value = {
        NAME_ENERGY_THRESHOLD,
        NAME_ACCELERATION_THRESHOLD,
        NAME_TIME_ABOVE_THRESHOLD,
        NAME_TILT_THRESHOLD
      })
  public AlgoThresholds(
      float energyThreshold,
      Float accelerationThreshold,
      float timeAboveThreshold,
      Integer tiltThreshold) {
    this.energyThreshold = energyThreshold;
    this.accelerationThreshold = accelerationThreshold;
    this.timeAboveThreshold = timeAboveThreshold;
    this.tiltThreshold = tiltThreshold;
  }

  @Description("The energy threshold.")
  public float getEnergyThreshold() {
    return energyThreshold;
  }

  @Description("The acceleration threshold.")
  public Float getAccelerationThreshold() {
    return accelerationThreshold;
  }

  @Description("The time-above threshold.")
  public float getTimeAboveThreshold() {
    return timeAboveThreshold;
  }

  @Description("The tilt threshold.")
  public Integer getTiltThreshold() {
    return tiltThreshold;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof AlgoThresholds) {
      AlgoThresholds another = (AlgoThresholds) obj;
      // Primitive fields are compared with ==. Each boxed field counts as equal when both sides
      // are the same reference, which covers both being null, or when it is non-null and equals
      // the other's value.
      return energyThreshold == another.energyThreshold
          && timeAboveThreshold == another.timeAboveThreshold
          && (accelerationThreshold == another.accelerationThreshold
              || (accelerationThreshold != null
                  && accelerationThreshold.equals(another.accelerationThreshold)))
          && (tiltThreshold == another.tiltThreshold
              || (tiltThreshold != null && tiltThreshold.equals(another.tiltThreshold)));
    }

    return false;
  }

  @Override
  public int hashCode() {
    final int hashCodeMultiplier = 31;
    // Folds in energy, time above, acceleration and tilt, in that order, with a null boxed field
    // adding 0. With both floats 0 and both boxed fields null, the steps give 31, 961, 29791 and
    // 923521.
    int hashCode = hashCodeMultiplier + Float.valueOf(energyThreshold).hashCode();
    hashCode = hashCodeMultiplier * hashCode + Float.valueOf(timeAboveThreshold).hashCode();
    hashCode = hashCodeMultiplier * hashCode + (accelerationThreshold != null
        ? accelerationThreshold.hashCode()
        : 0);
    hashCode = hashCodeMultiplier * hashCode + (tiltThreshold != null ? tiltThreshold.hashCode() : 0);
    return hashCode;
  }
}
