/*
 * Runs the admin SPI calls for one adapter, one after another, on a worker thread. Callers queue a
 * HomeDeviceAdminSpiCall with addAdminSpiCall, and hasMoreElements and getNextElement give the
 * inherited worker loop access to that queue. performTask runs one call by picking a handler from
 * the call's numeric type. Each handler forwards the call to the shared AdminSpiImpl and logs a
 * failure unless the device admin is already closed. It then returns the call to the pool or, for
 * synchronous removals and invalidations, marks it executed. The currentTask field, read under
 * queueLock by hasInitializingTask, lets other threads ask whether a device class object addition
 * for a device is running or still waiting.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.queue.ArrayQueue;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeDeviceAdminSpiCallPool;
import com.zalnoren.mbs.impl.services.da.internal.thread.HDMTemporaryThread;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

public class HomeDeviceAdminSpiThread extends HDMTemporaryThread<HomeDeviceAdminSpiCall, Object> {
    private final static String THREAD_NAME_PREFIX = "Home Device Admin Spi Thread ";
    
    private final static String LOG_PREFIX_ADMIN_SPI_THREAD = "[AdminSpi] [Thread] ";
    
    private final static String LOG_PREFIX_ADMIN_SPI = "[AdminSpi] ";
    
    /**
     * Receives every forwarded call, and the closed state of its getSpiDeviceManager().getDA()
     * decides whether a handler failure is logged.
     */
    private AdminSpiImpl adminSpi;

    private HomeDeviceAdminSpiCallPool pool;
    
    /**
     * Pending calls in queue order; closed() sets this to null, so readers under queueLock must
     * check isClosed before touching it.
     */
    private ArrayQueue<HomeDeviceAdminSpiCall> adminSpiCalls;
    
    private String adapterName;
    
    private String threadName;
    
    /**
     * Holds the call taken out by getNextElement, or null. performTask clears it before most
     * handlers run, and removeCurrentTask or closed() can clear it too; hasInitializingTask reads
     * it to see the call in progress.
     */
    private HomeDeviceAdminSpiCall currentTask;

    public HomeDeviceAdminSpiThread(Activator activator, AdminSpiImpl adminSpiImpl, String adapterName, 
    		HomeDeviceAdminSpiCallPool pool) {
    	super(activator);
        
        this.adminSpi = adminSpiImpl;
        this.adminSpiCalls = new ArrayQueue<HomeDeviceAdminSpiCall>(4);
        this.pool = pool;
        this.adapterName = adapterName;
        // With adapter name "a1" the thread is named "Home Device Admin Spi Thread a1".
        this.threadName = THREAD_NAME_PREFIX + adapterName;
    }

	protected String getThreadName() {
		return this.threadName;
	}

	/**
	 * Drops the queue and the current task on close; hasInitializingTask returns false before
	 * touching either once isClosed is true.
	 */
	protected void closed() {
		this.adminSpiCalls = null;
		this.currentTask = null;
	}

	/**
	 * Passes null as the element info; the boolean comes straight from the inherited addElement.
	 */
	public boolean addAdminSpiCall(HomeDeviceAdminSpiCall adminSpiCall) {
		return addElement(adminSpiCall, null);
	}

	/**
	 * Appends with no duplicate or capacity check and reports success, so the same call object
	 * could sit in the queue twice.
	 */
	protected boolean performAddElementRequest(HomeDeviceAdminSpiCall element, Object elementInfo) {
		this.adminSpiCalls.enqueueElement(element);
		return true;
	}

	/**
	 * Every handler below has this shape. The return inside catch only skips logging, because the
	 * finally block still runs, so the call is released on success, on failure and on shutdown
	 * alike.
	 */
	private void homeDeviceAdded(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceAdded(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDeviceRemoved(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceRemoved(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
		} finally {
			// Asynchronous removals go back to the pool; a synchronous one is marked executed()
			// instead and is not released by this thread.
			if (adminSpiCall.isAsync()) {
	            this.pool.release(adminSpiCall);
			} else {
				adminSpiCall.executed();
			}
		}
	}

	private void deviceClassObjectAdded(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.deviceClassObjectAdded(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void deviceClassObjectRemoved(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.deviceClassObjectRemoved(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void deviceClassObjectPropertyChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.deviceClassObjectPropertyChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDeviceStatusChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceStatusChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDeviceNameChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceNameChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDeviceTypeChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceTypeChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDeviceVendorChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceVendorChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDeviceVersionChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDeviceVersionChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void homeDevicePropertiesChanged(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.homeDevicePropertiesChanged(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}

	private void invalidateHomeDevice(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	this.adminSpi.invalidateHomeDevice(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
		} finally {
			// Same split as in homeDeviceRemoved: release when asynchronous, executed() when
			// synchronous.
			if (adminSpiCall.isAsync()) {
	            this.pool.release(adminSpiCall);
			} else {
				adminSpiCall.executed();
			}
		}
	}

	private void refreshHomeDevice(HomeDeviceAdminSpiCall adminSpiCall) {
		try {
        	// Type 13 maps to AdminSpiImpl.homeDeviceRefresh, the one handler whose target method
        	// name differs from its own.
        	this.adminSpi.homeDeviceRefresh(adminSpiCall);
		} catch (Throwable t) {
        	if (adminSpi.getSpiDeviceManager().getDA().isClosed()) {
        		return;
        	}
        	
        	logError(t.getMessage(), t);
        } finally {
            this.pool.release(adminSpiCall);
        }
	}
	
	/**
	 * Nothing is taken out of adminSpiCalls here; the request is just reported as allowed.
	 */
	protected boolean performRemoveElementRequest(HomeDeviceAdminSpiCall element) {
		return true;
	}

	protected boolean hasMoreElements() {
		return adminSpiCalls.size() > 0;
	}

	/**
	 * Records the dequeued call as currentTask before it runs, so it stays visible to
	 * hasInitializingTask after it has left the queue.
	 */
	protected HomeDeviceAdminSpiCall getNextElement() {
		this.currentTask = adminSpiCalls.dequeueElement();
		return currentTask;
	}

	protected void performTask(HomeDeviceAdminSpiCall adminSpiCall) {
		// Asynchronous calls first wait in waitAdapterCalls for this adapter; synchronous ones run
		// at once.
		if (adminSpiCall.isAsync()) {
			adminSpi.waitAdapterCalls(adapterName);
		}
    	
        int adminSpiCallType = adminSpiCall.getAdminSpICallType();
        
        // Device class object additions (3) and invalidations (12) stay the current task while they run
        switch (adminSpiCallType) {
        case 1:
        	this.currentTask = null;
        	this.homeDeviceAdded(adminSpiCall);
        	break;
        case 2:
        	this.currentTask = null;
        	this.homeDeviceRemoved(adminSpiCall);
        	break;
        case 3:
        	this.deviceClassObjectAdded(adminSpiCall);
        	break;
        // Type 4 likewise leaves currentTask set while it runs, though isInitializingTask only
        // matches type 3.
        case 4:
        	this.deviceClassObjectRemoved(adminSpiCall);
        	break;
        case 5:
        	this.currentTask = null;
        	this.deviceClassObjectPropertyChanged(adminSpiCall);
        	break;
        case 6:
        	this.currentTask = null;
        	this.homeDeviceStatusChanged(adminSpiCall);
        	break;
        case 7:
        	this.currentTask = null;
           	this.homeDeviceVendorChanged(adminSpiCall);
           	break;
        case 8:
        	this.currentTask = null;
           	this.homeDeviceVersionChanged(adminSpiCall);
           	break;
        case 9:
        	this.currentTask = null;
           	this.homeDeviceNameChanged(adminSpiCall);
           	break;
        case 10:
        	this.currentTask = null;
           	this.homeDeviceTypeChanged(adminSpiCall);
           	break;
        case 11:
        	this.currentTask = null;
           	this.homeDevicePropertiesChanged(adminSpiCall);
           	break;
        case 12:
        	this.invalidateHomeDevice(adminSpiCall);
        	break;
        case 13:
        	this.currentTask = null;
        	this.refreshHomeDevice(adminSpiCall);
        	break;
        }
	}
	
	/**
	 * Otherwise a finished type 3, 4 or 12 call stays in currentTask until getNextElement replaces
	 * it, and hasInitializingTask keeps seeing it.
	 */
	public void removeCurrentTask() {
		this.currentTask = null;
	}

	/**
	 * Example: while a type 3 call for device D runs, currentTask still holds it, so this returns
	 * true for D. If instead a type 6 call is running, currentTask is null and only queued type 3
	 * calls for D can make it true.
	 */
	public boolean hasInitializingTask(HomeDeviceSpi deviceSpi) {
		synchronized (queueLock) {
			if (isClosed) {
				return false;
			}
			
			// Copied to a local so the null check and the match use the same object, since
			// currentTask is also written outside queueLock.
			HomeDeviceAdminSpiCall currentTask = this.currentTask;
			if (currentTask != null) {
				if (isInitializingTask(deviceSpi, currentTask)) {
					return true;
				}
			}
			
			int size = adminSpiCalls.size();
			// With an empty queue only the current task could have matched, and it did not.
			if (size == 0) {
				return false;
			}
			
			for (int i = 0; i < size; i++) {
				if (isInitializingTask(deviceSpi, adminSpiCalls.get(i))) {
					return true;
				}
			}

			return false;
		}
	}
	
	// A device class object addition (type 3) for the given device counts as initializing
	private static boolean isInitializingTask(HomeDeviceSpi deviceSpi, HomeDeviceAdminSpiCall task) {
		// Compares the device by reference, so a different HomeDeviceSpi instance for the same
		// device does not match.
		return task.getHomeDeviceSpi() == deviceSpi && task.getAdminSpICallType() == 3;
	}
	
	private void logError(String message, Throwable t) {
		// Error lines carry the adapter name, e.g. "[AdminSpi] [Thread] [a1] " followed by the
		// message.
		HDMSpiLog.errorDevices(LOG_PREFIX_ADMIN_SPI_THREAD + "[" + adapterName + "] " + message, t);
	}
	
	protected void logElementError(String message, Throwable t) {
		logError(message, t);
	}
	
	protected boolean getElementDebug() {
		return HDMSpiLog.getDebugDevices();
	}
	
	/**
	 * Debug lines use the shorter prefix, which leaves out the adapter name.
	 */
	protected void logElementDebug(String message) {
		HDMSpiLog.debugDevices(LOG_PREFIX_ADMIN_SPI + message);
	}
}
