package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Manufacturer Proprietary Command Class.
 * 
 * 
 */
@ProviderType
public interface CCManufacturerProprietary extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_MANUFACTURER_PROPRIETARY = 0x91;
}
