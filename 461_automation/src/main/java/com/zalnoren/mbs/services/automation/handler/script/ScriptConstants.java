/*
 * Holds the string keys for the script condition and script action handlers: one UID for each
 * handler, then the argument and result names that both use.
 */
package com.zalnoren.mbs.services.automation.handler.script;

import org.osgi.annotation.versioning.ProviderType;

/** <p> Constants corresponding to 'Scripting' service instruction handlers. </p>
 * 
 */
@ProviderType
public interface ScriptConstants {

  //
  // HANDLER UIDS
  //

  public static final String SCRIPT_CONDITION_UID              = "condition.Script";

  public static final String SCRIPT_ACTION_UID                 = "action.Script";

  //
  // CONDITION SCRIPT/ACTION SCRIPT
  //

  public static final String SCRIPT_SOURCE              = "source";

  public static final String SCRIPT_EXTERNAL            = "external";

  public static final String SCRIPT_LANGUAGE            = "language"; 

  /**
   * Has the same text as ItemConstants.ARGUMENTS but is declared separately.
   */
  public static final String ARGUMENTS                  = "arguments";

  /**
   * Has the same text as ItemConstants.ITEM_OPERATION_RESULT.
   */
  public static final String RESULT                     = "result";

}// ScriptConstants
