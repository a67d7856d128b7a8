package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.config.Activator;

/**
 * All method ids for the class:
 * hierarchy: Activator has only one level: com.zalnoren.mbs.impl.services.zwave.config.Activator
 */
public class L {
  /**
   * Method ids match the ____method_id locals in Activator; renumbering here without changing
   * those breaks the mapping.
   */
  public static final int Activator = 0;
  public static final int getPropertyAsBoolean = 1;
  public static final int getPropertyAsInt = 2;
  public static final int getPropertyAsString = 3;
  public static final int start = 4;
  public static final int stop = 5;
}
