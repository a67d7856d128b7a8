/*
 * Numbers twelve int constants from 0 to 11, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.UserCodeInfo;

public class L {
  public static final int UserCodeInfo = 0;

  /**
   * doGetUserCodesNumber takes 1 and sits before fillCache, so fillCache gets 2 here, while the
   * SensorAlarmInfo and thermostat L classes give it 1.
   */
  public static final int doGetUserCodesNumber = UserCodeInfo + 1;

  public static final int fillCache = doGetUserCodesNumber + 1;

  public static final int getCachedUserCodesNumber = fillCache + 1;

  public static final int getCommandClass = getCachedUserCodesNumber + 1;

  public static final int getUserCode = getCommandClass + 1;

  public static final int getUserCodesNumber = getUserCode + 1;

  public static final int resetFailCounter = getUserCodesNumber + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int setUserCode = restore + 1;

  public static final int store = setUserCode + 1;

  public static final int toString = store + 1;
}
