package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Mailbox Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMailbox extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_MAILBOX = 0x69;
}
