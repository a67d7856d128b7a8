/*
 * Numbers eleven names alphabetically from BinarySwitchInfo at 0 to toString at 10, each one above
 * the name before it, with off at 3 and on at 4 following the alphabetical order of the names.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySwitchInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int BinarySwitchInfo = 0;
  public static final int fillCache = BinarySwitchInfo + 1;
  public static final int getCommandClass = fillCache + 1;
  public static final int off = getCommandClass + 1;
  public static final int on = off + 1;
  public static final int resetFailCounter = on + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int setOnOff = restore + 1;
  public static final int status = setOnOff + 1;
  public static final int store = status + 1;
  public static final int toString = store + 1;
}
