package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbException;
import javax.usb.UsbServices;

/**
 * 
 * Abstract class which extends the default UsbServices interface
 * and provides methods for its implementation to be opened and closed.
 */
public abstract class ControllableUsbServices implements UsbServices {
  /**
   * Opens the implementation for connections
   * @throws UsbException Thrown when there is issue with the opening of the service.
   */
  public abstract void open() throws UsbException;

  /**
   * Closes the implementation
   */
  public abstract void close();
}
