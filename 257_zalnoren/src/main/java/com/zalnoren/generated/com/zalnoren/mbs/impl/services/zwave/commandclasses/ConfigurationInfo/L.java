/*
 * Numbers sixteen outer names from ConfigurationInfo at 0 to toString at 15, then the nested
 * R2FListener group goes on to 16 and 17, keeping every value in this class distinct.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ConfigurationInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int ConfigurationInfo = 0;
  public static final int fillCache = ConfigurationInfo + 1;
  public static final int getCommandClass = fillCache + 1;
  public static final int getVar = getCommandClass + 1;
  public static final int getVarByte = getVar + 1;
  public static final int getVarInt = getVarByte + 1;
  public static final int getVarShort = getVarInt + 1;
  public static final int getVars = getVarShort + 1;
  public static final int handleReport = getVars + 1;
  public static final int resetFailCounter = handleReport + 1;
  public static final int resetToDefault = resetFailCounter + 1;
  public static final int restore = resetToDefault + 1;
  public static final int setVar = restore + 1;
  public static final int setVars = setVar + 1;
  public static final int store = setVars + 1;
  public static final int toString = store + 1;

  /**
   * weaved constants by classname
   */
  
  public class R2FListener {
    /**
     * Chained to toString so the nested group starts right after it; responseToFollow then becomes
     * 16 + 1 = 17.
     */
    public static final int R2FListener = toString + 1;
    public static final int responseToFollow = R2FListener + 1;
  }
}
