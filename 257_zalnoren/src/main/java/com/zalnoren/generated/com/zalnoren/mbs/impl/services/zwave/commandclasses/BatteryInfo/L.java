/*
 * Numbers BatteryInfo as 0 and the six names after it in alphabetical order, so get is 2 and
 * toString is 7; inserting a name between them raises every later value by one.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int BatteryInfo = 0;
  public static final int fillCache = BatteryInfo + 1;
  public static final int get = fillCache + 1;
  public static final int getCommandClass = get + 1;
  public static final int resetFailCounter = getCommandClass + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int store = restore + 1;
  public static final int toString = store + 1;
}
