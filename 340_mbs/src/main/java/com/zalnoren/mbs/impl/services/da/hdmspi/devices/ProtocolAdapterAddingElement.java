/*
 * Tracks the devices still pending for one adapter and lets a thread block until every one has
 * been unmarked or the element is closed. Callers mark devices and later unmark them one by one or
 * as a batch, while waitDevicesToBeAdded waits on elementLock until hasToWait reports nothing
 * pending. closed() empties the list and wakes waiters, and after that every public call returns
 * at once.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;

/**
 * To perform locking when adding devices.
 */
public class ProtocolAdapterAddingElement {
	private   String adapterName;
	private   ArrayList<HomeDeviceSpi> markedDevices;
	/**
	 * Guards markedDevices and isClosed, and is also the wait/notifyAll monitor between unmarking
	 * threads and the waiting thread.
	 */
	private   Object elementLock;
	private   boolean isClosed;
	
	public ProtocolAdapterAddingElement(String adapterName) {
		this.adapterName   = adapterName;
		this.elementLock   = new Object();
		this.markedDevices = new ArrayList<HomeDeviceSpi>(32);
		this.isClosed      = false;
	}
	
	/**
	 * Calling it again does nothing; the notifyAll releases any thread blocked in
	 * waitDevicesToBeAdded, which then finds isClosed set.
	 */
	protected void closed() {
		synchronized(this.elementLock) {
			if(this.isClosed) {
				return;
			}
      
      this.isClosed = true;

      this.markedDevices.clear();
      this.elementLock.notifyAll();
		}
	}
	
	public void markDevice (HomeDeviceSpi deviceSpi) {
		synchronized(this.elementLock) {
			if(this.isClosed) {
				return;
			}

			int i = this.markedDevices.size();

			// Comparison is by identity, so one instance is stored at most once, but two distinct
			// equal instances are both kept.
			while(i-- > 0) {
				if(this.markedDevices.get(i) == deviceSpi) {
					return;
				}  
			}

      this.markedDevices.add(deviceSpi);
		}
	}

	public void unmarkDevice(HomeDeviceSpi deviceSpi) {
		synchronized(this.elementLock) {
			if(this.isClosed) {
				return;
			}

			unmarkDeviceInternal(deviceSpi);
		}
	}
	  
	/**
	 * Callers must hold elementLock; a null or unmarked device changes nothing and sends no
	 * notify.
	 */
	private void unmarkDeviceInternal(HomeDeviceSpi deviceSpi) {
		if(deviceSpi == null) {
			return;
		}

		int i = this.markedDevices.size();

		while(i-- > 0) {
			if(this.markedDevices.get(i) == deviceSpi) {
				this.markedDevices.remove(i);
				
				// log
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The HomeDeviceSpi '" + deviceSpi.getUID() + "' of '" + this.adapterName + "' adapter processed internally and adapter tracking is continue", 
					  null);
				}

				// Waiters wake to recheck hasToWait and stay blocked until the list is empty.
				this.elementLock.notifyAll();
				return;
			}  
		}
  }
	
	public void unmarkDevices(ArrayList<HomeDeviceSpi> markedDeviceSpis) {
		synchronized(this.elementLock) {
			if(this.isClosed) {
				return;
			}

			int i = 0;
			int size = markedDeviceSpis.size();

			while(i < size) {
				unmarkDeviceInternal(markedDeviceSpis.get(i++));
			}
		}
	}

	public void waitDevicesToBeAdded() {
		synchronized(this.elementLock) {
			if(this.isClosed) {
				return;
			}
			
			// debug dump of the devices still waited for
			if(HDMSpiLog.getDebugDevices()) {
				StringBuffer message = new StringBuffer(1024);
				message.append('\'').append(this.adapterName).append("' tracking is waiting for all HomeDeviceSpi devices " + "to be added internally in Device Access: {");
				boolean isNotFirst = false;

				int j = this.markedDevices.size();

				while(j-- > 0) {
					if(isNotFirst) {
      			message.append(", ");
      		} else {
      			isNotFirst = true;
      		}

					message.append('\'').append(this.markedDevices.get(j).getUID()).append('\'');
				}

				message.append('}');
				
				// log
				HDMSpiLog.debugDevices(message.toString(), null);
			}

			// tracking
      while(hasToWait()) {
        try {
	        // An interrupt is swallowed and the loop waits again, so this only returns on an empty
	        // list or a close.
	        this.elementLock.wait();
        } catch (InterruptedException e) { }
      }
		}

		// Runs after the lock is released, and is also reached when the element is closed during
		// the wait.
		if(HDMSpiLog.getDebugDevices()) {
			// log
			HDMSpiLog.debugDevices("Initial HomeDeviceSpi devices have been added internally in Device Access for adapter '" + this.adapterName + '\'', 
				null);
		}
  }
	
	private boolean hasToWait() {
		if(this.isClosed || this.markedDevices.isEmpty()) {
			return false;
		}
	  
		int i = this.markedDevices.size();

		// The list is known to be non-empty here, so this is always true; it picks the last entry
		// for logging, e.g. index 2 of three.
		if(i-- > 0) {
			if(HDMSpiLog.getDebugDevices()) {
				// log
				HDMSpiLog.debugDevices('\'' + this.adapterName + "' tracking is waiting for HomeDeviceSpi '" 
					+ this.markedDevices.get(i).getUID() + "' to be added internally in Device Access", null);
			}
			
		  return true;
		}

	  return false;
  }
}
