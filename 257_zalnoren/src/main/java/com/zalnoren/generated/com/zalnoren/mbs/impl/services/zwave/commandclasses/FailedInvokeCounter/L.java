/*
 * Numbers FailedInvokeCounter at 0 and the four names after it up to resetCounters at 4, then the
 * nested NodeFailedInfo group continues at 5.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.FailedInvokeCounter;

public class L {
  /**
   * weaved constants
   */
  public static final int FailedInvokeCounter = 0;
  public static final int addFailedCount = FailedInvokeCounter + 1;
  public static final int checkFailedCount = addFailedCount + 1;
  public static final int getTime = checkFailedCount + 1;
  public static final int resetCounters = getTime + 1;

  /**
   * weaved constants by classname
   */
  
  public class NodeFailedInfo {
    /**
     * Built on resetCounters, the last outer name, so it stays one above it at 4 + 1 = 5.
     */
    public static final int NodeFailedInfo = resetCounters + 1;
  }
}
