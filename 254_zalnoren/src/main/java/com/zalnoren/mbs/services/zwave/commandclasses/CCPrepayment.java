package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Proxy interface for PREPAYMENT Command Class (version 1).
 * The Prepayment Command Class is used to configure and operate a prepayment (pay as you use)
 * device. Nodes supporting this command class MAY implement this command class by including it in
 * its NodeInfo frame.<br>
 * <i>Note</i>: CLS used over multi-channel end point MUST be NIF included.
 */
@SuppressWarnings("javadoc")
@ProviderType
public interface CCPrepayment extends ZWaveCommandClass {

  /**
   * Command class identifier for Prepayment. No commands are defined on this interface.
   */
  public static final int COMMAND_CLASS_PREPAYMENT = 0x3F; /* 63 */

}
