/*
 * Numbers twenty-three names, from ColorSwitchInfo at 0 through writeByteArray at 22, each one
 * more than the line above it. After the first, the names run alphabetically and that order fixes
 * the count: toString is 17 and the four validate names fill 18 to 21.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.ColorSwitchInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int ColorSwitchInfo = 0;
  public static final int convertDuration = ColorSwitchInfo + 1;
  public static final int fillCache = convertDuration + 1;
  public static final int getAllColors = fillCache + 1;
  public static final int getCachedSupportedColors = getAllColors + 1;
  public static final int getColor = getCachedSupportedColors + 1;
  public static final int getCommandClass = getColor + 1;
  public static final int getSupportedColors = getCommandClass + 1;
  public static final int isDurationSupported = getSupportedColors + 1;
  public static final int readByteArray = isDurationSupported + 1;
  public static final int resetFailCounter = readByteArray + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int setColor = restore + 1;
  public static final int setColors = setColor + 1;
  public static final int startLevelChange = setColors + 1;
  public static final int stopLevelChange = startLevelChange + 1;
  public static final int store = stopLevelChange + 1;
  public static final int toString = store + 1;
  /**
   * These follow toString only because they sort after it; inserting any name before them, such as
   * a new getter, pushes validateColor from 18 to 19 and moves every later value along by one.
   */
  public static final int validateColor = toString + 1;
  public static final int validateColorId = validateColor + 1;
  public static final int validateNumberOfColorComponets = validateColorId + 1;
  public static final int validateTransitionDuration = validateNumberOfColorComponets + 1;
  public static final int writeByteArray = validateTransitionDuration + 1;
}
