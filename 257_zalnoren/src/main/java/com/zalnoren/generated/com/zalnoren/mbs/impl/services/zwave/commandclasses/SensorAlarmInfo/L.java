/*
 * Numbers eleven int constants from 0 to 10, each one more than the field above it; the values are
 * unique only inside this class, since the other classes named L in sibling packages also start at
 * 0.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.SensorAlarmInfo;

public class L {
  public static final int SensorAlarmInfo = 0;

  public static final int fillCache = SensorAlarmInfo + 1;

  public static final int getAlarm = fillCache + 1;

  public static final int getCachedSupportedTypes = getAlarm + 1;

  public static final int getCommandClass = getCachedSupportedTypes + 1;

  public static final int getSupportedTypes = getCommandClass + 1;

  public static final int parseSupportedTypes = getSupportedTypes + 1;

  public static final int resetFailCounter = parseSupportedTypes + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int store = restore + 1;

  public static final int toString = store + 1;
}
