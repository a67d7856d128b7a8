package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130.Configurator;

/**
 * All method ids for the class:
 * hierarchy: Configurator has only one level: com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130.Configurator
 */
public class L {
  /**
   * Ids must match the ____method_id values used in this Configurator.
   */
  public static final int Configurator = 0;
  public static final int applyConfig = 1;
}
