/*
 * Counts nine names from DoorLockLoggingInfo at 0 to toString at 8 by adding one to the previous
 * name; getLoggingRecord is 3 and getSupportedRecordsNumber is 4, and inserting a name before them
 * would shift both.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockLoggingInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int DoorLockLoggingInfo = 0;
  public static final int fillCache = DoorLockLoggingInfo + 1;
  public static final int getCommandClass = fillCache + 1;
  public static final int getLoggingRecord = getCommandClass + 1;
  public static final int getSupportedRecordsNumber = getLoggingRecord + 1;
  public static final int resetFailCounter = getSupportedRecordsNumber + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int store = restore + 1;
  public static final int toString = store + 1;
}
