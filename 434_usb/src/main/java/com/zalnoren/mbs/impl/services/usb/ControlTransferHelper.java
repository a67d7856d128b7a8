package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;

/**
 *
 * Helper class which provides some helper methods for control transfers.
 */
public class ControlTransferHelper {
  /**
   * Request type bytes compared directly, so the direction, type and recipient bits must all match
   * exactly.
   */
  private static final byte REQUESTTYPE_SET_CONFIGURATION = 0x00;
  private static final byte REQUESTTYPE_SET_INTERFACE     = 0x01;
  /**
   * Device-to-host, standard, device recipient.
   */
  private static final byte REQUESTTYPE_GET_DESCRIPTOR    = (byte) 0x80;

  /**
   * Checks if the transfer is setConfiguration. 
   * @param irp Irp to check.
   * @return true if the transfer is setConfiguration.
   */
  public static boolean isSetConfiguration(UsbControlIrp irp) {
    return irp.bmRequestType() == REQUESTTYPE_SET_CONFIGURATION && irp.bRequest() == UsbConst.REQUEST_SET_CONFIGURATION;
  }

  /**
   * Checks if the transfer is setInterface. 
   * @param irp Irp to check.
   * @return true if the transfer is setInterface.
   */
  public static boolean isSetInterface(UsbControlIrp irp) {
    return irp.bmRequestType() == REQUESTTYPE_SET_INTERFACE && irp.bRequest() == UsbConst.REQUEST_SET_INTERFACE;
  }

  /**
   * Checks if the transfer is getStringDescriptor. 
   * @param irp Irp to check.
   * @return true if the transfer is getStringDescriptor.
   */
  public static boolean isGetStringDescriptor(UsbControlIrp irp) {
    // The descriptor type sits in the high byte of wValue; for example wValue 0x0302 gives type
    // 0x03 and index 0x02.
    return irp.bmRequestType() == REQUESTTYPE_GET_DESCRIPTOR && irp.bRequest() == UsbConst.REQUEST_GET_DESCRIPTOR && ((irp.wValue() >> 8) & 0xff) == UsbConst.DESCRIPTOR_TYPE_STRING;
  }
}
