package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * HRV Control Command Class.
 * 
 * 
 */
@ProviderType
public interface CCHrvControl extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_HRV_CONTROL = 0x39;
}
