/*
 * Value object holding the fields of a USB configuration descriptor. The constructor stores each
 * value, and the getters return it unchanged to satisfy javax.usb's UsbConfigurationDescriptor
 * interface.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbConfigurationDescriptor;

public class UsbConfigurationDescriptorImpl implements UsbConfigurationDescriptor {
  /**
   * Fields are signed Java types, so a byte above 127 reads back negative: bmAttributes 0xC0 is
   * -64, and masking with 0xFF gives 192.
   */
  private final byte bLength;
  private final byte bDescriptorType;
  /**
   * In the USB standard, this is the combined length of the configuration descriptor and every
   * interface and endpoint descriptor that follows it. As a short, any length above 32767 reads
   * back negative.
   */
  private final short wTotalLength;
  private final byte bNumInterfaces;
  private final byte bConfigurationValue;
  private final byte iConfiguration;
  private final byte bmAttributes;
  /**
   * For USB 2.0 devices this counts 2 mA units, so a stored 50 means 100 mA.
   */
  private final byte bMaxPower;

  public UsbConfigurationDescriptorImpl(byte bLength, byte bDescriptorType, short wTotalLength,
    byte bNumInterfaces, byte bConfigurationValue, byte iConfiguration, byte bmAttributes,
    byte bMaxPower) {
    // No values are checked, so the object holds whatever the caller passes.
    this.bLength = bLength;
    this.bDescriptorType = bDescriptorType;
    this.wTotalLength = wTotalLength;
    this.bNumInterfaces = bNumInterfaces;
    this.bConfigurationValue = bConfigurationValue;
    this.iConfiguration = iConfiguration;
    this.bmAttributes = bmAttributes;
    this.bMaxPower = bMaxPower;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbDescriptor#bLength()
   */
  public byte bLength() {
    return bLength;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbDescriptor#bDescriptorType()
   */
  public byte bDescriptorType() {
    return bDescriptorType;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbConfigurationDescriptor#wTotalLength()
   */
  public short wTotalLength() {
    return wTotalLength;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbConfigurationDescriptor#bNumInterfaces()
   */
  public byte bNumInterfaces() {
    return bNumInterfaces;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbConfigurationDescriptor#bConfigurationValue()
   */
  public byte bConfigurationValue() {
    return bConfigurationValue;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbConfigurationDescriptor#iConfiguration()
   */
  public byte iConfiguration() {
    return iConfiguration;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbConfigurationDescriptor#bmAttributes()
   */
  public byte bmAttributes() {
    return bmAttributes;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.usb.UsbConfigurationDescriptor#bMaxPower()
   */
  public byte bMaxPower() {
    return bMaxPower;
  }

}
