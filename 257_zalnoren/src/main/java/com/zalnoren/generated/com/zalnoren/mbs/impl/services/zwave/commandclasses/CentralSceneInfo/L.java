/*
 * Counts from CentralSceneInfo at 0 through toString at 8, each value one more than the name above
 * it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.CentralSceneInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int CentralSceneInfo = 0;
  public static final int fillCache = CentralSceneInfo + 1;
  public static final int getCachedSupportedScenes = fillCache + 1;
  public static final int getCommandClass = getCachedSupportedScenes + 1;
  public static final int getSupportedScenes = getCommandClass + 1;
  public static final int resetFailCounter = getSupportedScenes + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int store = restore + 1;
  public static final int toString = store + 1;

  /**
   * weaved constants by classname
   */
  
  public class NotificationReportImpl {
    /**
     * The nested NotificationReportImpl group keeps the outer count going, so its single constant
     * is toString + 1 = 9; adding an outer name would move it to 10.
     */
    public static final int NotificationReportImpl = toString + 1;
  }
}
