/*
 * Counts from BinarySensorInfo at 0 to toString at 7, each value one more than the previous.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySensorInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int BinarySensorInfo = 0;
  public static final int fillCache = BinarySensorInfo + 1;
  public static final int get = fillCache + 1;
  public static final int getCommandClass = get + 1;
  public static final int resetFailCounter = getCommandClass + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int store = restore + 1;
  public static final int toString = store + 1;

  /**
   * weaved constants by classname
   */
  
  public class BinarySensorReportImpl {
    /**
     * The nested class keeps counting from the outer list, giving 7 + 1 = 8; it is built on
     * toString, the last outer constant, which keeps it distinct from every outer value.
     */
    public static final int BinarySensorReportImpl = toString + 1;
  }
}
