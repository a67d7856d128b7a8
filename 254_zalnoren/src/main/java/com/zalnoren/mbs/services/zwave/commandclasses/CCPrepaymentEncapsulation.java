package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Proxy interface for PREPAYMENT_ENCAPSULATION Command Class (version 1).
 * The Prepayment Encapsulation Command Class is used to encapsulate the configuration and operation
 * commands for a prepayment (pay as you use) device.<br>
 * <i>Note</i>: CLS used over multi-channel end point MUST be NIF included.
 */
@SuppressWarnings("javadoc")
@ProviderType
public interface CCPrepaymentEncapsulation extends ZWaveCommandClass {
  /**
   * Command class identifier for Prepayment Encapsulation. No commands are defined here.
   */
  public static final int COMMAND_CLASS_PREPAYMENT_ENCAPSULATION = 0x41; /* 65 */

}
