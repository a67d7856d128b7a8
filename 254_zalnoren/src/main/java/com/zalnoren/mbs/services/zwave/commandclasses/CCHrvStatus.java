package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * HRV Status Command Class.
 * 
 * 
 */
@ProviderType
public interface CCHrvStatus extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_HRV_STATUS = 0x37;
}
