package com.zalnoren.mbs.services.userpromptcondition;

/**
 * Called from the User Prompt Condition Factory when a user session has
 * finished.
 *
 */
public interface UserSessionListener {
  /**
   * Called from the user prompt condition factory when a user session has
   * finished.
   * Allows for the service to free up resources used during that session.
   *
   * @param session the user session that has finished
   */
  public void sessionFinished(UserSession session);
}
