package com.zalnoren.mbs.services.userpromptcondition;

import org.osgi.framework.Bundle;

/**
 * Used by administrative applications to set/get constraint levels from the
 * storage
 */
public interface UserPromptConditionStore {
  /** The prompt will always be shown in this situation */
  public static final int USER = -1;
  /** The permission will always be granted in this situation */
  public static final int ALLOW = 6;
  /** The permission will never be granted in this situation */
  public static final int NEVER = 7;
  
  /**
   * Sets the constraint level to the store so that it can
   * be used afterwards when checking a permission by the security mechanism.
   * The stored answer can be obtained later by using the
   * user prompts infrastructure if constraints are supported
   * 
   * @param bundle the bundle whose constraint should be set
   * @param upcMessage the user prompt condition message
   * @param permissionType the type of the permission whose
   *   constraint should be set
   * @param target the target of the permission whose constraint
   *   has to be set (can be <code>null</code> if irrelevant)
   * @param actions the actions of the permission whose constraint
   *   has to be set (can be <code>null</code> if irrelevant)
   * @param value the constraint level to be set
   *   (can be one of :<ul>
   *   <li> USER</li>
   *   <li> ONESHOT_YES</li>
   *   <li> ONESHOT_NO</li>
   *   <li> ONESHOT_NEVER</li>
   *   <li> SESSION_YES</li>
   *   <li> SESSION_NO</li>
   *   <li> SESSION_NEVER</li>
   *   <li> ALLOW</li>
   *   <li> NEVER</ul>
   */
  void setAnswer(Bundle bundle, String upcMessage, String permissionType, 
      String target, String actions, int value);
  /**
   * Retrieves the constraint answer for the given permission and bundle. 
   * If constraints are 
   * discarded this will always return USER.
   * 
   * @param bundle the bundle whose constraint should be returned
   * @param upcMessage the user prompt condition message
   * @param permissionType the type of the permission
   * @param target the target of the permission
   * @param actions the actions of the permission
   * @return one of the possible values: ONESHOT_YES, ONESHOT_NO,
   *   ONESHOT_NEVER, SESSION_YES, SESSION_NO, SESSION_NEVER, ALLOW,
   *   NEVER, USER
   */
  int getAnswer(Bundle bundle, String upcMessage, String permissionType, 
      String target, String actions);

}
