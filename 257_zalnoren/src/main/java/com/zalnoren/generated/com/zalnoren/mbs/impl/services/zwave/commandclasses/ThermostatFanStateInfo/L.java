/*
 * Numbers nine int constants from 0 to 8, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanStateInfo;

public class L {
  /**
   * ThermostatStateInfo's L also runs 0 to 8, so a bare number does not show which class it came
   * from.
   */
  public static final int ThermostatFanStateInfo = 0;

  public static final int fillCache = ThermostatFanStateInfo + 1;

  public static final int getCommandClass = fillCache + 1;

  public static final int getState = getCommandClass + 1;

  public static final int parseState = getState + 1;

  public static final int resetFailCounter = parseState + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int store = restore + 1;

  public static final int toString = store + 1;
}
