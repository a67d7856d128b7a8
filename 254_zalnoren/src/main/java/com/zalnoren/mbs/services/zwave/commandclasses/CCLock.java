package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Lock Command Class.
 * 
 * 
 */
@ProviderType
public interface CCLock extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_LOCK = 0x76;
}
