package com.zalnoren.mbs.impl.services.notification.commands;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Contains string constants used for the service commands implementation.
 */
public final class Messages extends NLS
{
  // Base name (and path) of the resource bundle
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.notification.commands.messages";

  /**
   * The string used to get the bundle value for locale language.
   */
  public static final String LOCALE = "";

  /*
   * Constants associated
   * with localizable service command texts.
   */
  /**
   * Defines group description.
   */
  public static final String GROUP_DESCR = "Provides access to the NotificationAdmin Service";

  /**
   * Defines send command description.
   */
  public static final String CMD_SEND_DESCR = "Sends a notification message to a list of recipients using the specified provider.";

  /**
   * Defines list command description.
   */
  public static final String CMD_LS_DESCR = "Prints the available notification providers by types";

  /**
   * Defines list rules command description.
   */
  public static final String CMD_LR_DESCR = "Prints the configured rules";

  /**
   * Defines add rule command description.
   */
  public static final String CMD_AR_DESCR = "Adds a rule to the notification rules table.";

  /**
   * Defines dispatch command description.
   */
  public static final String CMD_DISPATCH_DESCR = "Dispatches a notification message using the pre-configured rules.";

  /**
   * Defines parameter pid description.
   */
  public static final String P_PID = "Specified the PID of the provider to Use";

  /**
   * Defines parameter recipient description.
   */
  public static final String P_RECIPIENTS = "Specifies a comma-separated list of recipient addresses";

  /**
   * Defines parameter filter description.
   */
  public static final String P_FILTER = "An OSGi Filter that matches the message. You can use 'priority', 'severity' and 'subsystem' attributes for matching.";

  /**
   * Defines parameter receiver description.
   */
  public static final String P_RECV = "An receiver address. Use -r multiple times to add more receivers.";

  /**
   * Defines parameter priority description.
   */
  public static final String P_PRIORITY = "An optional priority flag, an integer from 0 to 3, 0 = most urgent. Default value is 2 == Normal";

  /**
   * Defines parameter severity description.
   */
  public static final String P_SEVERITY = "Optional severity flag, an integer from 0 to 4. Default is 0 == Minimal";

  /**
   * Defines parameter subject description.
   */
  public static final String P_SUBJECT = "Subject of the notification message";

  /**
   * Defines parameter text description.
   */
  public static final String P_TEXT = "Text of the notification message";

  /**
   * Defines parameter subsystem description.
   */
  public static final String P_SUBSYSTEM = "Optional module from which the notification message was send";

  /**
   * Defines done description.
   */
  public static final String DONE = "Done.";

  /**
   * Defines rule already exists error description.
   */
  public static final String ERR_RULE_EXISTS = "Error! The rule already exists into the rules table!";

  /**
   * Defines error commit function description.
   */
  public static final String ERR_COMMIT = "Commit failed!";

  /**
   * Defines no receivers description.
   */
  public static final String ERR_NO_RECV = "No receivers specified, please use -R option";

  /**
   * Defines no pid error description.
   */
  public static final String ERR_NO_PID = "No provider PID specified, please use -U option";

  /**
   * Defines unknown command description.
   */
  public static final String ERR_UNKNOWN_CMD = "Unknown command!";

  /**
   * Defines no rule description.
   */
  public static final String ERR_RULE_NOT_EXIST = "Error! The rule is not in the list of rules!";

  /**
   * Defines error no route description.
   */
  public static final String ERR_NO_ROUTE = "The notification cannot be routed to any destination, check rules!";

  /**
   * Defines invalid rule description.
   */
  public static final String ERR_INVALID_RULE = "Invalid rule!";

  /**
   * Defines delete rule command description.
   */
  public static final String CMD_DR_DESCR = "Deletes a rule from the notification rules table.";

  // Constructor disabled, so it will be a non-instantiated static-only class
  private Messages() {}

}
