/*
 * Keeps a queue of failed device configurations waiting to be retried, ordered by the tick at
 * which each retry is due, together with a map of configurations marked invalid per device. The
 * queue is four parallel arrays indexed together, with size counting live entries and index 0
 * always holding the earliest start time; inserts shift entries right, removals shift them left,
 * and the arrays double when full. performDeviceConfiguring takes the head entry once its time has
 * passed, runs it through the configuration manager, and then tells the configuration thread the
 * next due time or that nothing is left. Storage is updated as entries are added, retried out or
 * removed, except when they are loaded from storage. setDeviceManager must be called before any
 * method that uses the device manager's lock.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.daapi.config.data.ConfigurationRetryImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.config.ApiConfigurationFailManager;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationThread;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.HashMap;

public class DAApiConfigurationFailManager implements ApiConfigurationFailManager {

	/**
	 * Starting length of all four queue arrays and the initial capacity of the
	 * invalid-configuration map.
	 */
	private static final int INITIAL_CAPACITY = 16;

	private DeviceManager deviceManager;
	private DAApiDeviceManager apiDeviceManager;

	private DAApiConfigurationManager apiConfigurationManager;
	private DAApiConfigurationStorage apiConfigurationStorage;

	/**
	 * The four arrays below are parallel: entry i is devices[i], configurations[i], retries[i] and
	 * startTime[i], and slots at size or beyond are not live.
	 */
	private DeviceImpl[] devices;
	private DeviceConfigurationImpl[] configurations;
	/**
	 * Remaining retry count per entry; an entry with 1 or less is removed on its next retry call
	 * instead of being rescheduled.
	 */
	private int[] retries;
	/**
	 * Tick at which each entry is due, kept in ascending order so startTime[0] is the next one
	 * due.
	 */
	private long[] startTime;
	private int size;

	private HashMap<HomeDeviceInternal, DeviceConfigurationImpl> invalidConfigurations;

	public DAApiConfigurationFailManager(final DAApiDeviceManager apiDeviceManager, final DAApiConfigurationManager apiConfigurationManager, final DAApiConfigurationStorage apiConfigurationStorage) {
		this.apiDeviceManager = apiDeviceManager;
		this.apiConfigurationManager = apiConfigurationManager;
		this.apiConfigurationStorage = apiConfigurationStorage;

		this.devices = new DeviceImpl[INITIAL_CAPACITY];
		this.configurations = new DeviceConfigurationImpl[INITIAL_CAPACITY];
		this.retries = new int[INITIAL_CAPACITY];
		this.startTime = new long[INITIAL_CAPACITY];
		this.size = 0;

		this.invalidConfigurations = new HashMap<HomeDeviceInternal, DeviceConfigurationImpl>(INITIAL_CAPACITY, 0.75f);
	}

	public void setDeviceManager(final DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	/**
	 * Restores a failed configuration read from storage; the entry is queued with a fresh start
	 * time computed from the current tick and is not written back to storage, since it came from
	 * there. Unknown or invisible devices and a closed device manager are ignored.
	 */
	public void loadFailConfiguration(final String uid, final DeviceConfigurationImpl configuration) {
		synchronized(deviceManager.getLock()) {
			if (deviceManager.isClosed()) return;

			DeviceImpl device = apiDeviceManager.getVisibleDevice(uid);
			if (device == null) return;

			// Status code 104 is applied to the device and, recursively, to all of its child
			// devices.
			setDeviceConfigStatus(device.getDeviceInternal(), (byte) 104);
			addFailConfiguration(device, configuration, false);
		}
	}

	/**
	 * Queues and stores the entry, then returns the earliest start time in the queue, which is the
	 * new entry's time only if it became the head.
	 */
	public long addFailConfiguration(final DeviceImpl device, final DeviceConfigurationImpl configuration) {
		addFailConfiguration(device, configuration, true);
		return startTime[0];
	}

	private void addFailConfiguration(final DeviceImpl device, final DeviceConfigurationImpl configuration, final boolean hasToStore) {
		ConfigurationRetryImpl retry = configuration.getConfigurationRetry();
		int count = retry.getCount();
		// The retry count and delay come from the configuration's retry settings; for example, a
		// tick of 1000 and an interval of 500 give a start time of 1500.
		long startTime = Time.getTick() + retry.getInterval();

		int index;
		if (size == 0) {
			index = 0;
		} else {
			// The insert position is found before any expansion because it depends only on the
			// live start times, not on array length.
			index = findIndexFailConfiguration(startTime);
			if (size == devices.length) {
				expandFailConfigurations();
			}

			// Opens a slot at index by shifting later entries right; size is not changed here but
			// in setFailConfiguration.
			addEmptyFailConfiguration(index);
		}

		setFailConfiguration(index, device, configuration, count, startTime, hasToStore);
	}

	private void setFailConfiguration(final int index, final DeviceImpl device, final DeviceConfigurationImpl configuration, final int retry, final long time, final boolean hasToStore) {
		devices[index] = device;
		configurations[index] = configuration;
		retries[index] = retry;
		startTime[index] = time;
		// Every insert path comes through here, so this is where size grows, including the
		// reinsert done by moveFailConfiguration.
		size++;

		if (hasToStore) {
			apiConfigurationStorage.storeFailConfiguration(device.getUID(), configuration);
		}
	}

	/**
	 * Returns the first position whose start time is strictly later than the given one, so entries
	 * with equal times keep their arrival order: with times 100, 200, 300 and a new time of 200,
	 * the result is 2.
	 */
	private int findIndexFailConfiguration(final long startTime) {
		for (int i = 0; i < size; i++) {
			if (startTime < this.startTime[i]) {
				return i;
			}
		}

		return size;
	}

	private void expandFailConfigurations() {
		// Doubling keeps capacity ahead of size; only the used prefix matters, but whole arrays
		// are copied.
		int capacity = devices.length * 2;

		DeviceImpl[] newDevices = new DeviceImpl[capacity];
		System.arraycopy(devices, 0, newDevices, 0, devices.length);
		devices = newDevices;

		DeviceConfigurationImpl[] newConfigurations = new DeviceConfigurationImpl[capacity];
		System.arraycopy(configurations, 0, newConfigurations, 0, configurations.length);
		configurations = newConfigurations;

		int[] newRetries = new int[capacity];
		System.arraycopy(retries, 0, newRetries, 0, retries.length);
		retries = newRetries;

		long[] newStartTime = new long[capacity];
		System.arraycopy(startTime, 0, newStartTime, 0, startTime.length);
		startTime = newStartTime;
	}

	public boolean hasFailedConfiguration(final HomeDeviceInternal deviceInternal) {
		return indexOfFailedConfiguration(deviceInternal) != -1;
	}

	/**
	 * Returns false without notifying the configuration thread when nothing is due; otherwise,
	 * after running the head entry, reports to the thread either the new earliest start time or
	 * that the queue is empty.
	 */
	public boolean performDeviceConfiguring() {
		if (!performDeviceConfiguringInternal()) {
			return false;
		}

		// The thread is looked up before the lock is taken, and the queue state is read under the
		// lock but the thread is notified after releasing it.
		ConfigurationThread configurationThread = apiConfigurationManager.getConfigurationManager().getConfigurationThread();

		long failConfigurationStartTime = 0;

		boolean hasFailConfiguration;
		synchronized(deviceManager.getLock()) {
			if (deviceManager.isClosed() || size == 0) {
				hasFailConfiguration = false;
			} else {
				hasFailConfiguration = true;
				failConfigurationStartTime = startTime[0];
			}
		}

		if (hasFailConfiguration) {
			configurationThread.configurationFailed(failConfigurationStartTime);
		} else {
			configurationThread.noFailConfigurations();
		}

		return true;
	}

	private boolean performDeviceConfiguringInternal() {
		DeviceImpl device;
		DeviceConfigurationImpl configuration;

		synchronized(deviceManager.getLock()) {
			// Nothing is taken if the head is not yet due, so an entry whose time is 1500 is
			// skipped while the tick is still 1499.
			if (deviceManager.isClosed() || size == 0 || startTime[0] > Time.getTick()) return false;

			device = devices[0];
			configuration = configurations[0];
		}

		// The configure operation runs outside the lock; the head entry stays in the queue here
		// and is only rescheduled or removed through retry or removeFailConfiguration.
		apiConfigurationManager.performDeviceConfiguring(new OperationConfigure(device, configuration));
		return true;
	}

	/**
	 * Either drops the entry when its last retry is used up, or decrements the count and
	 * reschedules it one interval from now; for example a count of 3 becomes 2 with a new start
	 * time of now plus the interval.
	 */
	public void retry(final HomeDeviceInternal deviceInternal) {
		int index = indexOfFailedConfiguration(deviceInternal);
		if (index == -1) return;

		if (retries[index] <= 1) {
			removeFailConfiguration(index, true);
		} else {
			ConfigurationRetryImpl retry = configurations[index].getConfigurationRetry();

			retries[index]--;
			startTime[index] = Time.getTick() + retry.getInterval();

			// Since the new time is later than before, the entry can only need to move towards the
			// end, so comparing with the next entry is enough to decide whether to reposition it.
			if (index + 1 < size && startTime[index] > startTime[index + 1]) {
				moveFailConfiguration(index);
			}
		}
	}

	public void removeFailConfiguration(final HomeDeviceInternal deviceInternal) {
		int index = indexOfFailedConfiguration(deviceInternal);
		if (index == -1) return;

		removeFailConfiguration(index, true);
	}

	private void addEmptyFailConfiguration(final int index) {
		if (index < size) {
			int newIndex = index + 1;
			int length = size - index;

			System.arraycopy(devices, index, devices, newIndex, length);
			System.arraycopy(configurations, index, configurations, newIndex, length);
			System.arraycopy(retries, index, retries, newIndex, length);
			System.arraycopy(startTime, index, startTime, newIndex, length);
		}
	}

	/**
	 * Shifts later entries one place left over the removed slot and clears the object references
	 * in the freed last slot so they are not held; the primitive slots are left as they are.
	 */
	private void removeFailConfiguration(final int index, final boolean hasToRemoveFromStorage) {
		if (hasToRemoveFromStorage) {
			apiConfigurationStorage.failedConfigurationRemoved(devices[index].getUID());
		}

		size--;

		int length = size - index;
		if (length >= 1) {
			int fromIndex = index + 1;
			System.arraycopy(devices, fromIndex, devices, index, length);
			System.arraycopy(configurations, fromIndex, configurations, index, length);
			System.arraycopy(retries, fromIndex, retries, index, length);
			System.arraycopy(startTime, fromIndex, startTime, index, length);
		}

		devices[size] = null;
		configurations[size] = null;
	}

	/**
	 * Repositions one entry by removing it without touching storage and reinserting it at the
	 * place its start time now belongs; no expansion is needed because removal freed a slot first.
	 */
	private void moveFailConfiguration(final int index) {
		DeviceImpl device = devices[index];
		DeviceConfigurationImpl configuration = configurations[index];
		int retry = retries[index];
		long time = startTime[index];

		removeFailConfiguration(index, false);

		int newIndex = findIndexFailConfiguration(time);
		addEmptyFailConfiguration(newIndex);

		setFailConfiguration(newIndex, device, configuration, retry, time, false);
	}

	public boolean hasFailedConfigurations() {
		return size > 0;
	}

	/**
	 * Reads the head slot directly, so the value is meaningful only when hasFailedConfigurations
	 * returns true.
	 */
	public long getFirstStartTime() {
		return startTime[0];
	}

	private int indexOfFailedConfiguration(final HomeDeviceInternal deviceInternal) {
		if (size == 0) return -1;

		for (int i = 0; i < size; i++) {
			// Matches by reference identity of the device internal, not by equals or UID.
			if (devices[i].getDeviceInternal() == deviceInternal) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Restores an invalid configuration from storage under the device manager's lock without
	 * storing it again; status code 105 is applied to the device tree, as in
	 * loadFailConfiguration.
	 */
	public void loadInvalidConfiguration(final String uid, final DeviceConfigurationImpl configuration) {
		synchronized(deviceManager.getLock()) {
			if (deviceManager.isClosed()) return;

			DeviceImpl device = apiDeviceManager.getVisibleDevice(uid);
			if (device == null) return;

			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			setDeviceConfigStatus(deviceInternal, (byte) 105);
			invalidConfigurations.put(deviceInternal, configuration);
		}
	}

	/**
	 * Recurses through getChildDevicesInternal until a device has a null child list, so every
	 * descendant gets the same status.
	 */
	private static void setDeviceConfigStatus(final HomeDeviceInternal deviceInternal, final byte configStatus) {
		deviceInternal.setConfigStatus(configStatus);

		ArrayList<? extends HomeDeviceInternal> childDevicesInternal = deviceInternal.getChildDevicesInternal();
		if (childDevicesInternal == null) return;

		for (HomeDeviceInternal childDeviceInternal : childDevicesInternal) {
			setDeviceConfigStatus(childDeviceInternal, configStatus);
		}
	}

	/**
	 * A later call for the same device internal replaces the earlier map entry.
	 */
	public void addInvalidConfiguration(final DeviceImpl device, final HomeDeviceInternal deviceInternal, final DeviceConfigurationImpl configuration) {
		invalidConfigurations.put(deviceInternal, configuration);
		apiConfigurationStorage.storeInvalidConfiguration(device.getUID(), configuration);
	}

	public void removeInvalidConfiguration(final HomeDeviceInternal deviceInternal) {
		// Storage is cleared only when the map held an entry and the device can still be resolved
		// from its internal object.
		DeviceConfigurationImpl configuration = invalidConfigurations.remove(deviceInternal);
		if (configuration == null) return;

		DeviceImpl device = apiDeviceManager.getDeviceInternal(deviceInternal);
		if (device == null) return;

		apiConfigurationStorage.invalidConfigurationRemoved(device.getUID());
	}

}
