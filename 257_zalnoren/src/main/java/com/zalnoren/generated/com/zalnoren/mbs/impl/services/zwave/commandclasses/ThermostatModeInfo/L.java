/*
 * Numbers sixteen int constants from 0 to 15, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatModeInfo;

public class L {
  /**
   * Base of the chain; every later value is this plus its distance down the list.
   */
  public static final int ThermostatModeInfo = 0;

  public static final int fillCache = ThermostatModeInfo + 1;

  public static final int getCachedSupportedModes = fillCache + 1;

  public static final int getCommandClass = getCachedSupportedModes + 1;

  public static final int getMode = getCommandClass + 1;

  public static final int getSupportedModes = getMode + 1;

  public static final int isInteroperable = getSupportedModes + 1;

  /**
   * The three is-prefixed fields take 6, 7 and 8 in declaration order; reordering them changes
   * their values, and code compiled against the old numbers keeps them until recompiled.
   */
  public static final int isModeSupported = isInteroperable + 1;

  public static final int isSupportedValue = isModeSupported + 1;

  public static final int parseMode = isSupportedValue + 1;

  public static final int parseSupportedModes = parseMode + 1;

  public static final int resetFailCounter = parseSupportedModes + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int setMode = restore + 1;

  public static final int store = setMode + 1;

  public static final int toString = store + 1;
}
