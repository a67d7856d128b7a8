package com.zalnoren.mbs.services.userpromptcondition;

/**
 * Supplies the permission text and the custom &key; values for prompt messages. Registered
 * customizers are asked in registration order; the first one that returns a non-null permission
 * info is kept for the prompt and also resolves its custom keys. Its result replaces the prompt
 * message and is then scanned for keys, so it may contain &app.name;, &perm.info; or custom keys.
 * Returning null passes the prompt on to the next customizer. While the manager resolves
 * &perm.info;, a permInfo taken from the group part of the catalog name takes precedence over this
 * method. Keys that no chosen customizer resolves are shown back quoted as they were written, and
 * unknown % keys show as their bare name.
 */
public interface UserPromptConditionPermissionCustomizer {
  /**
   * Returns the localized permission information for the provided
   * <code>UserPromptConditionCustomizerContext</code>.
   *
   * <p>
   * It has the same effect as a <code>String</code> key which name starts with
   * <code>%</code> sign in the UPC message string format.
   *
   * <p>
   * All permissions should be registered through OSGi
   * Manifest mechanism.
   * <b>WARNING: You must be sure that you add all the packages into the
   * Platform packages runtime properties.</b>
   *
   * <p>
   * The permission information representation will be placed within '
   * <code>'</code> sign (quote).
   *
   * <p>
   * For example in the following implementation to have the permission quote
   * implementation you must set the following UPC message in your Manifest:
   * <blockquote> <code>Some text, permission quoted &amp;permission.quote;, id &amp;id;</code>
   * </blockquote>
   * Or using <code>UserPromptConditionFactory</code>'s method
   * <code>getUserPromptCondition(Bundle , Permission , String )</code>
   * <blockquote> <code>factory.getUserPromptCondition(bundle, permission,
   * "Some text, permission quoted &amp;permission.quote;, id &amp;id;");</code>
   * </blockquote>
   *
   * <pre>
   *    String permInfo;
   *
   *    if (perm instanceof ServicePermission) {
   *      ArrayList registerStringList = Platform.getRegisterStringList(perm.getName() );
   *      permInfo = bundle.getResources().getString("%application") +
   *         " wants to " + registerStringList.get(0) + " service " +
   *         bundle.getResources().getString(((ClientBundle) registerStringList.get(1)).getFileName());
   *
   *    } else if (perm instanceof PropertyPermission) {
   *      ArrayList registerStringList = Platform.getRegisterStringList(perm.getName() );
   *      permInfo = bundle.getResources().getString("%application") +
   *         " wants to " + registerStringList.get(0) + " property "
   *         + ((ClientBundle) registerStringList.get(1)).getFileName();
   *
   *    } else if (perm instanceof SocketPermission) {
   *      ArrayList keyValueList = Platform.getRegisterStringList(perm.getName() );
   *      Integer connectStatus = Platform.connectToHost(
   *         (String)keyValueList.get(1), ((Integer) keyValueList.get(2)).intValue());
   *      permInfo = bundle.getResources().getString("%unknown.permission");
   *      String host = ( (String) keyValueList.get(1));
   *
   *      if (connectStatus == Platform.CONNECTION_REFUSED_STATUS) {
   *        permInfo += ". " + bundle.getResources().getString("%application") + " wants to "
   *        + " bypass the firewall permission! Host '" + host + "' is behind the firewall!";
   *      }
   *    } else {
   *      permInfo = bundle.getResources().getString("%unknown.permission");
   *    }
   *
   *    return permInfo;
   * </pre>
   *
   * @param customizerContext
   *          the <code>UserPromptConditionCustomizerContext</code> instance for
   *          which the localized permission information should be provided.
   *
   * @return <code>a localized permission information</code> if supported, or
   *         <code>null</code> if not.
   *
   * @see UserPromptConditionCustomizerContext
   */
  public String getLocalizedPermissionInfo(
    UserPromptConditionCustomizerContext customizerContext);

  /**
   * Returns the string representation of the provided custom
   * &amp;<i>customKey</i>; which name follows the &amp; sign.
   *
   * <p>
   * Avoids recurrent keys.
   *
   * <p>
   * Implement the same effect as a <code>String</code> key which name starts
   * with <code>%</code> sign in the UPC message string format.
   *
   * <p>
   * Is be able to return a localized string for the specified custom key.
   *
   * <p>
   * The permission information representation will be placed within ' <code>'</code> sign (quote).
   *
   * <p>
   * For example in the following example to have the permission quote
   * implementation you must set the following UPC message in your Manifest:
   * <blockquote> <code>Some text, permission quoted &amp;permission.quote;, id &amp;id;</code>
   * </blockquote>
   *
   * @param customizerContext
   *          the <code>UserPromptConditionCustomizerContext</code> instance for
   *          which the localized permission information should be provided.
   *
   * @param customKey
   *          the key for which the message will be localized. For example if
   *          the message is: <pre> Some text, permission quoted &amp;permission.quote;,
   *          id &amp;id; </pre> Then when your customizer is called from the
   *          UPC infrastructure to localize the &amp;id; key it
   *          will be called with customKey="id".
   *
   * @return <code>a localized customKey representation</code> if supported, or
   *         <code>null</code> if not.
   *
   * @see UserPromptConditionCustomizerContext
   */
  public String getLocalizedCustomKey(
    UserPromptConditionCustomizerContext customizerContext, String customKey);
}
