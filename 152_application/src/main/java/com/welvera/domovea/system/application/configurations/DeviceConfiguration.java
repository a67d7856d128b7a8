/*
 * Holds two integer limits set once by the constructor and only read afterwards; DomoveaService
 * hands an instance out from getDeviceConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class DeviceConfiguration {
  private int maxDeviceCount;
  private int maxCameraCount;

  /**
   * Names match parameter order; values are kept as given, unchecked.
   */
  @Constructor({ "maxDeviceCount", "maxCameraCount" })
  public DeviceConfiguration(int maxDeviceCount, int maxCameraCount) {
    this.maxDeviceCount = maxDeviceCount;
    this.maxCameraCount = maxCameraCount;
  }

  /**
   * @return the maxDeviceCount
   */
  public int getMaxDeviceCount() {
    return maxDeviceCount;
  }

  /**
   * @return the maxCameraCount
   */
  public int getMaxCameraCount() {
    return maxCameraCount;
  }
}
