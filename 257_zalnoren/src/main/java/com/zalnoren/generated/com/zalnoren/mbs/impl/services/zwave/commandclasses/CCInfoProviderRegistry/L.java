/*
 * Defines just two consecutive values: CCInfoProviderRegistry as 0 and createInstance as 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry;

public class L {
  /**
   * weaved constants
   */
  public static final int CCInfoProviderRegistry = 0;
  public static final int createInstance = CCInfoProviderRegistry + 1;
}
