package com.zalnoren.mbs.services.useradmin;

import org.osgi.service.useradmin.User;

/**
 * This interface allows you to get the user's authorization based on user's
 * credentials, assign this authorization to a thread, obtain the
 * authorization assigned to this thread, and finally update or add authorization
 * related information into the SyncUA Repository. 
 * By obtaining the authorization of a particular user you are ready to access 
 * the resources.
 */
public interface SimpleLogin
{
  /**
   * Signifies that the property contains a username of the user that we want to
   * obtain Authorization to.
   * 
   * <p>The value associated with the key is a String.
   * <p>Type: String
   */
  public static final String USERNAME = "username";

  /**
   * Signifies that the property contains a password of the user that we want to
   * obtain Authorisation to.
   * <p>Type: String
   */
  
  public static final String PASSWORD = "password";
  
  /**
   * Identifier of the SHA1 hash.
   */
  public static final String SHA1_HASH = "SHA1";
  
  /**
   * Obtains authorization information associated with the specified user 
   * based on the user name and password. 
   * 
   * If the authentication is successful, this method returns an Authorization 
   * object that provides information about the user's rights and roles.
   * 
   * @param username the name of the user, which is known and authorized by the server.
   * @param password the password of the user.
   * @return Authorization object associated with the specified user.
   * @throws Exception if the authentication fails.
   */
  public Authorization login(String username, String password) throws Exception;

  /**
   * Obtains authorization information associated with the specified user based
   * on the user name and password. 
   * If the authentication is successful, this method returns an Authorization 
   * object that provides information about the user's rights and roles.
   * 
   * @param name the name of the user, which is known and authorized by the server.
   * @param password the password of the user.
   * @param authData the authentication data, additional data parameters used to perform custom authentication and authorization operations.
   * @return Authorization object associated with the specified user.
   * @throws Exception if the authentication fails.
   * @see com.zalnoren.mbs.services.useradmin.Authorization
   */
  public Authorization login(String name, String password, Object authData) throws Exception;

  /**
   * Sets the Authorization object (obtained by invoking the login method) 
   * to associate it with a thread running in user's context.
   * 
   * @param thread the thread running in user's context.
   * @param auth the Authorization object associated with the particular user.
   * @return the authorization previously bound to the thread.
   */
  public Authorization setAuthorization(Object thread, Authorization auth);

  /**
   * Obtains the Authorization object of the user currently running 
   * in the given thread's context.
   * 
   * @return Authorization object associated with the particular user.
   * @param thread the thread in users context.
   */
  public Authorization getAuthorization(Object thread);

  /**
   * Adds authenticating information related to the user into the SyncUA repository. 
   * 
   * @param user the user to whom this information belongs.
   * @param auth an authentication information relevant to the user.
   * Using this string the user can be authenticated afterwards. 
   * - For the case of a user and password this string should be a pair with 
   *   a user name and a password encoded in Base64 (e.g. user:password) 
   * - For HTTP certificates this string should contain a user name and the 
   *   PEM-encoded certificate of that user. 
   */
  public void createCredential(User user, String auth);
}
