package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.util.time.Time;

/**
 * The class which purpose is to concurrently tracks all available Protocol Adapters after the DA system is started.
 *
 */
public class OpenProtocolAdaptersThread implements Runnable {

	/**
	 * The name of the thread.
	 */
	private static final String NAME = "Open Home Protocol Adapters Thread";
	
	/**
	 * The DA Core system service, checked for being closed on errors.
	 */
	private DACore da;

	/**
	 * The device manager system service used to track the available protocol adapters.
	 */
	private DeviceManager deviceManager;

	/**
	 * The time out passed to the device manager when opening the protocol adapters.
	 */
	private long openTimeout;

	/**
	 * Set once the opening attempt ends in any way; guarded by threadLock.
	 */
	private boolean isOpened;

	private Object threadLock;

	public OpenProtocolAdaptersThread(DACore da, DeviceManager deviceManager, long openTimeout) {
		this.da = da;
		this.deviceManager = deviceManager;
		this.openTimeout = openTimeout;
		
		this.isOpened = false;
		this.threadLock = new Object();
	}

	@Override
	public void run() {
		try {
			try {
				// An IllegalStateException is ignored here; other failures are logged only while
				// the DA core is still open.
				deviceManager.openProtocolAdapters(openTimeout);
				LogInternal.infoDevices("The protocol adapters are tracked");
			} catch (IllegalStateException e) {
				// nothing to do
			} catch (Throwable t) {
				if(!da.isClosed()) {
					LogInternal.errorDevices(t.getMessage(), t);
				}
			}
		}
		finally {
			// must be called to wake up the opening thread
			synchronized (threadLock) {
				// The flag is set under the lock before notify, so a waiter that has not yet
				// started waiting still sees the result and does not lose the wakeup.
				isOpened = true;
				threadLock.notify();
			}
		}
	}
	
	/**
	 * Opens the protocol adapters in a differrent thread.
	 * If the adapters are not opened for the specified timeout the startup process will continue. 
	 * @param activator the Activator where to execute the thread.
	 * @param da the DA core service
	 * @param deviceManager the device manager to be opened
	 * @param openTimeout the open timeout for the device manager
	 */
	public static void open(Activator activator, DACore da, DeviceManager deviceManager, long openTimeout) {
		// The start time is taken before the thread starts, so thread startup counts against the
		// timeout.
		long startTime = Time.getTick();
		// open the protocol adapters
		OpenProtocolAdaptersThread adaptersThread = new OpenProtocolAdaptersThread(da, 
			deviceManager, openTimeout);				
		activator.executeThread(adaptersThread, NAME);
		try {
			// it is not needed to wait more than the time out
			for (;;) {
				// The remaining time is recomputed after each wakeup, so spurious wakeups do not
				// extend the total wait. For example, with a timeout of 5000 and a wakeup after
				// 3000, the next wait lasts 2000.
				long restTime = openTimeout - (Time.getTick() - startTime);
				if (restTime > 0) {
					synchronized (adaptersThread.threadLock) {
						// check whether the adapter is opened
						if (adaptersThread.isOpened) {
							break;
						}
						// Startup continues once the adapters are open or the timeout runs out,
						// whichever comes first; the thread keeps running after a timeout.
						adaptersThread.threadLock.wait(restTime);
					}
				} else {
					// the time out is reached
					break;
				}
			}
		} catch (InterruptedException ie) {
			// simply continue
		}		
	}

}
