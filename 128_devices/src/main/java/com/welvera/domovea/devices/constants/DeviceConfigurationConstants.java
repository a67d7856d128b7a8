/*
 * Default device configuration limits as static constants; the private constructor blocks
 * instantiation.
 */
package com.welvera.domovea.devices.constants;

public class DeviceConfigurationConstants {

  public static final int MAX_DEVICE_COUNT_DEFAULT = 500;

  public static final int MAX_CAMERA_COUNT_DEFAULT = 50;

  public static final long READ_INDICATION_STATUS_DEFAULT = 0;

  private DeviceConfigurationConstants() {
    // Should not be instanciated.
  }
}
