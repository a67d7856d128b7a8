/*
 * Numbers eighteen int constants from 0 to 17, each one greater than the field before it, so every
 * name here has its own value.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.WakeUpInfo;

public class L {
  public static final int WakeUpInfo = 0;

  /**
   * The three do-prefixed fields come first after the base and take 1, 2 and 3, which pushes
   * fillCache to 4.
   */
  public static final int doGetWakeUpInterval = WakeUpInfo + 1;

  public static final int doSendWakeUpNoMoreInfo = doGetWakeUpInterval + 1;

  public static final int doSetWakeUpInterval = doSendWakeUpNoMoreInfo + 1;

  public static final int fillCache = doSetWakeUpInterval + 1;

  public static final int getCachedWakeUpInterval = fillCache + 1;

  public static final int getCommandClass = getCachedWakeUpInterval + 1;

  public static final int getWakeUpInterval = getCommandClass + 1;

  public static final int resetFailCounter = getWakeUpInterval + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int restoreWakeUpIntervalReport = restore + 1;

  public static final int sendWakeUpNoMoreInfo = restoreWakeUpIntervalReport + 1;

  public static final int setCache = sendWakeUpNoMoreInfo + 1;

  public static final int setWakeUpInterval = setCache + 1;

  public static final int store = setWakeUpInterval + 1;

  public static final int storeWakeUpV1IntervalReport = store + 1;

  /**
   * storeWakeUpV2IntervalReport is 16, one past its V1 counterpart at 15, and toString closes the
   * chain at 17.
   */
  public static final int storeWakeUpV2IntervalReport = storeWakeUpV1IntervalReport + 1;

  public static final int toString = storeWakeUpV2IntervalReport + 1;
}
