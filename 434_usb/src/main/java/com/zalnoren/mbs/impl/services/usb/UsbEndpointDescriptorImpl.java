/*
 * Immutable holder for the six fields of an endpoint descriptor, each set once in the constructor
 * and returned unchanged by its accessor. UsbEndpointImpl derives the endpoint's transfer type and
 * direction by masking bmAttributes and bEndpointAddress taken from here.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbEndpointDescriptor;

public class UsbEndpointDescriptorImpl implements UsbEndpointDescriptor {
    private final byte bLength;
    private final byte bDescriptorType;
    private final byte bEndpointAddress;
    private final byte bmAttributes;
    private final byte bInterval;
    /**
     * Two-byte field kept as a signed short, so values above 32767 read as negative unless widened
     * with a mask.
     */
    private final short wMaxPacketSize;

    /**
     * The argument order puts bInterval before wMaxPacketSize, the reverse of their order in the
     * USB descriptor layout, so callers must pass them in this order.
     */
    public UsbEndpointDescriptorImpl(final byte bLength, final byte
        bDescriptorType, final byte bEndpointAddress, final byte
        bmAttributes, final byte bInterval, short wMaxPacketSize) {
        this.bLength = bLength;
        this.bDescriptorType = bDescriptorType;
        this.bEndpointAddress = bEndpointAddress;
        this.bmAttributes = bmAttributes;
        this.bInterval = bInterval;
        this.wMaxPacketSize = wMaxPacketSize;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpointDescriptor#bLength()
      */
    public byte bLength() {
        return bLength;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpointDescriptor#bDescriptorType()
      */
    public byte bDescriptorType() {
        return bDescriptorType;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpointDescriptor#bEndpointAddress()
      */
    public byte bEndpointAddress() {
        return bEndpointAddress;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpointDescriptor#bmAttributes()
      */
    public byte bmAttributes() {
        return bmAttributes;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpointDescriptor#wMaxPacketSize()
      */
    public short wMaxPacketSize() {
        return wMaxPacketSize;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpointDescriptor#bInterval()
      */
    public byte bInterval() {
        return bInterval;
    }
}
