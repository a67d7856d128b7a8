/*
 * Numbers ten names from ClockInfo at 0 to validateValues at 9, each one more than the name before
 * it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ClockInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int ClockInfo = 0;
  public static final int fillCache = ClockInfo + 1;
  public static final int get = fillCache + 1;
  public static final int getCommandClass = get + 1;
  public static final int resetFailCounter = getCommandClass + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int set = restore + 1;
  public static final int store = set + 1;
  public static final int toString = store + 1;
  /**
   * validateValues sorts after toString, so it follows it and takes the highest value, 8 + 1 = 9.
   */
  public static final int validateValues = toString + 1;
}
