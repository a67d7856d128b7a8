/*
 * Pairs an IRP with the transfer ID it was submitted under.
 */
package com.zalnoren.mbs.impl.services.usb;

import javax.usb.UsbIrp;

class IrpWrapper {
  public UsbIrp irp;
  public long transferId;
  
  public IrpWrapper(UsbIrp irp, long transferId) {
    this.irp = irp;
    this.transferId = transferId;
  }
}
