package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IP Configuration Command Class.
 * 
 * 
 */
@ProviderType
public interface CCIpConfiguration extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_IP_CONFIGURATION = 0x9A;
}
