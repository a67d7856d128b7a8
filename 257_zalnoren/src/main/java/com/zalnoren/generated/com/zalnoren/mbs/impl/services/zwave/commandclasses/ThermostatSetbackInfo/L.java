/*
 * Numbers nine int constants from 0 to 8, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetbackInfo;

public class L {
  public static final int ThermostatSetbackInfo = 0;

  public static final int fillCache = ThermostatSetbackInfo + 1;

  public static final int getCommandClass = fillCache + 1;

  public static final int getSetback = getCommandClass + 1;

  public static final int resetFailCounter = getSetback + 1;

  public static final int restore = resetFailCounter + 1;

  /**
   * Follows restore at 5, giving 6, and is itself the base for store at 7.
   */
  public static final int setSetback = restore + 1;

  public static final int store = setSetback + 1;

  public static final int toString = store + 1;
}
