/*
 * Immutable record of one finished transfer, its id, status and length, which TransferAdmin hands
 * to listeners.
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

public class TransferEvent {
    
    private final long id;
    
    private final int status;
    
    private final int length;

    public TransferEvent (long id, int status, int length) {
        this.id = id;
        this.status = status;
        this.length = length;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getLength() {
        return length;
    }

    /**
     * Example: id 5, status 0 and length 64 give {id=5;status=0;length=64}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{id=");
        sb.append(id).append(";status=").append(status).append(";length=").append(length).append("}");
        return sb.toString();
    }
}
