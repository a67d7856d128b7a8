package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbInterfaceDescriptor;

/**
 * Provides some helper methods for creating descriptors.
 */
public class DescriptorHelper {
  /**
   * Creates a device descriptor from the given fields.
   * @param descriptorFields Array with the descriptor fields.
   * @return Created device descriptor.
   */
  public static UsbDeviceDescriptor createDeviceDescriptor(long[] descriptorFields) {
    // Fields are read by position from 0 to 13 and narrowed to byte or short, so the array needs
    // at least 14 entries and higher bits are dropped.
    return new UsbDeviceDescriptorImpl((byte)descriptorFields[0],
                                         (byte)descriptorFields[1],
                                         (short)descriptorFields[2],
                                         (byte)descriptorFields[3],
                                         (byte)descriptorFields[4],
                                         (byte)descriptorFields[5],
                                         (byte)descriptorFields[6],
                                         (short)descriptorFields[7],
                                         (short)descriptorFields[8],
                                         (short)descriptorFields[9],
                                         (byte)descriptorFields[10],
                                         (byte)descriptorFields[11],
                                         (byte)descriptorFields[12],
                                         (byte)descriptorFields[13]);
  }

  /**
   * Creates a configuration descriptor from the given fields.
   * @param descriptorFields Array with the descriptor fields.
   * @return Created configuration descriptor.
   */
  public static UsbConfigurationDescriptor createConfigurationDescriptor(long[] descriptorFields) {
    // Index 0 is skipped; fields start at index 1, so the array needs at least 9 entries.
    return new UsbConfigurationDescriptorImpl((byte)descriptorFields[1],
                                           (byte)descriptorFields[2],
                                           (short)descriptorFields[3],
                                           (byte)descriptorFields[4],
                                           (byte)descriptorFields[5],
                                           (byte)descriptorFields[6],
                                           (byte)descriptorFields[7],
                                           (byte)descriptorFields[8]);
  }

  /**
   * Creates an interface descriptor from the given fields.
   * @param descriptorFields Array with the descriptor fields.
   * @return Created interface descriptor.
   */
  public static UsbInterfaceDescriptor createInterfaceDescriptor(long[] descriptorFields) {
    // Index 0 is skipped; fields start at index 1, so the array needs at least 10 entries.
    return new UsbInterfaceDescriptorImpl((byte)descriptorFields[1],
                                       (byte)descriptorFields[2],
                                       (byte)descriptorFields[3],
                                       (byte)descriptorFields[4],
                                       (byte)descriptorFields[5],
                                       (byte)descriptorFields[6],
                                       (byte)descriptorFields[7],
                                       (byte)descriptorFields[8],
                                       (byte)descriptorFields[9]);
  }

  /**
   * Creates an endpoint descriptor from the given fields.
   * @param descriptorFields Array with the descriptor fields.
   * @return Created endpoint descriptor.
   */
  public static UsbEndpointDescriptor createEndpointDescriptor(long[] descriptorFields) {
    // Index 6 is passed before index 5, so the array order differs from the constructor order; at
    // least 7 entries are needed.
    return new UsbEndpointDescriptorImpl((byte)descriptorFields[1],
                                      (byte)descriptorFields[2],
                                      (byte)descriptorFields[3],
                                      (byte)descriptorFields[4],
                                      (byte)descriptorFields[6],
                                      (short)descriptorFields[5]);
  }
}
