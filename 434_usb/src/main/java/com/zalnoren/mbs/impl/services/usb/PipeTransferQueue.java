/*
 * Runs USB transfer requests (UsbIrp) for one pipe, one at a time, on a worker thread. addIrp
 * appends a request and starts a thread running run() if none is active. run takes requests in
 * order until the list is empty, then clears running and exits. Each request is checked against
 * the pipe's detached and open state and sent through LibUsb by endpoint type. Once LibUsb gives a
 * nonzero transfer id, the worker blocks in waitUntilComplete until a TransferEvent listener,
 * registered with the manager's transfer admin, completes the request. The queue list is also the
 * lock and wait/notify monitor that abort and stop use to fail pending requests and cancel the one
 * in flight.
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

import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbIrp;

public class PipeTransferQueue implements Runnable {
  /**
   * Pending requests in arrival order; also the monitor guarding running, stopped, thread and the
   * current-request fields, so code touching them must hold it.
   */
  private final List queue = new ArrayList(1);
  /**
   * Set by addIrp before it starts a worker, and cleared by run under the lock only when it finds
   * the list empty, so a request added just before that check is still picked up.
   */
  private boolean running;
  private static final String MODULE = "[PipeTransferQueue] ";
  private Thread thread;
  private final Manager manager;
  private final UsbPipeImpl pipe;
  /**
   * Set only by stop and never cleared, so after stop every addIrp call throws.
   */
  private boolean stopped;

  private boolean currentIrpDone;
  private IrpWrapper currentIrp;
  /**
   * Appended to worker thread names so successive workers for the same pipe get distinct names,
   * for example "... 0" and then "... 1".
   */
  private int count;

  public PipeTransferQueue(Manager manager, UsbPipeImpl pipe) {
    this.manager = manager;
    this.pipe = pipe;
  }

  /**
   * Checks run in the order stopped, detached, not open; a failure throws before the request is
   * queued, so a rejected request is never completed or reported to listeners.
   */
  public void addIrp(UsbIrp irp) throws UsbDisconnectedException {
    synchronized (queue) {
      if (stopped) {
        throw new UsbDisconnectedException("Pipe is disconnected " + pipe.getName(true));
      }

      if (pipe.isDetached()) {
        throw new UsbDisconnectedException("Device is disconnected "
          + pipe.getDeviceName());
      }

      if (!pipe.isOpen()) {
        throw new UsbDisconnectedException("Pipe is not opened " + pipe.getName(true));
      }

      queue.add(irp);

      // At most one worker per queue: a new thread starts only after the previous worker has set
      // running to false under this lock.
      if (!running) {
        running = true;
        thread = Activator.securityUtil.createThread(this, MODULE + pipe.getName(true) + " "
          + (count++));
        thread.start();
      }
    }
  }

  /**
   * Joining happens outside the lock because the worker needs the lock to see the empty list and
   * exit; the join gives up after 10000 ms.
   */
  public void stop() {
    Thread locThread = null;
    synchronized (queue) {
      stopped = true;

      abort();
      if (running) {
        locThread = thread;
      }
    }

    if (locThread != null) {
      try {
        locThread.join(10000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public void abort() {
    synchronized (queue) {
      // abortCurrentIrp may release the lock while it waits, so requests added in that time are
      // also failed by the loop below.
      abortCurrentIrp();

      for (Iterator it = queue.iterator(); it.hasNext();) {
        UsbIrp irp = (UsbIrp) it.next();
        // Each queued request is completed with an exception, reported to pipe listeners and
        // removed, so nothing waiting on it is left blocked.
        irp.setUsbException(new UsbException("Device is disconnected " + pipe.getName(true)));

        irp.complete();

        pipe.notifyListeners(irp);

        it.remove();
      }
    }
  }

  public int getTransfersCount() {
    synchronized (queue) {
      return queue.size();
    }
  }

  public void run() {

    for (;;) {
      UsbIrp irp;
      // Removing the request and publishing it as current happen under one lock hold, so
      // abortCurrentIrp finds it either still queued or current, never in between.
      synchronized (queue) {
        if (queue.size() <= 0) {
          running = false;
          return;
        }
        irp = (UsbIrp) queue.remove(0);
        setCurrentIrp(new IrpWrapper(irp, 0));
      }

      if (pipe.isDetached()) {
        UsbException usbException = new UsbException("Device is disconnected "
          + pipe.getName(true));

        irp.setUsbException(usbException);
        irp.complete();
        pipe.notifyListeners(irp);
        currentIrpDone();
        continue;
      }

      if (!pipe.isOpen()) {
        UsbException usbException = new UsbException("Pipe is not opened " + pipe.getName(true));
        irp.setUsbException(usbException);
        irp.complete();

        pipe.notifyListeners(irp);

        currentIrpDone();
        continue;
      }

      // Walks from the endpoint up to the device to get the native handle id that each LibUsb
      // transfer call takes.
      final long handleId = ((UsbDeviceImpl) ((UsbInterfaceImpl) pipe.getUsbEndpoint()
        .getUsbInterface()).getUsbConfiguration().getUsbDevice()).getHandleId();

      int r = -1;
      // One-element array used as an out parameter: LibUsb writes the transfer id here, and the
      // listener below reads it, which a plain local could not be once reassigned.
      final long arrTranferId[] = new long[1];

      switch (pipe.getType()) {
      case UsbConst.ENDPOINT_TYPE_CONTROL:
        if (!(irp instanceof UsbControlIrp)) {
          UsbException usbException = new UsbException("irp class is not of type UsbControlIrp");

          irp.setUsbException(usbException);
          irp.complete();

          pipe.notifyListeners(irp);

          currentIrpDone();
          continue;
        }

        UsbControlIrp controlIrp = (UsbControlIrp) irp;
        r = LibUsb.controlTransfer(handleId, (byte) 0, controlIrp.bmRequestType(), controlIrp
          .bRequest(), controlIrp.wValue(), controlIrp.wIndex(), controlIrp.getData(), controlIrp
          .getOffset(), controlIrp.getLength(), ServiceProperties.getInstance()
          .getControlTimeout(), arrTranferId);
        break;

      case UsbConst.ENDPOINT_TYPE_ISOCHRONOUS:
        UsbException usbException = new UsbException("Isochronous transfer is not implemented!");
        irp.setUsbException(usbException);
        irp.complete();
        currentIrpDone();
        continue;

      case UsbConst.ENDPOINT_TYPE_BULK:
        r = LibUsb.bulkTransfer(handleId, pipe.getUsbEndpoint()
          .getUsbEndpointDescriptor().bEndpointAddress(), irp.getData(), irp.getOffset(), irp
          .getLength(), ServiceProperties.getInstance().getBulkTimeout(), arrTranferId);

        break;

      case UsbConst.ENDPOINT_TYPE_INTERRUPT:
        r = LibUsb.interruptTransfer(handleId, pipe.getUsbEndpoint()
          .getUsbEndpointDescriptor().bEndpointAddress(), irp.getData(), irp.getOffset(), irp
          .getLength(), ServiceProperties.getInstance().getInterruptTimeout(), arrTranferId);
        break;
      }

      Logger.debug(MODULE + "Processsing transfer irp " + pipe.getName(true) + " handle id "
        + handleId + " transfer id " + arrTranferId[0] + " result " + r);

      // r starts at -1, so a pipe type that matches no case also fails here; a nonzero code is
      // mapped to a UsbException and the request ends.
      if (r != 0) {
        UsbException exception = Utils.errorToUsbException(r, pipe.getName(true)
          + " transfer handle id " + handleId + " error " + r);

        irp.setUsbException(exception);
        irp.complete();

        pipe.notifyListeners(irp);
        currentIrpDone();
        continue;
      }

      // abortCurrentIrp treats id 0 as a transfer not yet started, so a zero id cannot be tracked
      // or cancelled.
      if (arrTranferId[0] == 0) {
        irp.setUsbException(new UsbException(pipe.getName(true) + " got null transfer id"));

        irp.complete();

        pipe.notifyListeners(irp);
        currentIrpDone();
        continue;
      }

      final TransferEventListerner l = new TransferEventListerner() {
        public long getId() {
          return arrTranferId[0];
        }

        public void completedTransfer(TransferEvent event) {
          Logger.debug(MODULE + "[completedTransfer] " + pipe.getName(true) + event.toString());

          // A negative status becomes the request's exception; zero or more copies the event
          // length into the actual length.
          if (event.getStatus() < 0) {
            UsbException exception = Utils.errorToUsbException(event.getStatus(), pipe
              .getName(true)
              + " control transfer handle id "
              + handleId
              + " error "
              + event.getStatus());

            irp.setUsbException(exception);
          } else {
            irp.setActualLength(event.getLength());
          }
          irp.complete();

          pipe.notifyListeners(irp);
        }
      };

      // Publishing the nonzero id wakes abortCurrentIrp, which waits for it before it can cancel.
      updateCurrentIrp(l.getId());

      // Registered before blocking so the completion event can reach the listener, and
      // unregistered once the request is complete so the admin drops it.
      manager.getTransferAdmin().registerListener(l);

      irp.waitUntilComplete();

      manager.getTransferAdmin().unregisterListener(l);

      currentIrpDone();
    }
  }

  private void setCurrentIrp(IrpWrapper irp) {
    synchronized (queue) {
      currentIrpDone = false;
      currentIrp = irp;
    }
  }

  /**
   * Clearing currentIrp ends the waits in abortCurrentIrp, whose loops stop once currentIrp no
   * longer refers to the request they captured.
   */
  private void currentIrpDone() {
    synchronized (queue) {
      currentIrpDone = true;
      currentIrp = null;
      queue.notifyAll();
    }
  }

  private void updateCurrentIrp(long transferId) {
    synchronized (queue) {
      currentIrp.transferId = transferId;
      queue.notifyAll();
    }
  }

  /**
   * Runs under the queue lock; queue.wait releases it, which lets the worker publish the transfer
   * id or finish the request in the meantime.
   */
  private void abortCurrentIrp() {
    synchronized (queue) {
      if (currentIrp != null) {
        IrpWrapper current = currentIrp;

        // Each wait lasts at most 1000 ms, and the same value turns the transfer timeout into a
        // number of waiting rounds.
        int waitTimeout = 1000;

        // wait for transfer to start
        while (currentIrp == current && current.transferId == 0) {
          try {
            queue.wait(waitTimeout);
          } catch (InterruptedException e) {
          }
        }
        // The request finished before it got an id, so there is nothing to cancel.
        if (currentIrp != current) {
          return;
        }

        // cancel transfer
        int r = LibUsb.cancelTransfer(currentIrp.transferId);

        // If the cancel call fails, the error is logged and the method returns without waiting.
        if (r != 0) {
          Logger.error("LibUsb.cancelTransfer error", Utils.errorToUsbException(r, pipe
            .getName(true)
            + " transfer handle id " + currentIrp.transferId + " error " + r));
          return;
        }

        // the call to cancelTransfer can return before LibUsb
        // or the OS has actually cancelled the transfer, async
        int maxTimeout = (pipe.getType() == UsbConst.ENDPOINT_TYPE_BULK) ? ServiceProperties
          .getInstance().getBulkTimeout() : ServiceProperties.getInstance().getInterruptTimeout();

        // Turns the timeout into rounds: the default 60000 gives 60 rounds, while 500 gives 0 and
        // is raised to 1 so at least one wait happens. Non-bulk pipes, control included, use the
        // interrupt timeout.
        maxTimeout = maxTimeout / waitTimeout;
        if (maxTimeout <= 0) {
          maxTimeout = 1;
        }

        for (int i = 0; i < maxTimeout; i++) {
          // Each round waits only while the request is not done, so later rounds pass through
          // without waiting.
          if (currentIrp == current && !current.irp.isComplete()) {
            try {
              queue.wait(waitTimeout);
            } catch (InterruptedException e) {
            }
          }
        }

        // A request still current and incomplete after every round is only logged.
        if (currentIrp == current && !current.irp.isComplete()) {
          Logger.warning("LibUsb.cancelTransfer callback not called for transfer handle id "
            + current.transferId, null);
        }
      }
    }
  }

}
