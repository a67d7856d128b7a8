/*
 * Numbers nine int constants from 0 to 8, each one greater than the field before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.TimeParametersInfo;

public class L {
  public static final int TimeParametersInfo = 0;

  public static final int fillCache = TimeParametersInfo + 1;

  public static final int getCommandClass = fillCache + 1;

  public static final int getUTCDateTime = getCommandClass + 1;

  public static final int resetFailCounter = getUTCDateTime + 1;

  public static final int restore = resetFailCounter + 1;

  /**
   * Takes 6 from restore at 5, while getUTCDateTime sits at 3, three steps earlier in the chain.
   */
  public static final int setUTCDateTime = restore + 1;

  public static final int store = setUTCDateTime + 1;

  public static final int toString = store + 1;
}
