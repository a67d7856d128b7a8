/*
 * Default English texts for the user's answer choices, kept as public string constants next to the
 * message bundle name and a locale constant; the private constructor means the class is only used
 * through its static fields.
 */
package com.zalnoren.mbs.impl.services.userpromptcondition;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.userpromptcondition.messages";
	public static final String LOCALE = "";
	
  public static final String NO_NEVER_ASK = "No and never ask me again";
  public static final String NO_UNTIL_RESTART = "No until the system is restarted";
  public static final String YES_CURRENT_SESSION = "Yes for current session";
  public static final String ALWAYS_DENY = "Always deny";
  public static final String ALWAYS_ALLOW = "Always allow";
  public static final String YES_THIS_TIME = "Yes this time";
  public static final String NO_CURRENT_SESSION = "No for current session";
  public static final String NO_THIS_TIME = "No this time";
  
  private Messages() {}
}
