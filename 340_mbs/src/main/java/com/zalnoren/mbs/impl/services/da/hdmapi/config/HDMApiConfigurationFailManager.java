package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.config.ApiConfigurationFailManager;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationThread;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.services.hdm.config.ConfigurationRetry;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages the failed and the invalid configurations of the home devices.
 *
 */
public class HDMApiConfigurationFailManager implements ApiConfigurationFailManager {
	/** The initial capacity of the arrays */
	private static final int INITIAL_CAPACITY = 16;

	/** The device manager instance */
	private DeviceManager deviceManager;
	/** The API device manager instance */
	private HDMApiDeviceManager apiDeviceManager;
	/** The configuration manager instance */
	private HDMApiConfigurationManager apiConfigurationManager;
	/** The configuration storage instance */
	private ConfigurationStorage configurationStorage;

	/** Contains the devices */
	private HomeDeviceImpl[] devices;
	/** Contains the configurations */
	private HomeDeviceConfiguration[] configurations;
	/** Contains the number of retries for each configuration */
	private int[] retries;
	/** Contains the start time for each configuration */
	private long[] startTime;
	/** The number of used entries in the arrays */
	private int size;

	/** Contains the invalid configurations */
	private HashMap<HomeDeviceInternal, HomeDeviceConfiguration>
			invalidConfigurations;

	/**
	 * Creates a new instance of the configuration fail manager class.
	 *
	 */
	public HDMApiConfigurationFailManager(HDMApiDeviceManager apiDeviceManager,
			HDMApiConfigurationManager apiConfigurationManager,
			ConfigurationStorage configurationStorage) {
		this.apiDeviceManager = apiDeviceManager;
		this.apiConfigurationManager = apiConfigurationManager;
		this.configurationStorage = configurationStorage;
		devices = new HomeDeviceImpl[INITIAL_CAPACITY];
		configurations =
				new HomeDeviceConfiguration[INITIAL_CAPACITY];
		retries = new int[INITIAL_CAPACITY];
		startTime = new long[INITIAL_CAPACITY];
		size = 0;
		int capacity = INITIAL_CAPACITY;
		invalidConfigurations = new HashMap<HomeDeviceInternal, HomeDeviceConfiguration>(
				capacity, 0.75f /* load factor */);
	}

	/**
	 * Sets the device manager.
	 *
	 * @param deviceManager the device manager instance
	 */
	public void setDeviceManager(DeviceManager deviceManager) {
		// The device manager is not passed to the constructor, so this must be called before any
		// method that locks on it.
		this.deviceManager = deviceManager;
	}

	/**
	 * Called when a device with uid has to be configured
	 * with the configuration for this device. The method is called on storage init.
	 *
	 * @param uid - <code>uid</code> String
	 * @param configuration - <code>HomeDeviceConfiguration</code>
	 */
	public void loadFailConfiguration(String uid, HomeDeviceConfiguration configuration) {
		// setDeviceManager must have been called before this, because the lock is taken from the
		// device manager.
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed()) {
				return;
			}
			HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(uid);
			if (device == null) {
				return;
			}
			// configuration failed status
			setDeviceConfigStatus(device.getDeviceInternal(),
					(byte) 104);
			// False, because this entry comes from the storage and is already stored there.
			addFailConfigurationInternal(device, configuration, false /* hasToStore */);
		}
	}

	/**
	 * Called when a failed configuration is encountered and inserts the failed
	 * configuration into the arrays sorted by start time.
	 *
	 * @param device - <code>HomeDeviceImpl</code>
	 * @param configuration - <code>HomeDeviceConfiguration</code>
	 * @return the start time of the first failed configuration
	 */
	public long addFailConfiguration(HomeDeviceImpl device, HomeDeviceConfiguration configuration) {
		addFailConfigurationInternal(device, configuration, true /* hasToStore */);
		// This returns the earliest start time in the list, which is not necessarily the time of
		// the entry just added.
		return startTime[0];
	}

	/**
	 * Create a failed configuration.
	 *
	 * @param device the device instance
	 * @param configuration the configuration of the device instance
	 * @param hasToStore if the configuration has to be stored in the configuration storage
	 */
	private void addFailConfigurationInternal(HomeDeviceImpl device,
			HomeDeviceConfiguration configuration, boolean hasToStore) {
		ConfigurationRetry retry = configuration.getConfigurationRetry();
		// Without a retry setting, 2 retries and a one minute interval are used; at tick 1000 the
		// start time becomes 61000.
		int retries = retry == null ?
					2 : retry.getRetries();
		long startTime = Time.getTick() +
				(retry == null ?
						60000L /* one minute */ : retry.getInterval());
		int index;
		// With no entries, index 0 is used without a search or shift, and the arrays always have
		// room for it.
		if (size == 0) {
			index = 0;
		} else {
			index = findIndexFailConfiguration(startTime);
			// Expansion must happen before the shift, because addEmptyFailConfiguration writes up
			// to position size.
			if (size == devices.length) {
				expandFailConfigurations();
			}
			// This only opens a gap; size is raised by setFailConfiguration, so the two must
			// always be called as a pair.
			addEmptyFailConfiguration(index);
		}
		setFailConfiguration(index, device, configuration, retries, startTime, hasToStore);
	}

	/**
	 * Sets the failed configuration into the arrays at specific index.
	 *
	 * @param index the index to use for this failed configuration
	 * @param device the device
	 * @param configuration the configuration for the device
	 * @param retry the number of retries for this configuration
	 * @param time the start time of the configuration
	 * @param hasToStore if the configuration has to be stored in the configuration storage
	 */
	private void setFailConfiguration(int index, HomeDeviceImpl device,
			HomeDeviceConfiguration configuration, int retry, long time, boolean hasToStore) {
		devices[index] = device;
		configurations[index] = configuration;
		retries[index] = retry;
		startTime[index] = time;
		size++;
		if (hasToStore) {
			configurationStorage.storeFailConfiguration(device.getUID(), configuration);
		}
	}

	/**
	 * Finds the index of the failed configuration. If the start
	 * time of the new configuration is before the start time of another failed configuration,
	 * its index will be used, else it will be added as the last configuration in the arrays.
	 *
	 * @param startTime the start time of the failed configuration
	 * @return the index of the failed configuration
	 */
	private int findIndexFailConfiguration(long startTime) {
		// The arrays are kept sorted by ascending start time, so index 0 is always the next one
		// due. The strict comparison puts a new entry after existing ones with an equal time, so
		// ties keep their insertion order.
		for (int i = 0; i < size; i ++) {
			if (startTime < this.startTime[i]) {
				return i;
			}
		}
		return size;
	}

	/**
	 * Double the size of the arrays.
	 */
	private void expandFailConfigurations() {
		// For example, the arrays grow from 16 to 32 entries.
		int capacity = devices.length * 2;
		HomeDeviceImpl[] newDevices = new HomeDeviceImpl[capacity];
		System.arraycopy(devices, 0, newDevices, 0, devices.length);
		devices = newDevices;
		HomeDeviceConfiguration[] newConfigurations =
				new HomeDeviceConfiguration[capacity];
		System.arraycopy(configurations, 0, newConfigurations, 0, configurations.length);
		configurations = newConfigurations;
		int[] newRetries = new int[capacity];
		System.arraycopy(retries, 0, newRetries, 0, retries.length);
		retries = newRetries;
		long[] newStartTime = new long[capacity];
		System.arraycopy(startTime, 0, newStartTime, 0, startTime.length);
		startTime = newStartTime;
	}

	/**
	 * Checks if there is a failed configuration for the given device.
	 *
	 * @param deviceInternal the device.
	 * @return true if the device has failed configuration, false otherwise
	 */
	@Override
	public boolean hasFailedConfiguration(HomeDeviceInternal deviceInternal) {
		return indexOfFailedConfiguration(deviceInternal) != -1;
	}

	/**
	 * Calls the performDeviceConfiguring method from the HDMApiConfigurationManager
	 * if the start time of the first failed configuration is reached.
	 *
	 * @return true if the failed configuration is configured, false otherwise
	 */
	@Override
	public boolean performDeviceConfiguring() {
		if (!performDeviceConfiguringInternal()) {
			return false;
		}
		ConfigurationThread configurationThread =
				apiConfigurationManager.getConfigurationManager().getConfigurationThread();
		long failConfigurationStartTime = 0L;
		boolean hasFailConfiguration;
		// The list is read again under the lock after the call, since the configuring may have
		// removed or rescheduled entries in the meantime.
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed() || (size == 0)) {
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

	/**
	 * @return <code>true</code> if the first failed configuration has to be
	 * configured at the time of this call, <code>false</code> otherwise.
	 */
	private boolean performDeviceConfiguringInternal() {
		HomeDeviceImpl device;
		HomeDeviceConfiguration configuration;
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed()) {
				return false;
			}
			if (size == 0) {
				return false;
			}
			if (startTime[0] > Time.getTick()) {
				return false;
			}
			device = devices[0];
			configuration = configurations[0];
		}
		// This call is made after the lock is released, so the device and configuration are read
		// while holding it and only the local copies are used here.
		apiConfigurationManager.performDeviceConfiguring(device, configuration, true);
		return true;
	}

	/**
	 * Called when a configuration for a device has to be configured but had previously failed
	 * on delivery. The method will set a new start time and decrease the retries for this
	 * configuration. It removes the configuration, if it has no more available retries.
	 *
	 * @param deviceInternal - <code>HomeDeviceInternal</code>
	 * @see com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration#getConfigurationRetry()
	 */
	public void retry(HomeDeviceInternal deviceInternal) {
		int index = indexOfFailedConfiguration(deviceInternal);
		if (index == -1) {
			return;
		}
		// When one or no retry is left, the entry is removed, released and deleted from the
		// storage.
		if (retries[index] <= 1) {
			removeFailConfiguration(index, true /* hasToReleaseConfiguration */,
					true /* hasToRemoveFromStorage */);
		} else {
			ConfigurationRetry retry = configurations[index].getConfigurationRetry();
			retries[index]--;
			startTime[index] = Time.getTick() +
					(retry == null ?
							60000L /* one minute */ : retry.getInterval());
			// Only the next entry is compared, and the entry is moved only when its new time
			// passes that neighbour; moveFailConfiguration then finds its new place by a full
			// search.
			if (((index + 1) < size) && (startTime[index] > startTime[index + 1])) {
				moveFailConfiguration(index);
			}
		}
	}

	/**
	 * Method called when a configuration was successful delivered or
	 * if a configuration for some child of the device or some parent of the
	 * device was deleted. Removes the configuration if there is one.
	 *
	 * @param deviceInternal - <code>HomeDeviceInternal</code>
	 */
	@Override
	public void removeFailConfiguration(HomeDeviceInternal deviceInternal) {
		removeFailConfiguration(deviceInternal, true /*hasToReleaseConfiguration */);
	}

	/**
	 * Method called when a configuration was successful delivered or
	 * if a configuration for some child of the device or some parent of the
	 * device was deleted. Removes the configuration if there is one.
	 *
	 * @param deviceInternal the device instance.
	 * @param hasToReleaseConfiguration true If the configuration release
	 * method has to be called, false otherwise.
	 */
	public void removeFailConfiguration(HomeDeviceInternal deviceInternal,
			boolean hasToReleaseConfiguration) {
		int index = indexOfFailedConfiguration(deviceInternal);
		if (index == -1) {
			return;
		}
		removeFailConfiguration(index, hasToReleaseConfiguration,
				true /* hasToRemoveFromStorage */);
	}

	/**
	 * Makes one more position empty on specified index.
	 * Has to be called before setFailConfiguration.
	 *
	 * @param index the index
	 */
	private void addEmptyFailConfiguration(int index) {
		if (index < size) {
			int newIndex = index + 1;
			int length = size - index;
			System.arraycopy(devices, index,
					devices, newIndex, length);
			System.arraycopy(configurations, index,
					configurations, newIndex, length);
			System.arraycopy(retries, index,
					retries, newIndex, length);
			System.arraycopy(startTime, index,
					startTime, newIndex, length);
		}
	}

	/**
	 * Removes a failed configuration from the lists.
	 *
	 * @param index the index of the failed configuration
	 * @param hasToReleaseConfiguration true if the configuration release method
	 * has to be called, false otherwise
	 * @param hasToRemoveFromStorage true if the failed configuration has to be
	 * removed from the configuration storage, false otherwise
	 */
	private void removeFailConfiguration(int index,
			boolean hasToReleaseConfiguration, boolean hasToRemoveFromStorage) {
		if (hasToReleaseConfiguration) {
			configurations[index].release();
		}
		if (hasToRemoveFromStorage) {
			configurationStorage.failedConfigurationRemoved(devices[index].getUID());
		}
		// Size is reduced first, so length counts only the entries after index. For example, size
		// 5 and index 1 give size 4 and length 3, and entries 2 to 4 move down to 1 to 3.
		size--;
		int length = size - index;
		if (length >= 1) {
			index++;
			System.arraycopy(devices, index,
					devices, index - 1, length);
			System.arraycopy(configurations, index,
					configurations, index - 1, length);
			System.arraycopy(retries, index,
					retries, index - 1, length);
			System.arraycopy(startTime, index,
					startTime, index - 1, length);
		}
		// Clears the freed slot so it holds no device or configuration. The retries and startTime
		// values there are left as they are but lie beyond size.
		devices[size] = null;
		configurations[size] = null;
	}

	/**
	 * Moves a failed configuration to its correct place
	 * in the lists according to its start time.
	 *
	 * @param index the index of the failed configuration that has to be moved
	 */
	private void moveFailConfiguration(int index) {
		HomeDeviceImpl device = devices[index];
		HomeDeviceConfiguration configuration = configurations[index];
		int retry = retries[index];
		long time = startTime[index];
		// The entry is taken out and put back without releasing it or touching the storage,
		// because only its place in memory changes. Removing it first also frees the slot, so no
		// expansion is needed.
		removeFailConfiguration(index,
				false /* hasToReleaseConfiguration */,
				false /* hasToRemoveFromStorage */);
		index = findIndexFailConfiguration(time);
		addEmptyFailConfiguration(index);
		setFailConfiguration(index, device, configuration, retry,
				time, false /* hasToStore */);
	}

	/**
	 * Returns true if there are failed configurations. False otherwise.
	 *
	 * @return <code>boolean</code>
	 */
	public boolean hasFailedConfigurations() {
		return size > 0;
	}

	/**
	 * @return the start time of the first failed configuration
	 */
	public long getFirstStartTime() {
		// This is only meaningful while hasFailedConfigurations() is true; with no entries it
		// returns whatever is left in slot 0.
		return startTime[0];
	}

	/**
	 * Returns the index of the failed configuration for the device.
	 *
	 * @param deviceInternal - <code>HomeDeviceInternal</code>.
	 * @return the index of the failed configuration or -1 if there no one.
	 */
	private int indexOfFailedConfiguration(HomeDeviceInternal deviceInternal) {
		if (size == 0) {
			return -1;
		}
		for (int i = 0; i < size; i ++) {
			// Devices are matched by identity, and the first match is returned. Adding does not
			// check whether the device already has an entry.
			if (devices[i].getDeviceInternal() == deviceInternal) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Called when a device with uid has to be configured with the invalid
	 * configuration for this device. The method is called on storage init.
	 *
	 * @param uid the device id
	 * @param configuration the invalid configuration
	 */
	public void loadInvalidConfiguration(String uid, HomeDeviceConfiguration configuration) {
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed()) {
				return;
			}
			HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(uid);
			if (device == null) {
				return;
			}
			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			// invalid configuration status
			setDeviceConfigStatus(deviceInternal,
					(byte) 105);
			// Only one invalid configuration is kept per device; a new one takes the place of the
			// previous one.
			invalidConfigurations.put(deviceInternal, configuration);
		}
	}

	/**
	 * Sets the configStatus of the device and its children
	 *
	 * @param deviceInternal the device
	 * @param configStatus the new status for the device and its children
	 */
	private static void setDeviceConfigStatus(HomeDeviceInternal deviceInternal,
			byte configStatus) {
		deviceInternal.setConfigStatus(configStatus);
		ArrayList<? extends HomeDeviceInternal> childDevicesInternal =
				deviceInternal.getChildDevicesInternal();
		// A device with no child list ends the recursion; otherwise every child and its own
		// children receive the same status.
		if (childDevicesInternal == null) {
			return;
		}
		for (HomeDeviceInternal childDeviceInternal : childDevicesInternal) {
			setDeviceConfigStatus(childDeviceInternal, configStatus);
		}
	}

	/**
	 * Called when a configuration has to be configured but it is not valid.
	 *
	 * @param device - <code>HomeDeviceImpl</code>
	 * @param deviceInternal - <code>HomeDeviceInternal</code>
	 * @param configuration - <code>HomeDeviceConfiguration</code>
	 */
	public void addInvalidConfiguration(HomeDeviceImpl device,
			HomeDeviceInternal deviceInternal, HomeDeviceConfiguration configuration) {
		invalidConfigurations.put(deviceInternal, configuration);
		configurationStorage.storeInvalidConfiguration(device.getUID(), configuration);
	}

	/**
	 * Removes the invalid configuration of the device if there is one,
	 * releases it and removes it from the configuration storage.
	 *
	 * @param deviceInternal - <code>HomeDeviceInternal</code>
	 */
	@Override
	public void removeInvalidConfiguration(HomeDeviceInternal deviceInternal) {
		HomeDeviceConfiguration configuration =
				invalidConfigurations.remove(deviceInternal);
		if (configuration != null) {
			// The configuration is released even when the device can no longer be found, but the
			// storage entry is removed only when the device is found.
			configuration.release();
			HomeDeviceImpl device = apiDeviceManager.getHomeDeviceInternal(deviceInternal);
			if (device != null) {
				configurationStorage.invalidConfigurationRemoved(device.getUID());
			}
		}
	}

	/**
	 * Called when device is updated.
	 * @param uid the new uid
	 * @param oldUid the old uid
	 * @param updatedDevice the device
	 */
	public void updateDeviceUID(String oldUid, String uid,
			HomeDeviceInternal updatedDevice) {
		// Entries in memory are keyed by the device object, so only the storage has to be
		// rewritten under the new uid.
		int index = indexOfFailedConfiguration(updatedDevice);
		if (index > -1) {
			configurationStorage.failedConfigurationRemoved(oldUid);
			configurationStorage.storeFailConfiguration(uid, configurations[index]);
		}
		HomeDeviceConfiguration configuration = invalidConfigurations.get(updatedDevice);
		if (configuration != null) {
			configurationStorage.invalidConfigurationRemoved(oldUid);
			configurationStorage.storeInvalidConfiguration(uid, configuration);
		}
	}
}
