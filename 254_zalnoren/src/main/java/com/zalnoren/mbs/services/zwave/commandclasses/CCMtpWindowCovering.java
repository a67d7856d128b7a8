package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MTP Window Covering Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMtpWindowCovering extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_MTP_WINDOW_COVERING = 0x51;
}
