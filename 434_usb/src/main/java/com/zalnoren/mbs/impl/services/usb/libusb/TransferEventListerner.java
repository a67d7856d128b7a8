/*
 * Callback that TransferAdmin calls with completions whose id equals getId().
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

public interface TransferEventListerner {
    
    long getId();
    
    void completedTransfer(TransferEvent event);

}
