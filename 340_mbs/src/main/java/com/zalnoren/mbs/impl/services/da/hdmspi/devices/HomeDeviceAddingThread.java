package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.thread.HDMTemporaryThread;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Thread for adding devices. Requests for new devices from all protocol adapters
 * are stored in the same queue and processed one by one. A device is processed together
 * with its top parent device and all of its children; the adding is postponed
 * until all of the children are known.
 */
public class HomeDeviceAddingThread extends HDMTemporaryThread<HomeDeviceSpiImpl, Object> {

	private static final String THREAD_NAME = "Device Access Adding Thread"; //$NON-NLS-1$

	private static final String LOG_PREFIX_ADDING = "[Adding] "; //$NON-NLS-1$

	/**
	 * Expands to "[Adding] [Thread] ". Element-level logs use only "[Adding] ".
	 */
	private static final String LOG_PREFIX_ADDING_THREAD = LOG_PREFIX_ADDING + "[Thread] "; //$NON-NLS-1$

	private HDMSpiDeviceManager spiDeviceManager;

	private DeviceAddingManager deviceAddingManager;

	/**
	 * Queue with the requests for added devices.
	 */
	private ArrayList<HomeDeviceSpiImpl> queue;

	/**
	 * Map with added protocol adapters, where are stored the protocol adapter names and the {@link ProtocolAdapterAddingElement ProtocolAdapterAddingElement}.
	 */
	private HashMap<String, ProtocolAdapterAddingElement> inProcess;

	public HomeDeviceAddingThread(Activator activator, HDMSpiDeviceManager spiDeviceManager, DeviceAddingManager deviceAddingManager) {
		super(activator);
		this.spiDeviceManager = spiDeviceManager;
		this.deviceAddingManager = deviceAddingManager;
		queue = new ArrayList<HomeDeviceSpiImpl>(8);
		// The load factor of 1.0 lets the map hold 16 adapters before it grows.
		inProcess = new HashMap<String, ProtocolAdapterAddingElement>(16, 1.0f);
	}

	@Override
	protected String getThreadName() {
		return THREAD_NAME;
	}

	@Override
	protected void closed() {
		// Nulling the queue means any later queue access would fail; the isClosed checks under
		// queueLock guard against that.
		queue = null;
		for (ProtocolAdapterAddingElement adapter : inProcess.values()) {
			adapter.closed();
		}
		inProcess.clear();
	}

	/**
	 * Called when some device should be added with its children.
	 * There is similar method {@link #addElement(Object, Object) addElement(..)}.
	 * 
	 * @param deviceSpiImpl the adding parent device
	 */
	public void addingDevice(HomeDeviceSpiImpl deviceSpiImpl) {
		addElement(deviceSpiImpl, null);
	}

	/**
	 * Called when some device should be removed.
	 * There is similar method {@link #removeElement(Object) removeElement(..)}.
	 * 
	 * @param deviceSpiImpl device to be removed and stopped from adding
	 */
	public void removeDevice(HomeDeviceSpiImpl deviceSpiImpl) {
		removeElement(deviceSpiImpl);
	}

	@Override
	protected boolean performAddElementRequest(HomeDeviceSpiImpl deviceSpiImpl, Object elementInfo) {
		// A device is queued at most once; a repeated request is reported as not added.
		if (queue.contains(deviceSpiImpl)) {
			return false;
		}
		queue.add(deviceSpiImpl);
		return true;
	}

	@Override
	protected boolean performRemoveElementRequest(HomeDeviceSpiImpl deviceSpiImpl) {
		if (deviceSpiImpl != null) {
			String adapterName = deviceSpiImpl.getAdapterName();
			unmarkDevice(adapterName, deviceSpiImpl.getHomeDeviceSpi());
		}
		// Unmarking happens even when the device was not in the queue, so a device already taken
		// from the queue is released too.
		return queue.remove(deviceSpiImpl);
	}

	@Override
	protected boolean hasMoreElements() {
		return queue.size() > 0;
	}

	@Override
	protected HomeDeviceSpiImpl getNextElement() {
		return hasMoreElements() ? queue.remove(0) : null;
	}

	@Override
	protected void performTask(HomeDeviceSpiImpl deviceSpiImpl) {
		String adapterName = deviceSpiImpl.getAdapterName();

		if (HDMSpiLog.getDebugDevices()) {
			logDebug("The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of protocol adapter '" + adapterName + "' is next element and it is removed from the queue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		ArrayList<HomeDeviceSpi> markedDeviceSpis = new ArrayList<HomeDeviceSpi>(8);
		ArrayList<HomeDeviceSpiImpl> addingDeviceSpiImpls = new ArrayList<HomeDeviceSpiImpl>(8);
		String parentSpiUID;
		HomeDeviceSpiImpl addingParentDeviceSpiImpl;
		boolean areChildrenAdded;

		// The whole family check runs under the device manager lock, so parent and child links
		// cannot change while the set of devices to add is collected.
		synchronized (spiDeviceManager.getLock()) {
			if (spiDeviceManager.isClosed()) {
				return;
			}

			// A device that is no longer known to the adding manager is dropped, and its mark is
			// released so the adapter does not keep it marked.
			if (!deviceAddingManager.isAddingDevice(deviceSpiImpl)) {
				if (HDMSpiLog.getDebugDevices()) {
					logDebug("The adding HomeDeviceSpi doesn't exist, the processing device element '" + deviceSpiImpl.getSpiUID() + "' of protocol adapter '" + adapterName + "' is invalid"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				unmarkDevice(adapterName, deviceSpiImpl.getHomeDeviceSpi());
				return;
			}

			addingParentDeviceSpiImpl = deviceSpiImpl.getAddingTopParent();
			parentSpiUID = addingParentDeviceSpiImpl.getSpiUID();

			if (HDMSpiLog.getDebugDevices()) {
				logDebug("Start processing top parent adding HomeDeviceSpi '" + parentSpiUID + "' of protocol adapter '" + adapterName + '\''); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			markedDeviceSpis.add(deviceSpiImpl.getHomeDeviceSpi());

			// The whole family is taken out of the queue, so the same family is not processed
			// again for each member that was queued.
			removeParentChildDevices(deviceSpiImpl, addingParentDeviceSpiImpl, markedDeviceSpis);

			areChildrenAdded = areChildrenAdded(addingParentDeviceSpiImpl, parentSpiUID, addingDeviceSpiImpls, adapterName);

			if (areChildrenAdded) {
				// A parent is passed on only when it has no parent itself. Otherwise null is
				// passed, and only the collected children are handed over.
				addingParentDeviceSpiImpl = addingParentDeviceSpiImpl.getParentInitialUID() == null ? addingParentDeviceSpiImpl : null;
			}
		}

		// The manager call is made outside the lock. The finally block makes sure the collected
		// devices are always unmarked, even when adding fails or is postponed.
		try {
			if (areChildrenAdded) {
				deviceAddingManager.parentChildDevicesAdded(adapterName, addingParentDeviceSpiImpl, addingDeviceSpiImpls);
			}
		} finally {
			unmarkDevices(markedDeviceSpis, adapterName);
		}

		if (HDMSpiLog.getDebugDevices()) {
			logDebug("The adding process of top parent HomeDeviceSpi '" + parentSpiUID + "' of protocol adapter '" + adapterName + "' is finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Called by addition {@link #performTask(HomeDeviceSpiImpl) performTask(...)} method for the given top parent HomeDeviceSpiImpl.
	 * Removes all requests for adding for devices child of the given top parent HomeDeviceSpiImpl device.
	 * 
	 * @param deviceSpiImpl the processing HomeDeviceSpiImpl
	 * @param parentDeviceSpiImpl HomeDeviceSpiImpl to be processed and proceeded for additional procedure
	 * @param markedDeviceSpis contains the removed from queue all device spis
	 */
	private void removeParentChildDevices(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceSpiImpl parentDeviceSpiImpl, ArrayList<HomeDeviceSpi> markedDeviceSpis) {
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}

			// The current device has already been taken from the queue and marked, so it is not
			// removed or marked a second time.
			if (parentDeviceSpiImpl != deviceSpiImpl) {
				removeHomeDeviceSpiInternal(parentDeviceSpiImpl, markedDeviceSpis);
			}

			removeChildDevices(parentDeviceSpiImpl, markedDeviceSpis);
		}
	}

	/**
	 * Called by method {@link #removeParentChildDevices(HomeDeviceSpiImpl, HomeDeviceSpiImpl, ArrayList) removeParentChildDevices(..)}.
	 * Removes recursively all requests for adding of the given parent device all its child devices.
	 * 
	 * @param deviceSpiImpl the HomeDeviceSpiImpl to be processed and proceeded for additional procedure
	 * @param markedDeviceSpis contains the removed from queue all device spis
	 */
	private void removeChildDevices(HomeDeviceSpiImpl deviceSpiImpl, ArrayList<HomeDeviceSpi> markedDeviceSpis) {
		ArrayList<String> deviceChildInitialUIDs = deviceSpiImpl.getChildInitialUIDs();
		if (deviceChildInitialUIDs == null) {
			return;
		}

		int size = deviceChildInitialUIDs.size();
		for (int i = 0; i < size; i++) {
			String initialUID = deviceChildInitialUIDs.get(i);
			// A child that is not yet known is skipped here. areChildrenAdded later postpones the
			// adding for it.
			deviceSpiImpl = deviceAddingManager.getHomeDeviceByInitialUID(initialUID);

			if (deviceSpiImpl == null) {
				continue;
			}

			removeHomeDeviceSpiInternal(deviceSpiImpl, markedDeviceSpis);

			// This recurses depth-first over the whole subtree. A cycle in the child links would
			// lead to unbounded recursion.
			removeChildDevices(deviceSpiImpl, markedDeviceSpis);
		}
	}

	/**
	 * Removes the given device SPI impl from this thread's queue.
	 * 
	 * @param deviceSpiImpl the HomeDeviceSpiImpl to be removed from the queue
	 * @param markedDeviceSpis contains the removed from queue all devices
	 */
	private void removeHomeDeviceSpiInternal(HomeDeviceSpiImpl deviceSpiImpl, ArrayList<HomeDeviceSpi> markedDeviceSpis) {
		// Only devices that were actually still queued are marked, so no SPI object appears twice
		// in the marked list.
		if (queue.remove(deviceSpiImpl)) {
			if (HDMSpiLog.getDebugDevices()) {
				logDebug("The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of protocol adapter '" + deviceSpiImpl.getAdapterName() + "' is removed from the queue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			markedDeviceSpis.add(deviceSpiImpl.getHomeDeviceSpi());
		}
	}

	/**
	 * The method is called by {@link #performTask(HomeDeviceSpiImpl) performTask(...)}
	 * method. Checks if all children of the top parent HomeDeviceSpiImpl are known to the adding manager.
	 * 
	 * @param deviceSpiImpl added device or child device to be processed
	 * @param topParentSpiUID UID of top parent device for successful adding
	 * @param addingDeviceSpiImpls list of all HomeDeviceSpiImpl which belong to the same top parent HomeDeviceSpiImpl until now
	 * @param adapterName the name of protocol adapter for logging purpose
	 * @return true if all children of the top parent HomeDeviceSpiImpl are found and false otherwise
	 */
	private boolean areChildrenAdded(HomeDeviceSpiImpl deviceSpiImpl, String topParentSpiUID, ArrayList<HomeDeviceSpiImpl> addingDeviceSpiImpls, String adapterName) {
		// The device is added before its children are checked, so the list is ordered with parents
		// before their children. It may be left partly filled when false is returned.
		addingDeviceSpiImpls.add(deviceSpiImpl);

		ArrayList<String> childInitialUIDs = deviceSpiImpl.getChildInitialUIDs();
		if (childInitialUIDs == null) {
			return true;
		}

		for (int i = 0, size = childInitialUIDs.size(); i < size; i++) {
			String initialUID = childInitialUIDs.get(i);
			deviceSpiImpl = deviceAddingManager.getHomeDeviceByInitialUID(initialUID);

			if (deviceSpiImpl == null) {
				if (HDMSpiLog.getDebugDevices()) {
					logDebug("The top parent adding HomeDeviceSpi '" + topParentSpiUID + "' of protocol adapter '" + adapterName + "' must have child '" + initialUID + "' and it has to be added or readded and the device adding for '" + topParentSpiUID + "' is postponed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
				// One missing descendant anywhere in the tree postpones the whole family. It is
				// expected to be queued again when that child arrives.
				return false;
			}

			if (!areChildrenAdded(deviceSpiImpl, topParentSpiUID, addingDeviceSpiImpls, adapterName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes all the given adapter's devices from being processed.
	 * 
	 * @param markedDeviceSpis all HomeDeviceSpi-s to be removed
	 */
	private void unmarkDevices(ArrayList<HomeDeviceSpi> markedDeviceSpis, String adapterName) {
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}

			ProtocolAdapterAddingElement addingAdapter = inProcess.get(adapterName);
			if (addingAdapter != null) {
				addingAdapter.unmarkDevices(markedDeviceSpis);
			}
		}
	}

	/**
	 * Prepends the text {@link #LOG_PREFIX_ADDING_THREAD} and logs through {@link HDMSpiLog#debugDevices(String)}.
	 * 
	 * @param text text string for logging
	 */
	public static void logDebug(String text) {
		HDMSpiLog.debugDevices(LOG_PREFIX_ADDING_THREAD + text);
	}

	private static void logError(String text, Throwable t) {
		HDMSpiLog.errorDevices(LOG_PREFIX_ADDING_THREAD + text, t);
	}

	@Override
	protected void logElementError(String text, Throwable t) {
		logError(text, t);
	}

	@Override
	protected boolean getElementDebug() {
		return HDMSpiLog.getDebugDevices();
	}

	@Override
	protected void logElementDebug(String text) {
		HDMSpiLog.debugDevices(LOG_PREFIX_ADDING + text);
	}

	/**
	 * Registers the adding adapter for the given protocol adapter name.
	 * A previously registered adapter with the same name is closed.
	 * 
	 * @param adapterName name of the protocol adapter
	 * @param addingAdapter protocol adapter to be notified
	 * @return true if the thread is closed, false otherwise
	 */
	public boolean setNotifyAdapter(String adapterName, ProtocolAdapterAddingElement addingAdapter) {
		synchronized (queueLock) {
			if (isClosed) {
				return true;
			}

			// Only one adding element is kept per adapter name. A replaced element is closed so it
			// stops getting notifications.
			ProtocolAdapterAddingElement inProcessValue = inProcess.put(adapterName, addingAdapter);
			if (inProcessValue == null) {
				if (HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The adapter '" + adapterName + "' is added to " + THREAD_NAME); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else {
				if (HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The adapter '" + adapterName + "' is added to " + THREAD_NAME + " and there is already added adapter with the same name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				inProcessValue.closed();
			}
			return false;
		}
	}

	/**
	 * Removes the given adding adapter if it is the registered instance; other instances are ignored.
	 * 
	 * @param adapterName name of the protocol adapter
	 * @param addingAdapter protocol adapter to be notified
	 */
	public void removeNotifyAdapter(String adapterName, ProtocolAdapterAddingElement addingAdapter) {
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}

			// The match is on identity, not on name. A stale element that was already replaced
			// under the same name therefore cannot remove its replacement.
			for (Iterator<ProtocolAdapterAddingElement> itr = inProcess.values().iterator(); itr.hasNext();) {
				ProtocolAdapterAddingElement inProcessValue = itr.next();
				if (inProcessValue == addingAdapter) { // equality of same instances
					itr.remove();
					if (HDMSpiLog.getDebugDevices()) {
						HDMSpiLog.debugDevices("The adapter '" + adapterName + "' is removed from " + THREAD_NAME); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					break;
				}
			}
		}
	}

	public ProtocolAdapterAddingElement getNotifyAdapter(String adapterName) {
		synchronized (queueLock) {
			return isClosed ? null : inProcess.get(adapterName);
		}
	}

	/**
	 * Called to remove adding protocol adapter, when the protocol adapter is removed or not used more.
	 * Protocol adapter name is given, not the instance. So for same name will be removed the old object instance.
	 * 
	 * @param adapterName name of the protocol adapter
	 */
	public void protocolAdapterRemoved(String adapterName) {
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}
			// Unlike removeNotifyAdapter, this removes whatever element is registered under the
			// name.
			ProtocolAdapterAddingElement addingAdapter = inProcess.remove(adapterName);
			if (addingAdapter != null) {

				if (HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The adapter '" + adapterName + "' is removed from " + THREAD_NAME); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				addingAdapter.closed();
			}
		}
	}

	/**
	 * Removes the given SPI device from being processed.
	 * 
	 * @param adapterName name of the protocol adapter for the given device
	 * @param deviceSpi SPI device to be removed
	 */
	public void unmarkDevice(String adapterName, HomeDeviceSpi deviceSpi) {
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}

			ProtocolAdapterAddingElement addingAdapter = inProcess.get(adapterName);
			if (addingAdapter != null) {
				addingAdapter.unmarkDevice(deviceSpi);
			}
		}
	}

}
