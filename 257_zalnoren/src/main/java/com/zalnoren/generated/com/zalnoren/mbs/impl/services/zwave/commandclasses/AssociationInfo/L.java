/*
 * Assigns each name a distinct int, counting up by one from AssociationInfo at 0 through the
 * alphabetically ordered names to toString at 15, and then on through the nested classes to
 * responseToFollow at 19. Every value is built from the one before it, so the chain sets the order
 * and no two values in this class are equal.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int AssociationInfo = 0;
  public static final int fillCache = AssociationInfo + 1;
  public static final int getAssociation = fillCache + 1;
  public static final int getAssociationReal = getAssociation + 1;
  public static final int getCachedGroupings = getAssociationReal + 1;
  public static final int getCommandClass = getCachedGroupings + 1;
  public static final int getGroupings = getCommandClass + 1;
  public static final int getGroupingsReal = getGroupings + 1;
  public static final int getSpecificGroup = getGroupingsReal + 1;
  public static final int handleReport = getSpecificGroup + 1;
  public static final int removeAssociation = handleReport + 1;
  public static final int resetFailCounter = removeAssociation + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int setAssociation = restore + 1;
  public static final int store = setAssociation + 1;
  public static final int toString = store + 1;

  /**
   * weaved constants by classname
   */
  
  public class Res2FollowListener {
    /**
     * The nested classes continue the same count instead of restarting, so Res2FollowListener is
     * 15 + 1 = 16, and a name added anywhere above shifts these values too.
     */
    public static final int Res2FollowListener = toString + 1;
  }
  
  public class AssociationReportImpl {
    public static final int AssociationReportImpl = Res2FollowListener.Res2FollowListener + 1;
  }
  
  public class R2FListener {
    public static final int R2FListener = AssociationReportImpl.AssociationReportImpl + 1;
    public static final int responseToFollow = R2FListener + 1;
  }
}
