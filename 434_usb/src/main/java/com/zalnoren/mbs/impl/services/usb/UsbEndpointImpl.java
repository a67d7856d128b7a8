/*
 * Wraps one endpoint descriptor together with the UsbInterfaceImpl that owns it and, for each
 * recognised transfer type, a UsbPipeImpl created in the constructor. Type and direction are
 * recomputed on each call from descriptor bits. Detachment is answered by asking the owning
 * interface, which in turn asks its device.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbConst;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;

public class UsbEndpointImpl implements UsbEndpoint {

    public UsbEndpointImpl(final UsbEndpointDescriptor descriptor,    
    		final UsbInterfaceImpl interf) {
        // descriptor must be assigned before the switch, because getType reads it through
        // getUsbEndpointDescriptor.
        this.descriptor = descriptor;
        this.interf = interf;
        
        switch (this.getType()){
        	case  UsbConst.ENDPOINT_TYPE_CONTROL:
        		pipe = new UsbPipeImpl(this);
        		break;
        	case  UsbConst.ENDPOINT_TYPE_ISOCHRONOUS:
        		pipe = new UsbPipeImpl(this);
        		break;
        	case  UsbConst.ENDPOINT_TYPE_BULK:
        		pipe = new UsbPipeImpl(this);
        		break;
        	case  UsbConst.ENDPOINT_TYPE_INTERRUPT:
        		pipe = new UsbPipeImpl(this);
        		break;
        	// An unmatched type is only logged, leaving pipe null, so getUsbPipe then returns
        	// null.
        	default:
        		Logger.error(MODULE + "Invalid UsbEndpoint type " + this.getType(),null);
        		break;
        		
        }        
    }

    /* *
      *  
      * @see javax.usb.UsbEndpoint#getUsbInterface()
      */
    public UsbInterface getUsbInterface() {
        return interf;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpoint#getUsbEndpointDescriptor()
      */
    public UsbEndpointDescriptor getUsbEndpointDescriptor() {
        return descriptor;
    }

    /* *
      *  
      * @see javax.usb.UsbEndpoint#getDirection()
      */
    public byte getDirection() {
        // Keeps only the direction bit, so an address of 0x81 gives 0x80 and an address of 0x02
        // gives 0x00.
        return (byte) (getUsbEndpointDescriptor().bEndpointAddress() &
            UsbConst.ENDPOINT_DIRECTION_MASK);
    }

    /* *
      *  
      * @see javax.usb.UsbEndpoint#getType()
      */
    public byte getType() {
        // The masked bits of bmAttributes are the transfer-type value compared in the
        // constructor's switch.
        return (byte) (getUsbEndpointDescriptor()
            .bmAttributes() &
            UsbConst.ENDPOINT_TYPE_MASK);
    }

    /* *
      *  
      * @see javax.usb.UsbEndpoint#getUsbPipe()
      */
    public UsbPipe getUsbPipe() {
        return pipe;
    }

    boolean isDetached() {
    	return this.interf.isDetached();
    }
    
    private final UsbEndpointDescriptor descriptor;
    private final UsbInterfaceImpl interf;
    private UsbPipeImpl pipe =null;
    
    private static final String MODULE = "[UsbEndpointImpl]";    
}
