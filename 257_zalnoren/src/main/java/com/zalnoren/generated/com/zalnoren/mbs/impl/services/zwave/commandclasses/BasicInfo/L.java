/*
 * Numbers nine names from BasicInfo at 0 to toString at 8, each one more than the one before it;
 * the other L classes also start at 0, so these values are unique only within this class.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int BasicInfo = 0;
  public static final int fillCache = BasicInfo + 1;
  public static final int get = fillCache + 1;
  public static final int getCommandClass = get + 1;
  public static final int resetFailCounter = getCommandClass + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int set = restore + 1;
  public static final int store = set + 1;
  public static final int toString = store + 1;
}
