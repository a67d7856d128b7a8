/*
 * Immutable notice from a device manager: an int type code, normally one of the four constants
 * below, plus service references to the device and driver involved.
 */
package com.zalnoren.mbs.services.device;

import org.osgi.framework.ServiceReference;

public class DeviceManagerEvent {
  public static final int DEVICE_ATTACHMENT_BEGIN   = 1;
  public static final int DEVICE_ATTACHMENT_END     = 2;
  public static final int DEVICE_ATTACHMENT_FAILURE = 3;
  public static final int DEVICE_NO_DRIVER_FOUND = 4;

  private final int type;
  private final ServiceReference deviceSR, driverSR;

  /**
   * The type is stored as given and not checked against the constants, and neither reference is
   * checked for null.
   */
  public DeviceManagerEvent(ServiceReference deviceSR, ServiceReference driverSR, int type) {
    this.deviceSR = deviceSR;
    this.driverSR = driverSR;
    this.type     = type;
  }

  public int getType() {
    return type;
  }

  public ServiceReference getDevice() {
    return deviceSR;
  }

  public ServiceReference getDriver() {
    return driverSR;
  }
}
