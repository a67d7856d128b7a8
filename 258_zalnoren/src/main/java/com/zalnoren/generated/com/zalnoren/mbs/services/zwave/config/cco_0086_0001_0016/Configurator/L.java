package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016.Configurator;

/**
 * All method ids for the class:
 * hierarchy: Configurator has only one level: com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016.Configurator
 */
public class L {
  /**
   * Ids must match the ____method_id values declared in that Configurator's methods.
   */
  public static final int Configurator = 0;
  public static final int applyConfig = 1;
  public static final int setButtonModeConfigParam = 2;
}
