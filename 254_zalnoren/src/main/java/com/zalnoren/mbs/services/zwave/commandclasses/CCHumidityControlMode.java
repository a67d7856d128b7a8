package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Humidity Control Mode Command Class.
 * 
 * 
 */
@ProviderType
public interface CCHumidityControlMode extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_HUMIDITY_CONTROL_MODE = 0x6D;
}
