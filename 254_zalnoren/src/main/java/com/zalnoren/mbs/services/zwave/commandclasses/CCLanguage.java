package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Language Command Class.
 * 
 * 
 */
@ProviderType
public interface CCLanguage extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_LANGUAGE = 0x89;
}
