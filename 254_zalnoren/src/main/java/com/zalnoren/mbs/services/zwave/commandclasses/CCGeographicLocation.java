package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Geographic Location Command Class.
 * 
 * 
 */
@ProviderType
public interface CCGeographicLocation extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_GEOGRAPHIC_LOCATION = 0x8C;
}
