package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003.Configurator;

/**
 * All method ids for the class:
 * hierarchy: Configurator has only one level: com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003.Configurator
 */
public class L {
  /**
   * Ids must match the ____method_id locals; setButtonModeConfigParam is 4 and fillCCParams is 2
   * there.
   */
  public static final int Configurator = 0;
  public static final int applyConfig = 1;
  public static final int fillCCParams = 2;
  public static final int setAssociationCommandConfiguration = 3;
  public static final int setButtonModeConfigParam = 4;
}
