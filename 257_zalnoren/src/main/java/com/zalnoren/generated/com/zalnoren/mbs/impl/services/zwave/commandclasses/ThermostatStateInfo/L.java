/*
 * Numbers nine int constants from 0 to 8, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatStateInfo;

public class L {
  public static final int ThermostatStateInfo = 0;

  public static final int fillCache = ThermostatStateInfo + 1;

  public static final int getCommandClass = fillCache + 1;

  public static final int getState = getCommandClass + 1;

  /**
   * parseState is 4, the same value it holds in ThermostatFanStateInfo's L, since both chains list
   * their fields in the same order.
   */
  public static final int parseState = getState + 1;

  public static final int resetFailCounter = parseState + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int store = restore + 1;

  public static final int toString = store + 1;
}
