/*
 * Numbers twelve names from DoorLockInfo at 0 to toString at 11, each value one more than the one
 * above. The alphabetical order puts getCachedConfiguration at 2 ahead of getCommandClass at 3,
 * and setConfiguration at 8 ahead of setState at 9.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int DoorLockInfo = 0;
  public static final int fillCache = DoorLockInfo + 1;
  public static final int getCachedConfiguration = fillCache + 1;
  public static final int getCommandClass = getCachedConfiguration + 1;
  public static final int getConfiguration = getCommandClass + 1;
  public static final int getState = getConfiguration + 1;
  public static final int resetFailCounter = getState + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int setConfiguration = restore + 1;
  public static final int setState = setConfiguration + 1;
  public static final int store = setState + 1;
  public static final int toString = store + 1;
}
