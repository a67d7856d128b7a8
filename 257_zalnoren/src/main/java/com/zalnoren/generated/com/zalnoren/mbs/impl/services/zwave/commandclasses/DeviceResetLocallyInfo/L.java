/*
 * Numbers seven names consecutively from DeviceResetLocallyInfo at 0 to toString at 6; the same
 * values appear in the other L classes, so a value identifies a name only within this class.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.DeviceResetLocallyInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int DeviceResetLocallyInfo = 0;
  public static final int fillCache = DeviceResetLocallyInfo + 1;
  public static final int getCommandClass = fillCache + 1;
  public static final int resetFailCounter = getCommandClass + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int store = restore + 1;
  public static final int toString = store + 1;
}
