/*
 * Numbers twelve int constants from 0 to 11, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetPointInfo;

public class L {
  public static final int ThermostatSetPointInfo = 0;

  public static final int fillCache = ThermostatSetPointInfo + 1;

  public static final int getCachedSupportedTypes = fillCache + 1;

  public static final int getCommandClass = getCachedSupportedTypes + 1;

  public static final int getSetPoint = getCommandClass + 1;

  public static final int getSupportedTypes = getSetPoint + 1;

  public static final int parseSupportedTypes = getSupportedTypes + 1;

  public static final int resetFailCounter = parseSupportedTypes + 1;

  public static final int restore = resetFailCounter + 1;

  /**
   * setSetPoint is 9, counted from restore at 8; every field below it would move up by one if a
   * field were added above.
   */
  public static final int setSetPoint = restore + 1;

  public static final int store = setSetPoint + 1;

  public static final int toString = store + 1;
}
