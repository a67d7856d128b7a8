/*
 * Exposes a read-only summary reported with a device's logging. It gives the readings that broke
 * the environmental, shock and tilt thresholds, counters of periodic, shock and tilt violations, a
 * flag for each violation kind, and sensor self-test results. UserpageService returns it from
 * getLoggingSummary, and neither interface offers a setter for it.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/** The logging summary. */
@Version("1.0.0")
@ProviderType
public interface LoggingSummary {

  /**
   * Pressure and temperature readings are float and humidity readings are int, matching the Float
   * and Integer bounds in EnvironmentalThresholds.
   */
  @Description("The pressure value that violated the configured minimal pressure threshold.")
  public float getPressureMin();

  @Description("The pressure value that violated the configured maximal pressure threshold.")
  public float getPressureMax();

  @Description("The temperature value that violated the configured minimal temperature threshold.")
  public float getTemperatureMin();

  @Description("The temperature value that violated the configured maximal temperature threshold.")
  public float getTemperatureMax();

  @Description("The humidity value that violated the configured minimal humidity threshold.")
  public int getHumidityMin();

  @Description("The humidity value that violated the configured maximal humidity threshold.")
  public int getHumidityMax();

  /**
   * The three counters are kept apart from the boolean flags below, which only say whether a kind
   * of violation occurred.
   */
  @Description("The total number of periodic violations.")
  public int getPeriodicViolationCounter();

  @Description("The total number of shock violations.")
  public int getShockViolationCounter();

  /**
   * Shock energy and acceleration pair with the energy and acceleration thresholds in
   * AlgoThresholds, and getTiltMax pairs with its Integer tilt threshold.
   */
  @Description("The shock energy shock value.")
  public float getShockEnergy();

  @Description("The acceleration shock value that violated the configured acceleration shock threshold.")
  public float getShockAcceleration();

  @Description("The total number of tilt violations.")
  public int getTiltViolationCounter();

  @Description("The tilt value that violated the configured maximal tilt threshold.")
  public int getTiltMax();

  /**
   * Each Getter annotation gives its boolean accessor a property name without the has or is
   * prefix.
   */
  @Getter("pressureViolation")
  @Description("The event flag for pressure violation.")
  public boolean hasPressureViolation();

  @Getter("temperatureViolation")
  @Description("The event flag for temperature violation.")
  public boolean hasTemperatureViolation();

  @Getter("humidityViolation")
  @Description("The event flag for humidity violation.")
  public boolean hasHumidityViolation();

  @Getter("shockViolation")
  @Description("The event flag for shock violation.")
  public boolean hasShockViolation();

  @Getter("tiltViolation")
  @Description("The event flag for tilt violation.")
  public boolean hasTiltViolation();

  @Getter("illuminanceViolation")
  @Description("The event flag for illuminance violation.")
  public boolean hasIlluminanceViolation();

  @Getter("environmentalSensorFailed")
  @Description("The self-test status of the environmental sensor unit.")
  public boolean isEnvironmentalSensorFailed();

  @Getter("accelerometerSensorFailed")
  @Description("The self-test status of the accelerometer sensor unit.")
  public boolean isAccelerometerSensorFailed();

  @Getter("externalFlashFailed")
  @Description("The self-test status of the external flash unit.")
  public boolean isExternalFlashFailed();

  @Getter("temperatureSensorFailed")
  @Description("The self-test status of the temperature sensor unit.")
  public boolean isTemperatureSensorFailed();

  /**
   * The illuminance reading has a violation flag above but no threshold in EnvironmentalThresholds
   * or AlgoThresholds.
   */
  public int getIlluminanceValue();
}
