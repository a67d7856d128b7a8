/*
 * Numbers fourteen names from ClimateControlScheduleInfo at 0 to toString at 13, each defined as
 * the previous plus one, so the declaration order is the numbering. These are compile-time
 * constants that Java copies into the code using them, so that code sees a renumbering only after
 * it is recompiled.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int ClimateControlScheduleInfo = 0;
  public static final int createSetPayload = ClimateControlScheduleInfo + 1;
  public static final int fillCache = createSetPayload + 1;
  public static final int getChangeCounter = fillCache + 1;
  public static final int getCommandClass = getChangeCounter + 1;
  public static final int getDaySchedule = getCommandClass + 1;
  public static final int getOverride = getDaySchedule + 1;
  public static final int parseReportPayload = getOverride + 1;
  public static final int resetFailCounter = parseReportPayload + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int setDaySchedule = restore + 1;
  public static final int setOverride = setDaySchedule + 1;
  public static final int store = setOverride + 1;
  public static final int toString = store + 1;
}
