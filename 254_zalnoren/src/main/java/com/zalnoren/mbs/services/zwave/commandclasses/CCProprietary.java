package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Proxy interface for COMMAND_CLASS_PROPRIETARY Command Class (version 1).
 * The Proprietary Command Class is used to pass manufacturer proprietary commands, including
 * commands around device configuration, device settings, and MISC.
 * <i>Note</i>: CLS used over multi-channel end point MUST be NIF included.
 */
@SuppressWarnings("javadoc")
@ProviderType
public interface CCProprietary extends ZWaveCommandClass {

  /**
   * Command class identifier for Proprietary, 0x88 (136). Commands are manufacturer-defined, so
   * none are declared here.
   */
  public static final int COMMAND_CLASS_PROPRIETARY = 0x88;


}
