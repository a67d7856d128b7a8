package com.zalnoren.mbs.services.useradmin;

/**
 * The Authorization object represents an authenticated user. 
 * You shall obtain this object when you login through the SimpleLogin object.
 * 
 * @see com.zalnoren.mbs.services.useradmin.SimpleLogin
 *
 */
public interface Authorization extends org.osgi.service.useradmin.Authorization
{
  /**
   * Closes the Authorization object. This method shall be called when the user's 
   * authorization information is no longer needed.
   * 
   * This method <strong>must</strong> be always called. 
   * The invocation of this method closes the user's peculiar session.
   * After invoking this method, you are not able to use this Authorization object any more.
   * 
   * @see com.zalnoren.mbs.services.useradmin.SimpleLogin#login(String, String)
   *
   */
  public void logout();
}
