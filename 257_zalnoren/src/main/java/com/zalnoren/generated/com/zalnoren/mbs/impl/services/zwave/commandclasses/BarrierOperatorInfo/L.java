/*
 * Numbers BarrierOperatorInfo as 0 and each following name one higher than the one above it,
 * ending with toString at 13. All are static final ints with constant initializers, so Java copies
 * their values into the code that uses them, and that code must be recompiled after any
 * renumbering.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.BarrierOperatorInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int BarrierOperatorInfo = 0;
  public static final int fillCache = BarrierOperatorInfo + 1;
  public static final int getCachedSupportedSignalingSubsystemTypes = fillCache + 1;
  public static final int getCommandClass = getCachedSupportedSignalingSubsystemTypes + 1;
  public static final int getSignalingSubsystemState = getCommandClass + 1;
  public static final int getState = getSignalingSubsystemState + 1;
  public static final int getSupportedSignalingSubsystemTypes = getState + 1;
  public static final int parseSupportedTypes = getSupportedSignalingSubsystemTypes + 1;
  public static final int resetFailCounter = parseSupportedTypes + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int setSignalingSubsystemState = restore + 1;
  public static final int setState = setSignalingSubsystemState + 1;
  public static final int store = setState + 1;
  public static final int toString = store + 1;
}
