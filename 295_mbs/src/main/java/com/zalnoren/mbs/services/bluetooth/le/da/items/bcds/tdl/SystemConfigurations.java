/*
 * Holds the measurement time interval and start delay in two final int fields, exchanged through
 * the system configurations property of UserpageService. This class does not fix their units.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/** System configuration. */
@Version("1.0.0")
public class SystemConfigurations {

  private static final String NAME_MEASUREMENT_TIME_INTERVAL = "measurementTimeInterval";
  private static final String NAME_START_DELAY = "startDelay";

  /**
   * Both are primitive ints, so neither can be null, unlike most fields in the threshold classes.
   */
  private final int measurementTimeInterval;
  private final int startDelay;

  /**
   * The names match the two parameters in order.
   */
  @Constructor(
      value = {
        NAME_MEASUREMENT_TIME_INTERVAL,
        NAME_START_DELAY
      })
  public SystemConfigurations(int measurementTimeInterval, int startDelay) {
    this.measurementTimeInterval = measurementTimeInterval;
    this.startDelay = startDelay;
  }

  @Description("The measurement time interval.")
  public int getMeasurementTimeInterval() {
    return measurementTimeInterval;
  }

  @Description("The start delay.")
  public int getStartDelay() {
    return startDelay;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof SystemConfigurations) {
      SystemConfigurations another = (SystemConfigurations) obj;
      return measurementTimeInterval == another.measurementTimeInterval
          && startDelay == another.startDelay;
    }

    return false;
  }

  @Override
  public int hashCode() {
    final int hashCodeMultiplier = 31;
    // Folds both fields with the multiplier 31. An interval of 60 and a delay of 0 give 91 and
    // then 2821.
    int hashCode = hashCodeMultiplier + measurementTimeInterval;
    hashCode = hashCodeMultiplier * hashCode + startDelay;
    return hashCode;
  }
}
