package com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.HookManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.pool.HookPool;
import com.zalnoren.mbs.impl.services.da.internal.thread.HDMTemporaryThread;
import com.zalnoren.mbs.services.hdm.hooks.HomeDeviceAddHook;

import java.util.ArrayList;

/**
 * Thread used to invoke HomeDeviceAddHooks.setHandler() and HomeDeviceAddHooks.deviceAvailable().
 */
public class HookThread extends HDMTemporaryThread<ThreadElement, Object> {
	/**
	 * Thread name.
	 */
	private static final String THREAD_NAME = "Device Access Add Hook Thread";
	
	/**
	 * Common log prefix for debug and error messages related to the HomeDeviceAddHooks and event notifications.
	 */
	public static final String LOG_PREFIX_HOOK = "[HomeDeviceAddHook] ";
	
	/**
	 * Reference to the HookPool.
	 */
	private HookPool hookPool;
	
	/**
	 * Reference to the DeviceAddHookTracker.
	 */
	private DeviceAddHookTracker manager;
	
	/**
	 * Elements queue.
	 */
	private ArrayList<ThreadElement> queue; 
	
	/**
	 * Constructor. Creates a new HookThread object.
	 * @param activator reference to the Activator of the API implementation Bundle.
	 * @param manager reference to the DeviceAddHookTracker.
	 * @param hookPool reference to the HookPool.
	 */
	public HookThread(Activator activator, DeviceAddHookTracker manager, HookPool hookPool) {
		super(activator);
		this.manager = manager;
		this.hookPool = hookPool;
		// Starts with room for 4 elements; the list grows as more requests are queued.
		queue = new ArrayList<ThreadElement>(4);
	}
	
	/**
	 * Gets the thread name.
	 * @return thread name.
	 */
	protected String getThreadName() {
		return THREAD_NAME;
	}
	
	/**
	 * Clean all resources. Prepare for garbage collecting.
	 */
	protected void closed() {
		// Dropping the queue means any later call that touches it without first checking isClosed
		// fails with a NullPointerException.
		queue = null;
	}
	
	/**
	 * Adds an element into the thread queue.
	 * @param element the element to be added 
	 * @return true if the element is added successfully.
	 */
	public boolean addElement(ThreadElement element) {
		return addElement(element, null);
	}

	/**
	 * Adds an element into the thread queue.
	 * @param element the element to be added 
	 * @param e supplementary info. Not used.
	 * @return true if the element is added successfully.
	 */
	protected boolean performAddElementRequest(ThreadElement element, Object e) {
		if (HDMApiLog.getDebugHooks()) {
			StringBuffer sb = new StringBuffer(128);
			sb.append("Add request in queue - ");
			element.toString(sb);
			DeviceAddHookTracker.logDebug(sb.toString());
		}
		// Elements are appended at the tail and taken from the head by getNextElement, so tasks
		// run in the order they were queued.
		queue.add(element);
		return true;
	}

    /**
	 * Removes all object [invokeDeviceAvailable, invokeDeviceAccepted] related to the passed HomeDeviceImpl.
	 * @param device the HomeDeviceImpl to be removed.
	 */
	public void removeDevice(HomeDeviceImpl device) {
		boolean isRemoved = false;
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}
			// Walks backwards so that removing index i does not shift the elements still to be
			// checked.
			for (int i = queue.size(); i-- > 0; ) {
				ThreadElement element = queue.get(i);
				// Compares by identity, so only elements holding this exact HomeDeviceImpl
				// instance are dropped.
				if (element.getDevice() == device) {
					queue.remove(i);
					isRemoved = true;
				}
			}
			// Wakes the waiting thread only when the queue actually changed.
			if ( /* notify task */ isRemoved) {
				queueLock.notify();
			}
		}
	}

	/**
	 * Removing of elements is not supported for this thread. Does nothing and always returns false.
	 * @param element the element to be removed 
	 * @return always false.
	 */
	protected boolean performRemoveElementRequest(ThreadElement element) {
		return false;
	}

	/**
	 * Checks if there are any elements in queue to be processed.
	 * @return true if there are more elements which have to be processed.
	 */
	protected boolean hasMoreElements() {
		// Callers are expected to hold queueLock, since the list itself is not synchronized.
		return queue.size() > 0;
	}

	/**
	 * Returns the next element from queue. 
	 * @return the next element to be processed.
	 */
	protected ThreadElement getNextElement() {
		// Removes from the head, which keeps FIFO order; returns null on an empty queue.
		return hasMoreElements() ? queue.remove(0) : null;
	}

	/**
	 * Performs the task, divided from the element.
	 * @param element the next element to be processed.
	 */
	protected void performTask(ThreadElement element) {
		// An unknown task value matches no case and the element is silently ignored.
		switch (element.getTask()) {
			case ThreadElement.TASK_SET_HANDLER: {
				task_setHandler(element); 
				return;
			}
			case ThreadElement.TASK_DEVICE_AVAILABLE: {
				task_deviceAvailable(element); 
				return;
			}
			case ThreadElement.TASK_DEVICE_ACCEPTED: {
				// Last case, so the missing return does not fall through into anything.
				task_deviceAccepted(element);  
			}
		}
	}
	
	/**
	 * Performs element task: sets device access as the HomeDeviceAddHook handler.
	 * @param element the ThreadElement to be processed.
	 */
	private void task_setHandler(ThreadElement element) {
		HookElement hookElement = element.getHookElement();
		// CAUTION !!! The element is no more used
		hookPool.release(element);
		hookElement.setHandler(manager);
	}
	
	/**
	 * Performs element task: invokes the next HomeDeviceAddHook.deviceAvailable().
	 * @param element the ThreadElement to be processed.
	 */
	private void task_deviceAvailable(ThreadElement element) {
		HomeDeviceImpl device = element.getDevice();
		// CAUTION !!! The element is no more used
		hookPool.release(element);
		
		// Looks up the device's hooks under the HookManager lock so that a concurrent close or
		// device removal is seen consistently; the hook itself is called outside the lock.
		HookManager hookManager = manager.getHookManager();
		HookElement hookElement;
		synchronized (hookManager.getLock()) {
			if (hookManager.isClosed()) {
				return;
			}
			DeviceHooks deviceHooks = manager.getDeviceHooks(device);
			if (deviceHooks == null) {
				if (HDMApiLog.getDebugHooks()) {
					logThreadDebug("The HomeDevice '" + device.getUID() + "' is not available any more or the device is already accepted");
				}
				return;
			}
			// Only the first hook is asked; the remaining hooks are chained one at a time through
			// task_deviceAcceptedInternal.
			hookElement = deviceHooks.getFirstHook();
		}
		
		if (hookElement != null) {
			// A true result means the hook already accepted the device synchronously, so that
			// acceptance path has already advanced the chain and nothing more is done here.
			if (hookElement.deviceAvailable(device, manager.getDA())) {
				// has been called deviceAccepted synchronously
				return;
			}
			// Otherwise the current hook is removed and the chain moves on, passing false because
			// this hook did not accept the device explicitly.
			task_deviceAcceptedInternal(device, hookElement, false);
		} else {
			// no hooks left for the device: it is accepted
			manager.deviceAccepted(device);
		}
	}
	
	/**
	 * Performs element task: removes the passed HookElement from DeviceHooks to decide if hasMoreHooks().
	 * If no more hooks exist, calls DeviceAddHookTracker.deviceAccepted() which publishes a HomeDeviceEvent of type ACCEPT_READY.
	 * Otherwise adds another element in thread queue [ThreadElement.TASK_DEVICE_AVAILABLE, device, null].
	 * @param element the ThreadElement to be processed.
	 */
	public void task_deviceAccepted(ThreadElement element) {
		HomeDeviceImpl device = element.getDevice();
		HookElement hookElement = element.getHookElement();
		// CAUTION !!! The element is no more used
		hookPool.release(element);
		
		// Passes true, so the debug messages report an explicit acceptance by the hook.
		task_deviceAcceptedInternal(device, hookElement, true);
	}
	
	/**
	 * Removes the passed HookElement from DeviceHooks to decide if hasMoreHooks().
	 * If no more hooks exist, calls DeviceAddHookTracker.deviceAccepted().
	 * Otherwise adds another element in thread queue [ThreadElement.TASK_DEVICE_AVAILABLE, device, null].
	 * @param device the HomeDeviceImpl being processed.
	 * @param hookElement the HookElement expected to be the first hook of the device.
	 * @param wasDeviceAccepted true if the hook has accepted the device explicitly.
	 */
	private void task_deviceAcceptedInternal(HomeDeviceImpl device, HookElement hookElement, boolean wasDeviceAccepted) {
		HomeDeviceAddHook hook = hookElement.getHook();
		boolean _hasMoreHooks;
		HookManager hookManager = manager.getHookManager();
		synchronized (hookManager.getLock()) {
			if (hookManager.isClosed()) {
				return;
			}
			DeviceHooks deviceHooks = manager.getDeviceHooks(device);
			if (deviceHooks == null) {
				if (HDMApiLog.getDebugHooks()) {
					if (wasDeviceAccepted) {
						logThreadDebug("The HomeDeviceAddHook " + hook + " accepts HomeDevice '" + device.getUID() + "' but the hook or device is not available any more or the device is already accepted");
					} else {
						logThreadDebug("The HomeDevice '" + device.getUID() + "' is not available any more or the device is already accepted");
					}
				}
				return;
			}
			// A stale hook, meaning one that was removed or has already advanced, must not remove
			// another hook's entry; only the current first hook may advance the chain.
			if (deviceHooks.getFirstHook() != hookElement) {
				if (HDMApiLog.getDebugHooks()) {
					if (wasDeviceAccepted) {
						logThreadDebug("The HomeDeviceAddHook " + hook + " accepts HomeDevice '" + device.getUID() + "' but the hook is not available any more or the device is already accepted");
					} else {
						logThreadDebug("The HomeDeviceAddHook " + hook + " is not available any more or the device '" + device.getUID() + "' is already accepted");
					}
				}
				return;
			}
			deviceHooks.removeFirstHook();
			// Decided inside the lock, so the choice below reflects the state at the moment of
			// removal.
			_hasMoreHooks = deviceHooks.size() > 0;
		}
		
		if (_hasMoreHooks) {
			// the next invokeDeviceAvailable ------------
			ThreadElement deviceAvailableElement = hookPool.getAddThreadElementDeviceAvailable(device);
			addElement(deviceAvailableElement);
		} else {
			// normal case: no more hooks for this device and no hook vetos this access
			manager.deviceAccepted(device);
		}
	}
	
	/**
	 * Logs debug message with a thread prefix.
	 * @param message the debug message to be logged.
	 */
	public static void logThreadDebug(String message) {
		DeviceAddHookTracker.logDebug("[Thread] " + message);
	}
	
	/**
	 * Logs error message with the hook thread prefix.
	 * @param message the error message to be logged.
	 * @param t error exception.
	 */
	protected void logElementError(String message, Throwable t) {
		HDMApiLog.errorHooks("[HomeDeviceAddHook] [Thread] " + message, t);
	}
	
	/**
	 * Returns the debug flag for the HomeDeviceAddHooks.
	 */
	protected boolean getElementDebug() {
		return HDMApiLog.getDebugHooks();
	}
	
	/**
	 * Logs debug message with a prefix to debug output file.
	 * @param message the debug message to be logged.
	 */
	protected void logElementDebug(String message) {
		DeviceAddHookTracker.logDebug(message);
	}
}
