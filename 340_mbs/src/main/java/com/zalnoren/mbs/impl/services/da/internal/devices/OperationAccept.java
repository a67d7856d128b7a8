/*
 * Makes newly configured devices visible, either at once when their parent is already visible or
 * only after every API manager has called accept. process collects the work into
 * invisibleDeviceInternals: the device itself for a simple device, or the not-visible devices of
 * its whole tree for a device that reports child initial UIDs. It then either calls
 * devicesAccepted directly or registers this object with each API manager's device manager hook.
 * accept records one manager's acceptance in acceptedApiManagers and runs devicesAccepted once no
 * entry is false. Shared state is guarded by the lock passed in, but the per-device notifications
 * in devicesAccepted run outside it.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.ApiManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OperationAccept {
	/**
	 * The two values held in acceptedApiManagers; accept goes on to devicesAccepted only when no
	 * entry still holds WAIT_TO_ACCEPT.
	 */
	private static final Boolean WAIT_TO_ACCEPT = false;
	private static final Boolean ACCEPTED = true;

	private DeviceManager deviceManager;
	/**
	 * Devices that are made visible once all API managers have accepted them.*/
	private HomeDeviceInternal[] invisibleDeviceInternals;

	/**
	 * Whether each API manager has accepted the devices. The devices become visible only after all of them have.*/
	private HashMap<ApiManager, Boolean> acceptedApiManagers;

	private Object lock;

	public OperationAccept(DeviceManager deviceManager, Object lock, ArrayList<ApiManager> apiManagers) {
		this.deviceManager = deviceManager;
		this.lock = lock;

		int apiManagersSize = apiManagers.size();
		// The initial capacity equals the number of managers and the load factor is 1, so putting
		// exactly apiManagersSize keys never triggers a resize.
		acceptedApiManagers = new HashMap<ApiManager, Boolean>(apiManagersSize, 1);
		for (int i = 0; i < apiManagersSize; i++) {
			acceptedApiManagers.put(apiManagers.get(i), WAIT_TO_ACCEPT);
		}
	}

	/**
	 * Is called when an API manager has accepted the devices.*/
	public void accept(ApiManager apiManager) {
		synchronized (lock) {
			acceptedApiManagers.put(apiManager, ACCEPTED);

			// Any manager still false ends the call here; the lock is released before
			// devicesAccepted, which takes it again itself.
			Iterator<Boolean> isAccepted = acceptedApiManagers.values().iterator();
			while (isAccepted.hasNext()) {
				if (!isAccepted.next()) {
					return;
				}
			}
		}

		devicesAccepted();
	}

	private void devicesAccepted() {
		int len;
		synchronized (this.lock) {
			// After the Device Access is closed, nothing is made visible and no device
			// notifications are sent.
			if (this.deviceManager.getDA().isClosed()) {
				return;
			}

			// len is captured under the lock so that the second loop uses the same count; a device
			// whose status became REMOVED is not made visible but still reaches the notification
			// loop.
			for (int i = 0, len1 = (len = this.invisibleDeviceInternals.length); i < len1; ++i) {
				if (this.invisibleDeviceInternals[i].getStatus().getCode() != StatusCodeInternal.REMOVED) {
					this.deviceManager.setDeviceVisible(this.invisibleDeviceInternals[i]);
				}
			}
		}

		// Notifications run without holding the shared lock.
		for (int i = 0; i < len; ++i) {
			this.deviceManager.deviceInitializedAndConfigured(this.invisibleDeviceInternals[i]);
		}
	}

	/**
	 * Makes the device and its not visible children visible, either right away or once all API managers accept them.
	 */
	public void process(CorePoolManager poolManager, HomeDeviceInternal deviceInternal) {
		ArrayListPool arrayPool = poolManager.getArrayListPool();
		boolean hasToBeInitialized = false;

		boolean isParentDeviceVisible;
		ArrayList<HomeDeviceInternal> deviceInternalsToInitialization = null;
		boolean isComplexDevice;
		synchronized (lock) {
			if (deviceManager.getDA().isClosed() 
					|| deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
				return;
			}

			isParentDeviceVisible = deviceInternal.isVisible();
			// This is a pooled list of initial size 8; hasCorrectConfigStatus fills it with the
			// not-visible devices of the tree.
			deviceInternalsToInitialization = arrayPool.getList(8, false);
			// A non-null array of child initial UIDs, even an empty one, marks the device as
			// complex.
			isComplexDevice = 
				deviceInternal.getDeviceSpiInternal().getChildInitialUIDs() != null;
			if (isComplexDevice) {
				// Example: a visible parent with two invisible children, none at config status
				// 100, leaves both children in the list and sets hasToBeInitialized; if every
				// device is already visible, the list is empty and goes straight back to the pool.
				if (hasCorrectConfigStatus(deviceInternal, deviceInternalsToInitialization)) {
					if (deviceInternalsToInitialization.isEmpty()) {
						arrayPool.release(deviceInternalsToInitialization);
					} else {
						hasToBeInitialized = true;
					}
				}
			} else {
				// A simple device needs work only while it is still invisible.
				hasToBeInitialized = !deviceInternal.isVisible();
			}
		}

		if (hasToBeInitialized) {
			if (isComplexDevice) {
				// The array is sized to the collected devices; the list is cleared before release
				// so that it returns to the pool empty.
				this.invisibleDeviceInternals = 
					new HomeDeviceInternal[deviceInternalsToInitialization.size()];
				deviceInternalsToInitialization.toArray(this.invisibleDeviceInternals);
				deviceInternalsToInitialization.clear();
				arrayPool.release(deviceInternalsToInitialization);
			} else {
				this.invisibleDeviceInternals = new HomeDeviceInternal[] {deviceInternal};
			}

			/*
			 * Under a visible parent the devices are made visible right away, otherwise
			 * the API managers are asked to accept them first.*/
			if (isParentDeviceVisible) {
				devicesAccepted();
			} else {
				// Every manager key gets the same device and this object; completion then goes
				// through accept.
				Iterator<ApiManager> iterAcceptedApiDeviceManagers = acceptedApiManagers.keySet().iterator();
				while (iterAcceptedApiDeviceManagers.hasNext()) {
					iterAcceptedApiDeviceManagers.next().getApiDeviceManager()
						.deviceConfiguredAddToHook(deviceInternal, this);
				}
			}
		}
	}

	/**
	 * Depth-first walk that returns false as soon as the device or any descendant has a config
	 * status of 100, and otherwise true, appending each not-visible device in pre-order. Example:
	 * visible parent, invisible child A, grandchild at 100 gives A appended and the result false.
	 * Devices appended before the failing one stay in the list.
	 */
	private static boolean hasCorrectConfigStatus(HomeDeviceInternal deviceInternal,
			ArrayList<HomeDeviceInternal> deviceInternalsToInitialization) {
		if (deviceInternal.getConfigStatus() == 100) {
			return false;
		} else {
			if (!deviceInternal.isVisible()) {
				deviceInternalsToInitialization.add(deviceInternal);
			}
			ArrayList<HomeDeviceInternal> childDevicesInternal = 
				deviceInternal.getChildDevicesInternal();
			if (childDevicesInternal == null) {
				return true;
			} else {
				Iterator<HomeDeviceInternal> iterChildDevices = childDevicesInternal.iterator();
				while (iterChildDevices.hasNext()) {
					if (!hasCorrectConfigStatus(iterChildDevices.next(), deviceInternalsToInitialization)) {
						return false;
					}
				}
				return true;
			}
		}
	}
}
