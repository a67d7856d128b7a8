package com.zalnoren.mbs.impl.services.da.internal.config;

import java.util.Set;

/**
 * Configuration manager of a Spi implementation, obtained from its SpiManager.
 * Holds the spiID, configurations and configuration ids.
 */
public interface SpiConfigurationManager {

  
  public String getID();
  
  
  public Set getConfigurations(boolean isMongolian);
  
  
  public Object getConfiguration(Object configurationID);
  
  
  public Set getConfigurationIDs(boolean isMongolian);
  
}
