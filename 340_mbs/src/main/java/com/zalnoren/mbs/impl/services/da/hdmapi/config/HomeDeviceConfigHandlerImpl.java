/*
 * Reacts to home device configuration events for protocol adapters. When a configuration group is
 * detected, it drops the adapter's stored configurations and removes the adapter's top-level
 * devices. When configurations are updated, it hands their IDs to the configuration thread. When
 * one configuration is added, it first tries to apply it to an existing visible, not configured
 * device and otherwise creates a device tree from it or stores it. Adapter lookups, device
 * snapshots and list changes happen under the device manager's lock, which is released around
 * device configuration, removal and creation. Both setters must run before the detect and add
 * paths, which lock on the device manager.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.pool.HashMapPool;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.OperationCreateManualHDM;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.OperationRemoveManualFromHDMCore;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.pool.ComplexHomeDevicePool;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.config.ConfigurationID;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigAdmin;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigHandler;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigurationData;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeDeviceConfigHandlerImpl implements HomeDeviceConfigHandler {
	private DACore da;
	private DeviceManager deviceManager;
	private CorePoolManager poolManager;
	private HDMApiDeviceManager apiDeviceManager;
	private HDMApiConfigurationManager apiConfigurationManager;
	/**
	 * Stays null until setConfigurationList is called; the detect path and the unmatched add path
	 * check it under the lock and report an IllegalStateException while it is null.
	 */
	private ConfigurationList configurationList;

	/**
	 * The device manager and configuration list are not set here and come only through the two
	 * setters.
	 */
	public HomeDeviceConfigHandlerImpl(DACore da, CorePoolManager poolManager, HDMApiDeviceManager apiDeviceManager,
			HDMApiConfigurationManager apiConfigurationManager) {
		this.da = da;
		this.poolManager = poolManager;
		this.apiDeviceManager = apiDeviceManager;
		this.apiConfigurationManager = apiConfigurationManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public void setConfigurationList(ConfigurationList configurationList) {
		this.configurationList = configurationList;
	}

	/**
	 * Only configuration type 2 is handled; every other type returns without doing anything.
	 */
	public void configurationDetected(byte configurationType, ConfigurationID configurationID) {
		switch (configurationType) {
		case 2:
			String adapterName = configurationID.getName();
			if (HDMApiLog.getDebugDeviceConfig()) {
				HDMApiLog.debugDeviceConfig("Devices configurations detected for protocol adapter '"
						+ adapterName + '\'');
			}
			AdapterInternal adapterInternal;
			ArrayList<HomeDeviceImpl> devices;
			// The adapter check, the dropping of its stored configurations and the device snapshot
			// share one lock hold so they agree; the removals below run after the lock is
			// released.
			synchronized (deviceManager.getLock()) {
				if (da.isClosed()) {
					Utility.throwIllegalStateException("The Device Access is stopped", HDMApiLog.DEVICE_CONFIG);
				}
				if (configurationList == null) {
					Utility.throwIllegalStateException(
							"The Configurations are not loaded from Device Access DB", HDMApiLog.DEVICE_CONFIG);
					return;
				}
				adapterInternal = deviceManager.getAdapterInternal(adapterName);
				if (adapterInternal == null) {
					Utility.throwIllegalArgumentException(
							"The protocol adapter '" + adapterName + "' is not available", HDMApiLog.DEVICE_CONFIG);
					return;
				}
				configurationList.removeConfigurations(adapterName);
				devices = apiDeviceManager.getHomeDevicesInternal(adapterName);
			}
			int size = devices.size();
			if (size == 0) {
				return;
			}
			// Computed once for the adapter and passed as the third removal argument for every
			// non-controller device.
			boolean toRemoveFromAdapter = Utility.hasCreateOperation(adapterInternal);
			for (HomeDeviceImpl device : devices) {
				HomeDeviceInternal deviceInternal = device.getDeviceInternal();
				// Only top-level devices are removed here; devices with a parent are skipped.
				if (deviceInternal.getParentDevice() != null) {
					continue;
				}
				String uid = device.getUID();
				SpiDeviceManager spiDeviceManager = deviceInternal.getDeviceSpiInternal().getSpiDeviceManager();
				// Controller devices are still removed through the HDM operation, but always with
				// the third argument false regardless of toRemoveFromAdapter, matching the log
				// message.
				if (device.getType().equals("Controller")) {
					if (HDMApiLog.getDebugDeviceConfig()) {
						HDMApiLog.debugDeviceConfig("Home device '" + device.getUID()
								+ "' has device type '" + "Controller"
								+ "' and it will be not removed on home device configuration import" +
								" for protocol adapter '" + adapterInternal.getAdapterName() + '\'');
					}
					// Failures are only logged as warnings, so one failing device does not stop
					// the loop over the rest.
					try {
						new OperationRemoveManualFromHDMCore(apiDeviceManager, spiDeviceManager)
								.removeHomeDeviceByHDM(uid, adapterName, false, false, true, false, false, -1);
					} catch (Throwable t) {
						HDMApiLog.warningDeviceConfig(t.getMessage(), t);
					}
				} else {
					try {
						new OperationRemoveManualFromHDMCore(apiDeviceManager, spiDeviceManager)
								.removeHomeDeviceByHDM(uid, adapterName, toRemoveFromAdapter, false, true, false, false, -1);
					} catch (Throwable t) {
						HDMApiLog.warningDeviceConfig(t.getMessage(), t);
					}
				}
			}
			return;

		default:
			return;
		}
	}

	/**
	 * The joined list is built only with debug enabled, e.g. IDs a v1 and b v2 give
	 * "(a,v1),(b,v2)"; the IDs are then forwarded without taking the device manager lock.
	 */
	public void configurationsUpdated(byte configurationType, ConfigurationID[] configurationIDs) {
		if (HDMApiLog.getDebugDeviceConfig()) {
			StringBuffer buffer = new StringBuffer(128);
			buffer.append("The configuration groups are updated: ");
			for (int i = 0; i < configurationIDs.length; i++) {
				if (i > 0) {
					buffer.append(',');
				}
				buffer.append('(').append(configurationIDs[i].getName());
				buffer.append(',').append(configurationIDs[i].getVersion()).append(')');
			}
			HDMApiLog.debugDeviceConfig(buffer.toString());
		}
		apiConfigurationManager.getConfigurationManager().getConfigurationThread()
		.configurationsUpdated(configurationIDs);
	}

	public void addConfiguration(HomeDeviceConfiguration deviceConfiguration, boolean addController) {
		if (HDMApiLog.getDebugDeviceConfig()) {
			HDMApiLog.debugDeviceConfig("Add device configuration: " + deviceConfiguration);
		}
		HomeDeviceConfigAdmin homeDeviceConfigAdmin = apiConfigurationManager.getHomeDeviceConfigAdmin();
		// Without the admin nothing is matched, stored or created, and the configuration is not
		// released.
		if (homeDeviceConfigAdmin == null) {
			if (HDMApiLog.getDebugDeviceConfig()) {
				HDMApiLog.debugDeviceConfig("The HomeDeviceConfigAdmin is not available");
			}
			return;
		}
		ArrayListPool listPool = poolManager.getArrayListPool();
		// The pooled list is cleared and returned to the pool on both paths that reach the
		// matching step.
		ArrayList<HomeDevice> notConfiguredDevices = listPool.getList(8, false);
		String adapterName = deviceConfiguration.getConfigurationID().getName();
		ComplexHomeDevicePool pool = poolManager.getComplexHomeDevicePool();
		AdapterInternal adapterInternal;
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) {
				Utility.throwIllegalStateException("The Device Access is stopped", HDMApiLog.DEVICE_CONFIG);
			}
			ComplexHomeDevicePool complexHomeDevicePool = poolManager.getComplexHomeDevicePool();
			// Uses the blocking adapter lookup, unlike the detect path.
			adapterInternal = deviceManager.getAdapterInternalBlocking(adapterName);
			if (adapterInternal == null) {
				Utility.throwIllegalArgumentException("The protocol adapter "
						+ '\'' + adapterName + "' is not available",
						HDMApiLog.DEVICE_CONFIG);
				return;
			}
			HashMap<HomeDeviceInternal, HomeDeviceImpl> apiDevices = apiDeviceManager.getApiDevices();
			boolean hasDebug = HDMApiLog.getDebugDeviceConfig();
			// collect the visible, not configured top-level devices of this adapter
			for (HomeDeviceImpl device : apiDevices.values()) {
				HomeDeviceInternal deviceInternal = device.getDeviceInternal();
				if (!deviceInternal.isVisible() ||
						deviceInternal.getParentDevice() != null) {
					continue;
				}
				if (deviceInternal.isNotConfigured() && deviceInternal
						.getAdapterName().equals(adapterName)) {
					// Devices with children are offered as a complex wrapper from the pool; if no
					// wrapper is returned, the device is skipped and its status stays unchanged.
					if (deviceInternal.getChildDevicesInternal() != null) {
						ComplexHomeDeviceImpl complexHomeDevice =
								HDMApiConfigurationManager.getComplexDevice(device, complexHomeDevicePool,
										hasDebug, device.getUID(), null, false, false);
						if (complexHomeDevice != null) {
							// Status 101 marks a candidate; isDeviceConfigured later calls
							// configured on each one with status 1 or 2 unless Device Access is
							// closed first.
							deviceInternal.setConfigStatus((byte) 101);
							notConfiguredDevices.add(complexHomeDevice);
						}
						continue;
					}
					notConfiguredDevices.add(device);
					deviceInternal.setConfigStatus((byte) 101);
				}
			}
		}
		// On a match the configuration is used up by the existing device, so it is released and
		// nothing is created.
		if (isDeviceConfigured(deviceConfiguration, notConfiguredDevices,
				adapterInternal, homeDeviceConfigAdmin, pool)) {
			deviceConfiguration.release();
			notConfiguredDevices.clear();
			listPool.release(notConfiguredDevices);
			return;
		}
		notConfiguredDevices.clear();
		listPool.release(notConfiguredDevices);
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) {
				Utility.throwIllegalStateException("The Device Access is stopped", HDMApiLog.DEVICE_CONFIG);
			}
			if (configurationList == null) {
				Utility.throwIllegalStateException("The Configurations are not loaded from Device Access DB",
						HDMApiLog.DEVICE_CONFIG);
				return;
			}
			// Adapters without a create operation keep the configuration in the list instead of
			// creating a device now, so it is not released on this path.
			if (!Utility.hasCreateOperation(adapterInternal)) {
				configurationList.add(deviceConfiguration);
				return;
			}
		}
		addDevice(adapterInternal, deviceConfiguration, null, addController);
		deviceConfiguration.release();
	}

	/**
	 * Walks the candidates in list order, configures the first one the admin matches outside the
	 * lock, then under the lock reports it with status 1 and every other candidate with a null ID
	 * and status 2. Returns true only when a device was configured, and false at once when the
	 * list is empty or Device Access is closed.
	 */
	private boolean isDeviceConfigured(HomeDeviceConfiguration deviceConfiguration,
			ArrayList<HomeDevice> notConfiguredDevices,
			AdapterInternal adapterInternal, HomeDeviceConfigAdmin homeDeviceConfigAdmin,
			ComplexHomeDevicePool pool) {
		int size = notConfiguredDevices.size();
		if (size == 0) {
			return false;
		}
		String[] properties = HDMApiConfigurationManager.getProtocolAdapterReadableProperties(adapterInternal);
		DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();
		ComplexHomeDeviceImpl complexHomeDevice = null;
		HomeDeviceImpl device = null;
		// configure the first device matching the configuration
		for (int i = 0; i < size; i++) {
			HomeDevice deviceSimple = notConfiguredDevices.get(i);
			if (homeDeviceConfigAdmin
					.isMatched(deviceConfiguration, deviceSimple, properties)) {
			} else {
				continue;
			}
			// A failure while Device Access is closed returns false quietly; otherwise it is
			// logged as an error and reported as an IllegalArgumentException.
			try {
				if (deviceSimple instanceof ComplexHomeDeviceImpl) {
					complexHomeDevice = (ComplexHomeDeviceImpl) deviceSimple;
					apiConfigurationManager.configure(complexHomeDevice,
							deviceConfiguration, dcDataManager, false, false);
				} else {
					device = (HomeDeviceImpl) deviceSimple;
					apiConfigurationManager.configure(device,
							deviceConfiguration, dcDataManager, false, false);
				}
			} catch (Throwable t) {
				synchronized (deviceManager.getLock()) {
					if (da.isClosed()) {
						return false;
					}
				}
				HDMApiLog.errorDeviceConfig(t.getMessage(), t);
				Utility.throwIllegalArgumentException(t.getMessage(), HDMApiLog.DEVICE_CONFIG);
			}
			// Removing the matched entry by index leaves only unmatched candidates for the
			// status-2 loop below.
			notConfiguredDevices.remove(i);
			break;
		}
		boolean isDeviceConfigured = false;
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) {
				return false;
			}
			if (device != null) {
				apiConfigurationManager.configured(device, deviceConfiguration.getConfigurationID(), 1);
				isDeviceConfigured = true;
			} else if (complexHomeDevice != null) {
				// The complex wrapper goes back to the pool once its configured call has been
				// made.
				apiConfigurationManager.configured(complexHomeDevice, deviceConfiguration.getConfigurationID(), 1);
				pool.release(complexHomeDevice);
				isDeviceConfigured = true;
			}
			// the remaining, unmatched devices
			int i = notConfiguredDevices.size();
			while (i-- > 0) {
				HomeDevice deviceSimple = notConfiguredDevices.get(i);
				if (deviceSimple instanceof ComplexHomeDeviceImpl) {
					complexHomeDevice = (ComplexHomeDeviceImpl) deviceSimple;
					// The wrapped device is taken out before the wrapper is released, because the
					// released wrapper can be reused from the pool.
					device = complexHomeDevice.getDevice();
					pool.release(complexHomeDevice);
				} else {
					device = (HomeDeviceImpl) deviceSimple;
				}
				apiConfigurationManager.configured(device, null, 2);
			}
			return isDeviceConfigured;
		}
	}

	/**
	 * Builds a property map from the first configuration data entry only, creates the device
	 * through addHomeDeviceSecure, then recurses into child configurations with the new device as
	 * their parent.
	 */
	@SuppressWarnings("unchecked")
	private void addDevice(AdapterInternal adapterInternal, HomeDeviceConfiguration deviceConfiguration,
			HomeDevice parentDevice, boolean addController) {
		HomeDeviceConfigurationData[] configurationData = deviceConfiguration.getConfigurationData();
		HashMapPool pool = poolManager.getHashMapPool();
		// The pooled map is released on every path: the controller skip, an empty map, or after
		// creation.
		HashMap<String, Object> deviceProperties = pool.get();
		if (parentDevice != null) {
			// Children pass their parent's UID as parent.UID.
			deviceProperties.put("parent.UID", parentDevice.getUID());
		}
		if (configurationData != null && configurationData.length > 0) {
			if (configurationData[0].getProperties() != null) {
				// Raw properties are copied first, so the explicit type, UID, name, vendor and
				// version entries below override any same-named keys.
				deviceProperties.putAll(configurationData[0].getProperties());
			}
			String type = configurationData[0].getType();
			if (type != null) {
				// Only a top-level call can skip a controller, since children are always added
				// with addController true; when it skips, none of that configuration's children
				// are created.
				if (!addController && type.equals("Controller")) {
					if (HDMApiLog.getDebugDeviceConfig()) {
						HDMApiLog.debugDeviceConfig("Home device configuration for controller device is adding" +
								" and it will not be added");
					}
					pool.release(deviceProperties);
					return;
				}
				deviceProperties.put("type", type);
			}
			if (configurationData[0].getUID() != null) {
				deviceProperties.put("UID", configurationData[0].getUID());
			}
			if (configurationData[0].getName() != null) {
				deviceProperties.put("name", configurationData[0].getName());
			}
			if (configurationData[0].getVendor() != null) {
				deviceProperties.put("vendor", configurationData[0].getVendor());
			}
			if (configurationData[0].getVersion() != null) {
				deviceProperties.put("version", configurationData[0].getVersion());
			}
			DeviceClassObjectConfiguration[] dcoConfigurations = configurationData[0]
					.getDeviceClassObjectConfigurations();
			if (dcoConfigurations != null) {
				// For two entries with classes A and B where only B has a type, the map gets
				// "B.type" and device.classes [A, B].
				String[] dc = new String[dcoConfigurations.length];
				for (int i = 0; i < dcoConfigurations.length; i++) {
					dc[i] = dcoConfigurations[i].getDeviceClass();
					if (dcoConfigurations[i].getDeviceClassType() != null) {
						deviceProperties.put(dc[i] + ".type",
								dcoConfigurations[i].getDeviceClassType());
					}
				}
				deviceProperties.put("device.classes", dc);
			}
		}
		// An empty map is handed on as null rather than as an empty map.
		if (deviceProperties.isEmpty()) {
			pool.release(deviceProperties);
			deviceProperties = null;
		}
		OperationCreateManualHDM operationCreateManual = new OperationCreateManualHDM();
		apiDeviceManager.addHomeDeviceSecure(operationCreateManual, adapterInternal, deviceProperties, true);
		// The created device becomes the parent of every child configuration added below.
		HomeDevice device = operationCreateManual.getDevice();
		if (deviceProperties != null) {
			pool.release(deviceProperties);
		}

		HomeDeviceConfiguration[] childConfiguration = deviceConfiguration.getChildConfigurations();
		if (childConfiguration != null) {
			// Children are created depth-first in array order, each after its parent exists.
			for (int i = 0; i < childConfiguration.length; i++) {
				addDevice(adapterInternal, childConfiguration[i], device, true);
			}
		}

	}

}
