package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IP Association Command Class.
 * 
 * 
 */
@ProviderType
public interface CCIpAssociation extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_IP_ASSOCIATION = 0x5C;
}
