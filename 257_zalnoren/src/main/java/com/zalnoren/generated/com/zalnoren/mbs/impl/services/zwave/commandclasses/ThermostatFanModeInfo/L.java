/*
 * Numbers thirteen int constants from 0 to 12, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanModeInfo;

public class L {
  public static final int ThermostatFanModeInfo = 0;

  public static final int fillCache = ThermostatFanModeInfo + 1;

  public static final int getCachedSupportedModes = fillCache + 1;

  public static final int getCommandClass = getCachedSupportedModes + 1;

  public static final int getMode = getCommandClass + 1;

  public static final int getSupportedModes = getMode + 1;

  public static final int parseMode = getSupportedModes + 1;

  /**
   * Derives from parseMode, 6, giving 7; a field inserted between the two without rewriting this
   * expression would also get 7, duplicating this value.
   */
  public static final int parseSupportedModes = parseMode + 1;

  public static final int resetFailCounter = parseSupportedModes + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int setMode = restore + 1;

  public static final int store = setMode + 1;

  public static final int toString = store + 1;
}
