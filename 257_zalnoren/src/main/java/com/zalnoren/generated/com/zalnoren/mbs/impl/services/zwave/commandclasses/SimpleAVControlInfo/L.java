/*
 * Numbers thirteen int constants from 0 to 12, each one more than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.SimpleAVControlInfo;

public class L {
  /**
   * Base of the chain, so the values cover 0 to 12 with no gaps.
   */
  public static final int SimpleAVControlInfo = 0;

  public static final int fillCache = SimpleAVControlInfo + 1;

  public static final int getCachedSupportedAVCommands = fillCache + 1;

  public static final int getCommandClass = getCachedSupportedAVCommands + 1;

  public static final int getReportsNumber = getCommandClass + 1;

  public static final int getSupportedAVCommands = getReportsNumber + 1;

  public static final int parseSupportedAVCommands = getSupportedAVCommands + 1;

  public static final int removeZeroBytesInEnd = parseSupportedAVCommands + 1;

  public static final int resetFailCounter = removeZeroBytesInEnd + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int setCommands = restore + 1;

  public static final int store = setCommands + 1;

  /**
   * Last in the chain at 12; a field inserted anywhere above raises this value, and every value
   * below the insertion point, by one.
   */
  public static final int toString = store + 1;
}
