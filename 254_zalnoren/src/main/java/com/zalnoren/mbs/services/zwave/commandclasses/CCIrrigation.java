package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Irrigation Command Class.
 * 
 * 
 */
@ProviderType
public interface CCIrrigation extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_IRRIGATION = 0x6B;
}
