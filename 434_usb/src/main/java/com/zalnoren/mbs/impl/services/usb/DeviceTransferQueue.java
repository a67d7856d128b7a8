/*
 * Runs control IRPs for one device in FIFO order on a single worker thread. addIrp appends an IRP
 * and starts a worker if none is active. run drains the queue, then clears running and exits, so
 * the next addIrp starts a fresh thread. String-descriptor, set-configuration and set-interface
 * requests call LibUsb directly. Other requests are submitted asynchronously, and the worker
 * blocks until a listener completes them. stop rejects further IRPs, fails pending ones and waits
 * briefly for the worker.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.impl.services.usb.libusb.LibUsb;
import com.zalnoren.mbs.impl.services.usb.libusb.Manager;
import com.zalnoren.mbs.impl.services.usb.libusb.TransferEvent;
import com.zalnoren.mbs.impl.services.usb.libusb.TransferEventListerner;
import com.zalnoren.mbs.impl.services.usb.libusb.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.usb.UsbControlIrp;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbIrp;

/**
 * Queue for performing control transfers on a device, one at a time.
 */
public class DeviceTransferQueue implements Runnable {

  /** Transfer data processing queue */
  private final List queue = new ArrayList(1);
  
  /** Indicates if transfer processing thread is active */
  private boolean running;

  
  private static final String MODULE = "[TransferQueue]";
  private Thread thread;
  private final Manager manager;
  private final UsbDeviceImpl device;
  /**
   * Never reset once set, so a stopped queue refuses every later addIrp.
   */
  private boolean stopped;
  
  /**
   * Numbers worker threads for their names, e.g. "[TransferQueue]<name> 0", then "... 1".
   */
  private int count;
  
  public DeviceTransferQueue(Manager manager, UsbDeviceImpl device) {
    this.manager = manager;
    this.device = device;
    
  }

  
  /**
   * Adds Irp to the processing list. If there is no running thread, a new thread will be started.
   * @param irp Irp to be processed
   * @throws UsbDisconnectedException Thrown if the device is disconnected.  
   */
  public void addIrp(UsbIrp irp) throws UsbDisconnectedException {
    // The queue lock guards queue, running, stopped and thread. Testing and setting running under
    // it keeps at most one worker alive.
    synchronized (queue) {
      if (stopped) {
        throw new UsbDisconnectedException("Device is disconnected " + device.getName());
      }
      queue.add(irp);
      if (!running) {
        running = true;
        // Relies on Activator.securityUtil, which is non-null only between bundle start and stop.
        thread = Activator.securityUtil.createThread(this, MODULE + device.getName() + " " + (count++));
        thread.start();
      }
    }
  }

  /**
   * Stops the queue and removes all Irps from the queue.
   */
  public void stop() {
    Thread locThread = null;
    synchronized (queue) {
      stopped = true;
      for (Iterator it = queue.iterator(); it.hasNext();) {
        UsbIrp irp = (UsbIrp) it.next();
        // Completing with an exception wakes anyone waiting on these IRPs.
        irp.setUsbException(new UsbException("Device is disconnected"));
        irp.complete();
        it.remove();
      }
      // The thread is captured under the lock, but joined outside it so the worker can still take
      // the lock to exit.
      if (running) {
        // Let the thread stop and check it later
        locThread = thread;
      }
    }
    
    if (locThread != null) {
      // Wait for the running thread to stop
      try {
        // Waits at most 10 seconds; a worker blocked in a transfer may still be running when stop
        // returns.
        locThread.join(10000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /** 
   * Transfer processing code.
   */
  public void run() {
    while (true) {
      final UsbControlIrp irp;
      synchronized (queue) {
        // Clearing running in the same block that sees the queue empty means a racing addIrp
        // either has its IRP taken here or starts a new worker.
        if (queue.size() <= 0) {
          running = false;
          return;
        }
        // Callers must queue only UsbControlIrp objects; this cast relies on it.
        irp = ((UsbControlIrp)queue.remove(0));
      }
      
      try {
        // Opened for each IRP; the matching closeDevice follows the request handling.
        device.openDevice();
      
        if (ControlTransferHelper.isGetStringDescriptor(irp)) {
          Logger.debug(MODULE + " processsing getStringDescriptor irp " + device.getName());
          
          // For wValue 0x0302, the high byte 3 marked this as a string request, and the low byte 2
          // is the string index. wIndex goes through as the language ID. r is the byte count
          // written into the IRP data, or a negative error.
          int r = LibUsb.getStringDescriptor(device.getHandleId(), (byte) (irp.wValue() & 0xff), irp.wIndex(), irp.getData());
          Logger.debug(MODULE + " completed getStringDescriptor " + device.getName() +" result "+r);
          if (r < 0) {
            UsbException exception = Utils.errorToUsbException(r, device.getName() + " getStringDescriptor transfer handle id " 
                + device.getHandleId()+ " error " + r);
            irp.setUsbException(exception);
          } else {
            irp.setActualLength(r);
          }
          irp.complete();
          
          
        } else if (ControlTransferHelper.isSetConfiguration(irp)) {
          Logger.debug(MODULE + " processsing setConfigurationNumber irp " + device.getName());
          // wValue carries the configuration number; 0 from LibUsb means success.
          int r = LibUsb.setConfigurationNumber(device.getHandleId(), irp.wValue());
          Logger.debug(MODULE + " completed setConfigurationNumber " + device.getName() +" result "+r);
          if (r != 0) {
            UsbException exception = Utils.errorToUsbException(r, device.getName() + " setConfigurationNumber transfer handle id " 
                + device.getHandleId() + " error " + r);
            irp.setUsbException(exception);
          } else {
            // The cached active configuration changes only after LibUsb succeeds.
            device.setActiveConfiguration((byte) irp.wValue());
            irp.setActualLength(1);
          }
          irp.complete();
          
          
        } else if (ControlTransferHelper.isSetInterface(irp)) {
          Logger.debug(MODULE + " processsing setInterfaceAltSetting irp " + device.getName());
          // wIndex is the interface number, wValue the alternate setting.
          int r = LibUsb.setInterfaceAltSetting(device.getHandleId(), irp.wIndex(), irp.wValue());
          Logger.debug(MODULE + " completed setInterfaceAltSetting " + device.getName() +" result "+r);
          if (r != 0) {
            UsbException exception = Utils.errorToUsbException(r, device.getName() + " setInterfaceAltSetting transfer handle id " 
                + device.getHandleId() + " error " + r);
            irp.setUsbException(exception);
          } else {
            ((UsbConfigurationImpl)device.getActiveUsbConfiguration()).setActiveSetting((byte) irp.wIndex(), (byte) irp.wValue());
            irp.setActualLength(1);
          }
          irp.complete();
          
        } else {
          Logger.debug(MODULE + " processsing controlTransfer irp " + device.getName());
          // A one-element array lets the native call return the transfer ID and the anonymous
          // listener read it.
          final long[] arrTranferId = new long[1];
          // Endpoint 0, with the timeout taken from ServiceProperties. A result of 0 means
          // submitted, not finished; completion arrives through the listener.
          int r = LibUsb.controlTransfer(device.getHandleId(), (byte) 0, irp.bmRequestType(), irp.bRequest(), 
              irp.wValue(), irp.wIndex(), irp.getData(), irp.getOffset(), irp.getLength(), 
                  ServiceProperties.getInstance().getControlTimeout(), arrTranferId);
           
          Logger.debug(MODULE + " processsing controlTransfer irp " + device.getName() + " handle id "
              + device.getHandleId() + " transfer id " + arrTranferId[0] + " result "+r);
          
          
          // On a submit error the IRP is completed here. The listener is still registered, but
          // waitUntilComplete then returns at once.
          if (r != 0) {
            // there was an error
            UsbException exception = Utils.errorToUsbException(r, device.getName() +" control transfer handle id " 
                +  device.getHandleId() + " error " + r); 
            irp.setUsbException(exception);
            irp.complete();
          } else if (arrTranferId[0] == 0) {
            irp.setUsbException(new UsbException(device.getName() + " got null control transfer id"));
            irp.complete();
          }
           
          TransferEventListerner l = new TransferEventListerner() {
            // The transfer admin matches completion events to this listener by this ID.
            public long getId() {
              return arrTranferId[0];
            }
            public void completedTransfer(TransferEvent event) {
              Logger.debug(MODULE + "[completedControlTransfer] " + device.getName() + event.toString());
              // A negative status becomes a UsbException; otherwise the event's length is the
              // actual length.
              if (event.getStatus() < 0) {
                UsbException exception = Utils.errorToUsbException(event.getStatus(), device.getName()
                    +" control transfer handle id "+ device.getHandleId() + " error "+event.getStatus()); 
                irp.setUsbException(exception);
              } else {
                irp.setActualLength(event.getLength());
              }
              irp.complete();
            }
          };
          manager.getTransferAdmin().registerListener(l);
          // Blocks the worker until the IRP completes, which keeps transfers on this device
          // strictly sequential.
          irp.waitUntilComplete();
          
          // Removed after the wait so later events are not routed to a finished IRP.
          manager.getTransferAdmin().unregisterListener(l);
        }
        device.closeDevice();
      } catch (UsbException e) {
        // A UsbException fails only the current IRP; the loop goes on with the next one.
        Logger.warning(MODULE + " processing queue entry error", e);
        irp.setUsbException(e);
        irp.complete();
      }
    }
  }
}
