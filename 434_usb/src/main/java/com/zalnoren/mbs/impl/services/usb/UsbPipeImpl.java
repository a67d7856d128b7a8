/*
 * Models a pipe on one endpoint. open checks that the interface is active, claimed and attached.
 * Submissions are accepted only while the pipe is open and are handed to a PipeTransferQueue built
 * with the device's manager. Synchronous submits enqueue asynchronously and then block on
 * waitUntilComplete. List submits enqueue each UsbIrp in order and hold a bad-item or disconnect
 * error to throw after the loop. Finished transfers are reported through notifyListeners, which
 * sends an error or data event to a copy of the listener list.
 */
package com.zalnoren.mbs.impl.services.usb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.usb.UsbControlIrp;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbIrp;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.DefaultUsbControlIrp;
import javax.usb.util.DefaultUsbIrp;

public class UsbPipeImpl implements UsbPipe {
	
	private final UsbEndpointImpl endpoint;
	/**
	 * Holds submitted irps. Its transfer count gates close, and abortAllSubmissions delegates to
	 * it.
	 */
	private final PipeTransferQueue queue;
	
	private String name;
	private String fullName;
	private final String deviceName;
	/**
	 * Set by open and cleared by close. Every submit method checks it before enqueuing.
	 */
	private boolean isOpen;
	
	private final List listeners;	
	
	public UsbPipeImpl(UsbEndpointImpl endpoint) {
		this.endpoint = endpoint;		
		// The queue is bound to the manager of the device that owns this endpoint.
		queue = new PipeTransferQueue(((UsbDeviceImpl)((UsbInterfaceImpl)endpoint.getUsbInterface()).getUsbConfiguration().getUsbDevice()).getManager(), this);
		
		listeners = new ArrayList();
		// fillName reads the endpoint type and the interface's name, so endpoint must already be
		// set.
		fillName();
		// Cached for the disconnect messages thrown by open and close.
		deviceName = ((UsbDeviceImpl)endpoint.getUsbInterface().getUsbConfiguration().getUsbDevice()).getName();
	}

	
	public synchronized void open() throws UsbException, UsbNotActiveException, UsbNotClaimedException, UsbDisconnectedException {
		
		if(isOpen) {
			throw new UsbException("Pipe is already opened " + getName(true));
		}
		
		// Checked in this order, so an inactive setting is reported before a missing claim, and a
		// missing claim before a disconnect.
		if(!isActive()) {
			throw new UsbNotActiveException("Interface is not actived " + ((UsbInterfaceImpl)endpoint.getUsbInterface()).getName(true));
		}
		
		if(!endpoint.getUsbInterface().isClaimed()) {
			throw new UsbNotClaimedException("Interface is not claimed " + ((UsbInterfaceImpl)endpoint.getUsbInterface()).getName(true));
		}
		
		if(isDetached()) {
			throw new UsbDisconnectedException("Device is disconnected " + getDeviceName());
		}
				
		isOpen = true;
	}

	public synchronized void close() throws UsbException, UsbNotActiveException, UsbNotOpenException, UsbDisconnectedException {
		
		if(!isOpen) {
			throw new UsbException("Pipe is already closed " + getName(true));
		}
		
		if(endpoint.isDetached()) {
			throw new UsbDisconnectedException("Device is disconnected " + getDeviceName());
		}
		
		// Pending transfers block closing, so callers must wait for them or abort first.
		if(queue.getTransfersCount() > 0) {
			throw new UsbException(getName(true) + " there are pending transfers to be completed " + getName(true));
		}

		isOpen = false;
	}

	
	public boolean isActive() {
		return endpoint.getUsbInterface().isActive();
	}

	
	public synchronized boolean isOpen() {
		return isOpen;
	}

	public UsbEndpoint getUsbEndpoint() {
		return endpoint;
	}

	/**
	 * Blocks until the irp completes, then rethrows its recorded exception or returns its actual
	 * length. For example, a 64-byte buffer that receives 12 bytes returns 12.
	 */
	public int syncSubmit(byte[] data) throws UsbException, UsbNotActiveException, UsbNotOpenException, IllegalArgumentException, UsbDisconnectedException {
		
		UsbIrp irp = createUsbIrp();
		irp.setData(data);
		syncSubmit(irp);
		
		if(irp.isUsbException()) {
			throw irp.getUsbException();
		}
		
		return irp.getActualLength();
	}
	
	public UsbIrp asyncSubmit(byte[] data) throws UsbException, UsbNotActiveException, UsbNotOpenException, IllegalArgumentException, UsbDisconnectedException {
		
		if(data == null) {
			throw new IllegalArgumentException("data is null");
		}
		
		UsbIrp irp = createUsbIrp();
		irp.setData(data);
		asyncSubmit(irp);
		
		return irp;
	}

	
	public void syncSubmit(UsbIrp irp) throws UsbException, UsbNotActiveException, UsbNotOpenException, IllegalArgumentException, UsbDisconnectedException {
		
		asyncSubmit(irp);
		// Enqueues first, so the null and open checks apply, then waits on this irp's own
		// completion.
		irp.waitUntilComplete();
	}

	
	public void asyncSubmit(UsbIrp irp) throws UsbException, UsbNotActiveException, UsbNotOpenException, IllegalArgumentException, UsbDisconnectedException {
		
		if(irp == null) {
			throw new IllegalArgumentException("irp is null");
		}
		
		if(!isOpen) {
			throw new UsbException(getName(true) + " is not opened");
		}
		
		queue.addIrp(irp);
	}

	
	public void syncSubmit(List list) throws UsbException, UsbNotActiveException, UsbNotOpenException, IllegalArgumentException, UsbDisconnectedException {
		if(list == null) {
			throw new IllegalArgumentException("List is null");
		}
		
		if(!isOpen) {
			throw new UsbException("Pipe is not opened " + getName(true));
		}
		
		
		// Errors are held rather than thrown at once, so irps already submitted are still waited
		// on below. A non-irp item does not stop the loop.
		IllegalArgumentException nonIrpException = null;
		UsbDisconnectedException disconnectException = null;
		
		List inProcess = new ArrayList();
		
		// A disconnect stops submission of the remaining items. Other UsbException types leave at
		// once, without waiting.
		try {
			Iterator it = list.iterator();
			Object item;
			while(it.hasNext()) {
				item = it.next();
				if(item instanceof UsbIrp) {
					inProcess.add(item);
					asyncSubmit((UsbIrp)item);
				} else {
					nonIrpException = new IllegalArgumentException("List contains non UsbIrp item");
				}
			}
		} catch(UsbDisconnectedException e){
			disconnectException = e;
		}
				
		if(inProcess.size() > 0) {
			Iterator it = inProcess.iterator();
			UsbIrp ctrIrp;
			while(it.hasNext()) {
				ctrIrp = (UsbIrp)it.next();
				ctrIrp.waitUntilComplete();
			}
		}
		
		// When both errors occur, the non-irp error is the one thrown.
		if(nonIrpException != null) {
			throw nonIrpException;
		}
		
		if(disconnectException != null) {
			throw disconnectException;
		}	
	}

	
	public void asyncSubmit(List list) throws UsbException, UsbNotActiveException, UsbNotOpenException, IllegalArgumentException, UsbDisconnectedException {
		if(list == null) {
			throw new IllegalArgumentException("List is null");
		}
		
		if(!isOpen) {
			throw new UsbException("Pipe is not opened " + getName(true));
		}
		
		
		// Collects errors the same way as syncSubmit(List) but returns without waiting. A bad item
		// is reported only after every valid item before and after it has been queued.
		IllegalArgumentException nonIrpException = null;
		UsbDisconnectedException disconnectException = null;
		
		List inProcess = new ArrayList();
		
		try {
			Iterator it = list.iterator();
			Object item;
			while(it.hasNext()) {
				item = it.next();
				if(item instanceof UsbIrp) {
					inProcess.add(item);
					asyncSubmit((UsbIrp)item);
				} else {
					nonIrpException = new IllegalArgumentException("List contains non UsbIrp item");
				}
			}
		} catch(UsbDisconnectedException e){
			disconnectException = e;
		}
		
		if(nonIrpException != null) {
			throw nonIrpException;
		}
		
		if(disconnectException != null) {
			throw disconnectException;
		}		
	}

	/**
	 * Delegates entirely to the queue without checking whether the pipe is open.
	 */
	public void abortAllSubmissions() throws UsbNotActiveException, UsbNotOpenException, UsbDisconnectedException {
		
		queue.abort();
	}

	public UsbIrp createUsbIrp() {
		return new DefaultUsbIrp();
	}

	public UsbControlIrp createUsbControlIrp(byte bmRequestType, byte bRequest, short wValue, short wIndex) {		
		return new DefaultUsbControlIrp(bmRequestType, bRequest, wValue, wIndex);
	}

	/**
	 * The listener list is guarded by its own monitor, separate from the pipe's, so listener
	 * changes do not wait on open or close.
	 */
	public void addUsbPipeListener(UsbPipeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}


	public void removeUsbPipeListener(UsbPipeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);			
		}
	}
	
	public String getName(boolean full) {
		
		if(full) {
			return fullName;
		}
		
		return name;
	}
	
	byte getType() {
		return endpoint.getType();
	}
	
	boolean isDetached() {
		return endpoint.isDetached();
	}
	
	void notifyListeners(UsbIrp irp) {
		synchronized(listeners) {
			UsbPipeListener l;

			// Iterates a copy, so a callback may add or remove listeners on the same thread
			// without disturbing the loop. The lock is re-entrant, so those calls do not block.
			List listeners2 = new ArrayList(listeners);
			Iterator it = listeners2.iterator();
			while(it.hasNext()) {
				l = (UsbPipeListener) it.next();
				// A listener that throws is logged, and the remaining listeners still get the
				// event.
				try {
					// An irp with a recorded exception gives an error event; otherwise it gives a
					// data event.
					if(irp.isUsbException()) {
						UsbPipeErrorEvent errorEvent = new UsbPipeErrorEvent(this, irp);
						l.errorEventOccurred(errorEvent);
					} else {
						UsbPipeDataEvent dataEvent = new UsbPipeDataEvent(this, irp);
						l.dataEventOccurred(dataEvent);
					}

				} catch (Exception e) {
					Logger.error("Pipe listener callback error", e);
				}	
			}
		}
	}
	
	private void fillName() {
		StringBuffer sb = new StringBuffer("UsbPipe<");
		// Codes follow the USB endpoint transfer types; for example, type 2 gives UsbPipe<Bulk>.
		// fullName puts the interface's full name and a space before this.
		switch(getType()) {
			case 0: { 
				sb.append("Control");
				break;
			}
			case 1: {
				sb.append("Isochronous");
				break;
			}
			case 2: {				
				sb.append("Bulk");
				break;
			}			
			case 3: {
				sb.append("Interrupt");
				break;
			}
			default: {
				sb.append("Unknown");
			}
		}	
		
		sb.append(">");		
		name = sb.toString();
		
		sb = new StringBuffer(((UsbInterfaceImpl)endpoint.getUsbInterface()).getName(true));
		sb.append(" ");
		sb.append(name);		
		fullName = sb.toString();	
	}
	
	String getDeviceName() {
		return deviceName;
	}
}
