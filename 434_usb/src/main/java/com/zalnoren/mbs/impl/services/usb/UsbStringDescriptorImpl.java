/*
 * Holds a USB string descriptor's length, type and raw string bytes, and decodes those bytes as
 * UTF-16LE text.
 */
package com.zalnoren.mbs.impl.services.usb;

import java.io.UnsupportedEncodingException;

import javax.usb.UsbStringDescriptor;

public class UsbStringDescriptorImpl implements UsbStringDescriptor {

  private final byte bLength;
  private final byte bDescriptorType;
  private final byte[] bString;

  public UsbStringDescriptorImpl(byte bLength, byte bDescriptorType,
      byte[] bString) {
    this.bLength = bLength;
    this.bDescriptorType = bDescriptorType;
    // The array reference is stored as given, without a copy.
    this.bString = bString;
  }

  public byte bLength() {
    return this.bLength;
  }

  public byte bDescriptorType() {
    return this.bDescriptorType;
  }

  public byte[] bString() {
    // A fresh copy is returned on each call, so callers cannot alter the stored bytes; a null
    // array is returned as null.
    if (null != this.bString) {
      byte[] bStringCopy = new byte[this.bString.length];
      System.arraycopy(this.bString, 0, bStringCopy, 0, this.bString.length);
      return bStringCopy;
    } else {
      return null;
    }
  }

  public String getString() throws UnsupportedEncodingException {
    // Decodes the stored array itself, two bytes per UTF-16 code unit, low byte first.
    return new String(this.bString, "UTF-16LE");
  }
}
