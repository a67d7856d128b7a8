package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.impl.services.da.common.hdm.convert.HDMConvert;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiStorage;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.config.ApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationThread;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.pool.ComplexHomeDevicePool;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.config.ConfigurationID;
import com.zalnoren.mbs.services.hdm.config.ConfigurationRetry;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectConfiguration;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectOperationConfiguration;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectPropertyConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigAdmin;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigurationData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HDMApiConfigurationManager
implements ApiConfigurationManager, ServiceTrackerCustomizer<HomeDeviceConfigAdmin, HomeDeviceConfigAdmin> {
	
	private static final String HOME_DEVICE_CONFIG_ADMIN_CLASS = HomeDeviceConfigAdmin.class.getName();
	
	public static final int CONFIGURED_RESULT_SUCCESSFUL = 1;
	
	public static final int CONFIGURED_RESULT_NO_CONFIGURATION = 2;
	
	public static final int CONFIGURED_RESULT_NOT_VALID = 3;
	
	public static final int CONFIGURED_RESULT_NOT_APPLIED = 4;
	
	// activator
	private Activator activator;
	
	// service tracker
	private ServiceTracker<HomeDeviceConfigAdmin, HomeDeviceConfigAdmin> homeDeviceConfigAdminTracker;
	
	// configuration handler
	private HomeDeviceConfigHandlerImpl configHandler;
	
	// home device configuration admin
	private HomeDeviceConfigAdmin homeDeviceConfigAdmin;
	
	// da
	private DACore da;
	
	// device manager
	private DeviceManager deviceManager;
	
	// configuration manager
	private ConfigurationManager configurationManager;
	
	// device manager
	private HDMApiDeviceManager apiDeviceManager;
	
	// configuration fail manager
	private HDMApiConfigurationFailManager apiConfigurationFailManager;
	
	// configuration list
	private ConfigurationList configurationList;
	
	// pool manager
	private CorePoolManager poolManager;
	
	// lock object
	private Object lock;
	
	
	public HDMApiConfigurationManager(Activator activator, DACore da, HDMApiDeviceManager apiDeviceManager, HDMApiStorage apiStorage, Object lock) {
		this.activator = activator;
		this.da = da;
		this.apiDeviceManager = apiDeviceManager;
		// fail manager
		apiConfigurationFailManager = new HDMApiConfigurationFailManager(apiDeviceManager, this, apiStorage.getConfigurationStorage());
		// get pool manager
		poolManager = da.getPoolManager();
		this.lock = lock;
		// init configuration handler
		configHandler = new HomeDeviceConfigHandlerImpl(da, poolManager, apiDeviceManager, this);
	}
	
	public void init(DeviceManager deviceManager) {
		// set device manager
		this.deviceManager = deviceManager;
		// get configuration manager
		configurationManager = deviceManager.getConfigurationManager();
		// set device manager to the fail manager
		apiConfigurationFailManager.setDeviceManager(deviceManager);
		// set device manager to the configuration handler
		configHandler.setDeviceManager(deviceManager);
	}
	
	@Override
	public HDMApiConfigurationFailManager getApiConfigurationFailManager() {
		return apiConfigurationFailManager;
	}
	
	public void configurationsLoaded(ConfigurationList configurationList) {
		synchronized(lock) {
			
			if (da.isClosed()) {
				return;
			}
			
			// set configuration list
			this.configurationList = configurationList;
			// set configuration list also to configuration handler
			configHandler.setConfigurationList(configurationList);
		}
	}
	
	public void open(BundleContext bc) {
		
		synchronized(lock) {
			if (da.isClosed()) {
				return;
			}
			
			// Earlier failed configurations are handed to the configuration thread with their
			// first start time before the tracker starts, so retries are scheduled even if no
			// admin arrives.
			if (apiConfigurationFailManager.hasFailedConfigurations()) {
				// set fail configuration to configuration thread
				configurationManager.getConfigurationThread().configurationFailed(apiConfigurationFailManager.getFirstStartTime());
			}
		}
		
		// The tracker is opened outside the lock because opening can call addingService, which
		// takes the lock itself. It is kept only if DA is still open afterwards, otherwise it is
		// closed here.
		ServiceTracker<HomeDeviceConfigAdmin, HomeDeviceConfigAdmin> homeDeviceConfigAdminTracker = null;
		try {
			homeDeviceConfigAdminTracker = new ServiceTracker<HomeDeviceConfigAdmin, HomeDeviceConfigAdmin>(bc, HOME_DEVICE_CONFIG_ADMIN_CLASS, this);
			// start the tracking of the home device config admin
			homeDeviceConfigAdminTracker.open();
		} catch (IllegalStateException ex) {
			if (homeDeviceConfigAdminTracker != null) {
				homeDeviceConfigAdminTracker.close();
			}
			return;
		}
		
		synchronized(lock) {
			if (!da.isClosed()) {
				this.homeDeviceConfigAdminTracker = homeDeviceConfigAdminTracker;
				return;
			}
		}
		homeDeviceConfigAdminTracker.close();
	}
	
	/**
	 * The field is cleared under the lock and the tracker closed outside it, since closing calls
	 * removedService, which takes the lock.
	 */
	public void close() {
		ServiceTracker<HomeDeviceConfigAdmin, HomeDeviceConfigAdmin> homeDeviceConfigAdminTracker;
		
		synchronized(lock) {
			if (this.homeDeviceConfigAdminTracker == null) {
				return;
			}
			homeDeviceConfigAdminTracker = this.homeDeviceConfigAdminTracker;
			this.homeDeviceConfigAdminTracker = null;
		}
		
		// close service tracker
		homeDeviceConfigAdminTracker.close();
	}
	
	@Override
	public void spiAvailable(String id) {
	}

	@Override
	public void spiUnavailable(String id) {
	}

	/*
	 * Methods from org.osgi.util.tracker.ServiceTrackerCustomizer
	 */
	@Override
	public HomeDeviceConfigAdmin addingService(ServiceReference<HomeDeviceConfigAdmin> reference) {
		// get bundle context
		BundleContext bc = activator.getBundleContext();
		HomeDeviceConfigAdmin homeDeviceConfigAdmin;
		try {
			homeDeviceConfigAdmin = bc.getService(reference);
		} catch (IllegalStateException ex) {
			return null; // bc is no longer valid
		}
		if (homeDeviceConfigAdmin == null) {
			return null;
		}
		
		
		// If setting the handler fails, the admin is treated as unusable: the service is ungotten
		// and null is returned, so the tracker does not track it.
		try {
			// set home device config handler to the home device config admin
			homeDeviceConfigAdmin.setConfigurationHandler(configHandler);
		} catch (Throwable t) {
			HDMApiLog.errorDeviceConfig(t.getMessage(), t);
			homeDeviceConfigAdmin = null;
		}
		
		synchronized(lock) {
			if (da.isClosed()) {
				homeDeviceConfigAdmin = null;
			} else {
				this.homeDeviceConfigAdmin = homeDeviceConfigAdmin;
			}
		}
		if (homeDeviceConfigAdmin == null) {
			try {
				// unget home device config admin service
				bc.ungetService(reference);
			} catch (Throwable t) {
				// ignore it
			}
			return null;
		}
		
		// configure devices if needed
		try {
			// Devices that waited for an admin are configured now; a failure is only logged, so
			// the service is still tracked.
			configurationManager.getConfigurationThread().configureDevices();
		} catch (Throwable t) {
			HDMApiLog.errorDeviceConfig("Unable to configure devices", t);
		}
		
		return homeDeviceConfigAdmin;
	}
	
	@Override
	public void modifiedService(ServiceReference<HomeDeviceConfigAdmin> reference, HomeDeviceConfigAdmin service) {
		// do nothing
	}

	@Override
	public void removedService(ServiceReference<HomeDeviceConfigAdmin> reference, HomeDeviceConfigAdmin service) {
		HomeDeviceConfigAdmin homeDeviceConfigAdmin;
		// The field is cleared before the handler is detached, so new configuration runs stop
		// seeing this admin.
		synchronized(lock) {
			homeDeviceConfigAdmin = this.homeDeviceConfigAdmin;
			this.homeDeviceConfigAdmin = null;
		}
		
		// get bundle context
		BundleContext bc = activator.getBundleContext();
		try {
			// unget home device config admin service
			bc.ungetService(reference);
		} catch (Throwable t) {
			// ignore it
		}
		if (homeDeviceConfigAdmin != null) {
			// set no configuration handler to the home device config admin
			homeDeviceConfigAdmin.setConfigurationHandler(null);
		}
	}
	
	public void updateDeviceUID(String oldUID, String uid, HomeDeviceInternal deviceInternal) {
		// update device UID to the apiConfigurationFailManager
		apiConfigurationFailManager.updateDeviceUID(oldUID, uid, deviceInternal);
	}
	
	
	/*
	 * Configuration methods
	 */
	
	@Override
	public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal, Object updatedConfigurationIDObject) {
		// updatedConfigurationID -> the updated configuration ID
		if (updatedConfigurationIDObject instanceof ConfigurationID) {
			// get the internal home device
			HomeDeviceImpl device = apiDeviceManager.getHomeDeviceInternal(deviceInternal);
			// get the old configuration ID
			ConfigurationID configurationID = device.getConfigurationID();
			if (configurationID == null) {
				return false;
			}
			
			ConfigurationID updatedConfigurationID = (ConfigurationID) updatedConfigurationIDObject;
			// return if the configuration is updated
			return updatedConfigurationID.getName().equals(configurationID.getName()) && updatedConfigurationID.getVersion() > configurationID.getVersion();
		}
		return false;
	}
	
	@Override
	public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal) {
		HomeDeviceImpl device;
		synchronized(lock) {
			if (da.isClosed()) {
				return false;
			}
			// get the internal home device
			device = apiDeviceManager.getHomeDeviceInternal(deviceInternal);
		}
		if (device == null) {
			return false;
		}
		
		// get the old configuration ID
		ConfigurationID configurationID = device.getConfigurationID();
		// check if there is a new updated configuration
		return configurationID != null && hasNewConfiguration(configurationID);
	}
	
	@Override
	public void removeConfigurationID(HomeDeviceInternal deviceInternal) {
		// get internal home device
		HomeDeviceImpl device = apiDeviceManager.getHomeDeviceInternal(deviceInternal);
		// remove the configuration ID
		device.setConfigurationID(null);
		// check if device is visible
		if (deviceInternal.isVisible()) {
			// store device
			apiDeviceManager.getApiDeviceStorage().storeDevice(device);
		}
	}
	
	@Override
	public String toString(Object configurationIDObject) {
		// configurationID -> the configuration ID as an object
		if (configurationIDObject instanceof ConfigurationID) {
			ConfigurationID configurationID = (ConfigurationID) configurationIDObject;
			// For example name "a" with version 2 gives "(a,2)".
			return '(' + configurationID.getName() + ',' + configurationID.getVersion() + ')';
		}
		return null;
	}
	
	/**
	 * Returns -1 when the queue ID is not a ConfigurationID, 1 when the names differ, 2 for the
	 * same name with the changed version not higher, and 3 for the same name with a higher changed
	 * version.
	 */
	@Override
	public byte compare(Object queueIDObject, Object configurationIDObject) {
		// queueID -> the ID which from the queue, configurationID -> the ID which is changed
		if (queueIDObject instanceof ConfigurationID) {
			ConfigurationID queueID = (ConfigurationID) queueIDObject;
			ConfigurationID configurationID = (ConfigurationID) configurationIDObject;
			// check if there is the same configuration
			if (queueID.getName().equals(configurationID.getName())) {
				// check if the changed version is bigger than the one from the queue
				if (queueID.getVersion() < configurationID.getVersion()) {
					return 3;
				}
				return 2;
			}
		} else {
			return -1;
		}
		return 1;
	}
	
	public static String[] getProtocolAdapterReadableProperties(AdapterInternal adapterInternal) {
		return adapterInternal == null ? null : adapterInternal.getProtocolAdapterReadableProperties();
	}
	
	
	/*
	 * Configuration methods
	 */
	
	@Override
	public void performDeviceConfiguring(HomeDeviceInternal deviceInternal) {
		// get the internal home device
		HomeDeviceImpl device = apiDeviceManager.getHomeDeviceInternal(deviceInternal);
		if (device == null) {
			return;
		}
		// configure device
		performDeviceConfiguring(device, (HomeDeviceConfiguration) null, false);
	}
	
	// called from performDeviceConfiguring
	public void performDeviceConfiguring(HomeDeviceImpl device, HomeDeviceConfiguration configuration, boolean wasFailed) {
		// Read once without the lock so the whole run uses one admin even if the service goes away
		// meanwhile; removedService may clear the field at any time.
		HomeDeviceConfigAdmin homeDeviceConfigAdmin = this.homeDeviceConfigAdmin;
		
		// get device internal
		HomeDeviceInternal deviceInternal = device.getDeviceInternal();
		
		// boolean for debug flag
		boolean hasDebug = HDMApiLog.getDebugDeviceConfig();
		
		// if hasDebug log message
		if (hasDebug) {
			ConfigurationThread.logDebug("Start configuration process of HomeDevice '" + device.getUID() + '\'', HDMApiLog.DEVICE_CONFIG);
		}
		
		boolean isComplexDevice = false;
		// complex device
		ComplexHomeDeviceImpl configurationComplexDevice = null;
		
		// boolean for there is something to configure
		boolean hasToConfigure = false;
		// boolean for there are configurations
		boolean hasConfigurations = (configuration != null || homeDeviceConfigAdmin != null && homeDeviceConfigAdmin.hasConfigurations());
		// configured result
		int configuredResult;
		// HomeDevice configurations to match with device
		HomeDeviceConfiguration[] homeDeviceConfigurations;
		// ProtocolAdapter internal
		AdapterInternal adapterInternal;
		// ComplexHomeDevicePool variable
		ComplexHomeDevicePool complexHomeDevicePool;
		// old configuration ID
		ConfigurationID oldConfigurationID;
		// configuration ID to set
		ConfigurationID configurationID = null;
		synchronized(lock) {
			// A removed device or a closed DA aborts before any config status is changed, so no
			// device is left in status 101 by this run.
			if (da.isClosed() || deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
				return;
			}
			
			// init configured result
			configuredResult = (wasFailed ? CONFIGURED_RESULT_NOT_APPLIED : CONFIGURED_RESULT_NO_CONFIGURATION);
			// get complex device pool
			complexHomeDevicePool = poolManager.getComplexHomeDevicePool();
			// check also the configuration list for configurations
			hasConfigurations = (hasConfigurations || (configurationList != null && configurationList.isNotEmpty()));
			// get the old configuration ID
			oldConfigurationID = device.getConfigurationID();
			
			// check if the device is complex
			if (deviceInternal.getChildDevicesInternal() == null) { // simple device
				if (hasConfigurations) {
					// Only status 103, or 104 when retrying a failure, moves the device to 101 and
					// configures it. 101 is skipped but the run continues to the bookkeeping; 100,
					// 102, 105 and a non-retry 104 end the run.
					switch (deviceInternal.getConfigStatus()) {
						case 101:
							if (hasDebug) {
								ConfigurationThread.logDebug("The config status of device '" + device.getUID() + "' must be \"not configured\", but it is " + deviceInternal.getConfigStatusString() + " and the device will not be configured", HDMApiLog.DEVICE_CONFIG);
							}
							break;
						case 103:
							// set config status to configuring
							deviceInternal.setConfigStatus((byte) 101);
							// it should be configured
							hasToConfigure = true;
							break;
						case 104:
							if (wasFailed) {
								// set config status to configuring
								deviceInternal.setConfigStatus((byte) 101);
								// it should be configured
								hasToConfigure = true;
								break;
							}
							// fall through
						case 100:
						case 102:
						case 105:
							if (hasDebug) {
								ConfigurationThread.logDebug("The config status of device '" + device.getUID() + "' must be \"not configured\", but it is " + deviceInternal.getConfigStatusString() + " and the device will not be configured and configuration process will be terminated", HDMApiLog.DEVICE_CONFIG);
							}
							return;
						default:
							break;
					}
				} else {
					if (hasDebug) {
						ConfigurationThread.logDebug("There are no configurations and the simple device '" + device.getUID() + "' will not be configured", HDMApiLog.DEVICE_CONFIG);
					}
				}
			} else {
				isComplexDevice = true;
				
				if (hasConfigurations) {
					boolean[] hasToTerminate = new boolean[] {false};
					// get the complex device structure of this device
					configurationComplexDevice = getComplexDevice(device, complexHomeDevicePool, hasDebug, device.getUID(), hasToTerminate, true, wasFailed);
					// check if something was wrong with the configs status and if has to terminate the configuration process
					if (hasToTerminate[0]) {
						return;
					}
					if (configurationComplexDevice != null) { // HomeDevice to configure was detected
						// set devices configuring
						setDeviceConfiguring(configurationComplexDevice);
						hasToConfigure = true;
					}
				} else {
					if (hasDebug) {
						ConfigurationThread.logDebug("There are no configurations and the complex device '" + device.getUID() + "' will not be configured", HDMApiLog.DEVICE_CONFIG);
					}
				}
			}
			// get HomeDevice configurations to match with devices
			homeDeviceConfigurations = (configuration == null && configurationList != null ? configurationList.getConfigurations() : null);
			adapterInternal = deviceManager.getAdapterInternal(deviceInternal.getAdapterName());
		}
		
		if (hasToConfigure) {
			// dcDataManager variable
			DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();
			
			boolean isConfiguringException = false;
			try {
				if (configurationComplexDevice == null) {
					// get HomeDevice configuration to set to the device
					configuration = (configuration != null ? configuration : getConfiguration(device, oldConfigurationID, homeDeviceConfigAdmin, homeDeviceConfigurations, adapterInternal));
					// if hasDebug log message
					if (hasDebug) {
						ConfigurationThread.logDebug("There is " + (configuration == null ? "no " : '\'' + configuration.getConfigurationID().getName() + "' ") + "configuration for simple configuring device '" + device.getUID() + '\'', HDMApiLog.DEVICE_CONFIG);
					}
					if (configuration != null) { // the configuration is detected
						// set configuration ID
						configurationID = configuration.getConfigurationID();
						// set flag for possible partial applied
						boolean isPartialApplied = isPartialApplied(configuration);
						// The flag is set only around configure(), so only an exception while
						// applying turns the result into not applied. Exceptions from the lookup
						// keep the current result.
						isConfiguringException = true;
						// apply the configuration on the device
						configuredResult = configure(device, configuration, dcDataManager, true, isPartialApplied);
						isConfiguringException = false;
					}
				} else {
					// get HomeDevice configuration to set to the device
					configuration = (configuration != null ? configuration : getConfiguration(configurationComplexDevice, oldConfigurationID, homeDeviceConfigAdmin, homeDeviceConfigurations, adapterInternal));
					// if hasDebug log message
					if (hasDebug) {
						ConfigurationThread.logDebug("There is " + (configuration == null ? "no " : '\'' + configuration.getConfigurationID().getName() + "' ") + "configuration for complex configuring device '" + configurationComplexDevice.getUID() + '\'', HDMApiLog.DEVICE_CONFIG);
					}
					if (configuration != null) { // the configuration is detected
						// set configuration ID
						configurationID = configuration.getConfigurationID();
						// set flag for possible partial applied
						boolean isPartialApplied = isPartialApplied(configuration);
						isConfiguringException = true;
						// apply the configuration on the device
						configuredResult = configure(configurationComplexDevice, configuration, dcDataManager, true, isPartialApplied);
						isConfiguringException = false;
					}
				}
				// The configuration is released only on full success; on other results it is still
				// passed to the fail manager below.
				if (configuredResult == CONFIGURED_RESULT_SUCCESSFUL) {
					// release HomeDeviceConfiguration
					configuration.release();
				}
			} catch (Throwable t) {
				// After close, errors are not logged and no bookkeeping is done.
				synchronized(lock) {
					if (da.isClosed()) {
						return;
					}
				}
				
				HDMApiLog.errorDeviceConfig(t.getMessage(), t);
				if (isConfiguringException) {
					configuredResult = CONFIGURED_RESULT_NOT_APPLIED;
				}
			}
		}
		
		// variable to set configuration fail event
		long failConfigurationStartTime = -2;
		synchronized(lock) {
			if (da.isClosed() || deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
				return;
			}
			if (hasToConfigure) {
				if (isComplexDevice) {
					// configured
					configured(configurationComplexDevice, configurationID, configuredResult);
					// release complex device
					complexHomeDevicePool.release(configurationComplexDevice);
				} else {
					// configured
					configured(device, configurationID, configuredResult);
				}
				
				// check configured result
				switch (configuredResult) {
					case CONFIGURED_RESULT_NO_CONFIGURATION : // no configuration detected
						// add device to recently configured devices
						configurationManager.getConfigurationThread().addToRecentlyConfigured(deviceInternal);
						if (wasFailed) { // remove it from the fail configuration list
							apiConfigurationFailManager.removeFailConfiguration(deviceInternal, false);
						}
						break;
					case CONFIGURED_RESULT_NOT_VALID : // HomeDevice doesn't match to configuration
						// set invalid configuration to the storage
						apiConfigurationFailManager.addInvalidConfiguration(device, deviceInternal, configuration);
						if (wasFailed) { // remove it from the fail configuration list
							apiConfigurationFailManager.removeFailConfiguration(deviceInternal, false);
						}
						break;
					case CONFIGURED_RESULT_NOT_APPLIED : // configuration was not applied
						if (wasFailed) { // retry configuration in the storage
							apiConfigurationFailManager.retry(deviceInternal);
						} else { // add the fail configuration and set configuration fail event
							failConfigurationStartTime = apiConfigurationFailManager.addFailConfiguration(device, configuration);
						}
						break;
					default :
						if (wasFailed) { // remove it from the fail configuration list
							apiConfigurationFailManager.removeFailConfiguration(deviceInternal, false);
						}
				}
			} else {
				// Nothing was configured, so a device retried from the fail list is taken off it
				// instead of being kept for another retry.
				if (wasFailed) { // remove it from the fail configuration list
					apiConfigurationFailManager.removeFailConfiguration(deviceInternal, false);
				}
			}
		}
		
		if (failConfigurationStartTime != -2) {
			// set configuration fail
			configurationManager.getConfigurationThread().configurationFailed(failConfigurationStartTime);
		}
	}
	
	/**
	 * Looks first for the admin's configuration for the device and its old ID, then for the first
	 * matching entry in the list. A matched entry is removed from the list under the lock, so no
	 * other device can take it.
	 */
	private HomeDeviceConfiguration getConfiguration(HomeDevice device, ConfigurationID oldConfigID, HomeDeviceConfigAdmin homeDeviceConfigAdmin, HomeDeviceConfiguration[] deviceConfigurations, AdapterInternal adapterInternal) {
		if (homeDeviceConfigAdmin == null) {
			return null;
		}
		// check for configuration with the given ID
		HomeDeviceConfiguration result = homeDeviceConfigAdmin.getConfiguration(device, oldConfigID);
		if (result != null) { // return the HomeDeviceConfiguration
			return result;
		}
		// result is null
		if (deviceConfigurations == null) { // there are no indicated HomeDevice configurations to match the device
			return result;
		}
		// get the properties of the given ProtocolAdapter
		String[] adapterReadableProperties = getProtocolAdapterReadableProperties(adapterInternal);
		// search in the list for a matching configuration
		for (int i = 0; i < deviceConfigurations.length; i++) {
			// check if HomeDeviceConfiguration is not null
			if (deviceConfigurations[i] != null) {
				// check if the configuration matches the HomeDevice
				if (homeDeviceConfigAdmin.isMatched(deviceConfigurations[i], device, adapterReadableProperties)) {
					synchronized(lock) {
						if (da.isClosed()) {
							return null;
						}
						// remove HomeDeviceConfiguration from the configuration list
						configurationList.removeConfiguration(deviceConfigurations[i]);
					}
					// return the HomeDeviceConfiguration
					return deviceConfigurations[i];
				}
			}
		}
		return result;
	}
	
	/**
	 * The recursion stops at the first child that cannot be configured; the partly built tree is
	 * released so the pool gets its entries back, and null propagates to the top.
	 */
	public static ComplexHomeDeviceImpl getComplexDevice(HomeDeviceImpl device, ComplexHomeDevicePool complexHomeDevicePool, boolean hasDebug, String topParentUID, boolean[] hasToTerminate, boolean isThread, boolean wasFailed) {
		HomeDeviceInternal deviceInternal = device.getDeviceInternal();
		// Same status rules as for simple devices: 101 rejects the tree without terminating, 104
		// passes only when retrying a failure, and 100, 102, 105 terminate.
		switch (deviceInternal.getConfigStatus()) {
			case 101 :
				if (hasDebug) {
					String message = "There is device '" + device.getUID() + "' with config status " + deviceInternal.getConfigStatusString() + " but it must be \"not configured\" and the complex device structure for '" + topParentUID + "' will not be created and the device will not be configured";
					if (isThread) {
						ConfigurationThread.logDebug(message, HDMApiLog.DEVICE_CONFIG);
					} else {
						HDMApiLog.debugDeviceConfig(message);
					}
				}
				return null;
			case 104 :
				if (wasFailed) {
					break;
				}
				// fall through
			case 100 :
			case 102 :
			case 105 :
				if (hasDebug) {
					String message = "There is device '" + device.getUID() + "' with config status " + deviceInternal.getConfigStatusString() + " but it must be \"not configured\" and the complex device structure for '" + topParentUID + "' will not be created and the device will not be configured and configuration process will be terminated";
					if (isThread) {
						ConfigurationThread.logDebug(message, HDMApiLog.DEVICE_CONFIG);
					} else {
						HDMApiLog.debugDeviceConfig(message);
					}
				}
				if (hasToTerminate != null) {
					hasToTerminate[0] = true;
				}
				return null;
			default:
				break;
		}
		
		ComplexHomeDeviceImpl complexDevice = complexHomeDevicePool.get(device);
		
		ArrayList<? extends HomeDeviceImpl> childDevices = device.getChildDevicesInternal();
		if (childDevices == null) { // the device is simple
			return complexDevice;
		}
		
		// get the number of child devices
		int size = childDevices.size();
		// get complex children device
		ComplexHomeDeviceImpl[] complexChildren = new ComplexHomeDeviceImpl[size];
		// add complex children devices to complexDevice
		complexDevice.setChildren(complexChildren);
		
		for (int i = 0; i < size; i++) {
			HomeDeviceImpl childDevice = childDevices.get(i);
			// get the complex structure of the child device
			complexChildren[i] = getComplexDevice(childDevice, complexHomeDevicePool, hasDebug, topParentUID, hasToTerminate, isThread, wasFailed);
			if (complexChildren[i] == null) {
				// an error occurred -> release complexDevice
				complexHomeDevicePool.release(complexDevice);
				return null;
			}
		}
		return complexDevice;
	}
	
	private static void setDeviceConfiguring(ComplexHomeDeviceImpl device) {
		HomeDeviceInternal deviceInternal = device.getDevice().getDeviceInternal();
		deviceInternal.setConfigStatus((byte) 101);
		
		ComplexHomeDeviceImpl[] children = (ComplexHomeDeviceImpl[]) device.getChildHomeDevices();
		if (children == null) {
			return;
		}
		
		for (int i = 0; i < children.length; i++) {
			setDeviceConfiguring(children[i]);
		}
	}
	
	private static boolean isPartialApplied(HomeDeviceConfiguration configuration) {
		// get the configuration retry
		ConfigurationRetry configurationRetry = configuration.getConfigurationRetry();
		// Partial apply is on unless a retry policy asks to apply everything; without a retry
		// policy, applied parts are always dropped.
		return configurationRetry == null || !configurationRetry.isApplyAll();
	}
	
	/**
	 * Configures the parent first, then child i with child configuration i; the child
	 * configuration array is assumed to line up with the children. The first result other than
	 * successful stops the walk.
	 */
	public int configure(ComplexHomeDeviceImpl device, HomeDeviceConfiguration configuration, DeviceClassDataManagerCore dcDataManager, boolean isThread, boolean isPartialApplied) throws Throwable {
		int configuredResult = configure(device.getDevice(), configuration, dcDataManager, isThread, isPartialApplied);
		if (configuredResult != CONFIGURED_RESULT_SUCCESSFUL) {
			return configuredResult;
		}
		
		ComplexHomeDeviceImpl[] children = (ComplexHomeDeviceImpl[]) device.getChildHomeDevices();
		if (children == null) {
			// device has no childs
			return CONFIGURED_RESULT_SUCCESSFUL;
		}
		
		// get the children HomeDeviceConfigurations
		HomeDeviceConfiguration[] childConfigurations = configuration.getChildConfigurations();
		for (int i = 0; i < children.length; i++) {
			configuredResult = configure(children[i], childConfigurations[i], dcDataManager, isThread, isPartialApplied);
			if (configuredResult != CONFIGURED_RESULT_SUCCESSFUL) {
				return configuredResult;
			}
		}
		return CONFIGURED_RESULT_SUCCESSFUL;
	}
	/**
	 * A null configuration or null data counts as successful. With partial apply on, each applied
	 * field is nulled so a retry does not apply it again.
	 */
	public int configure(HomeDeviceImpl device, HomeDeviceConfiguration configuration, DeviceClassDataManagerCore dcDataManager, boolean isThread, boolean isPartialApplied) throws Throwable {
		// get HomeDeviceConfigurationData array
		HomeDeviceConfigurationData[] configurationData = (configuration == null ? null : configuration.getConfigurationData());
		if (configurationData == null) {
			// configuration has no data
			return CONFIGURED_RESULT_SUCCESSFUL;
		}
		
		// get the size of the array
		int size = configurationData.length;
		ConfigurationID configID = configuration.getConfigurationID();
		for (int i = 0; i < size; i++) {
			try {
				// set device general properties, if needed
				String data = configurationData[i].getUID();
				if (data != null) {
					device.setUIDSecure(data);
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the UID to null in order to know that this configuration is applied
						configurationData[i].setUID(null);
					}
				}
				
				data = configurationData[i].getName();
				if (data != null) {
					device.setNameSecure(data);
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the name to null in order to know that this configuration is applied
						configurationData[i].setName(null);
					}
				}
				
				data = configurationData[i].getVendor();
				if (data != null) {
					device.setVendorSecure(data);
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the vendor to null in order to know that this configuration is applied
						configurationData[i].setVendor(null);
					}
				}
				
				data = configurationData[i].getVersion();
				if (data != null) {
					device.setVersionSecure(data);
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the version to null in order to know that this configuration is applied
						configurationData[i].setVersion(null);
					}
				}
				
				data = configurationData[i].getType();
				if (data != null) {
					device.setTypeSecure(data);
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the type to null in order to know that this configuration is applied
						configurationData[i].setType(null);
					}
				}
				
				Map properties = configurationData[i].getProperties();
				if (properties != null) {
					device.setPropertiesSecure(properties);
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the properties to null in order to know that this configuration is applied
						configurationData[i].setProperties(null);
					}
				}
				
				// apply DeviceClassObjectConfiguration
				int configuredResult = configure(device, configID, configurationData[i], dcDataManager, configurationData[i].getDeviceClassObjectConfigurations(), isThread, isPartialApplied);
				if (configuredResult == CONFIGURED_RESULT_SUCCESSFUL) {
					continue;
				}
				return configuredResult;
			} catch (Throwable t) {
				if (isPartialApplied && i > 0) {
					releaseConfigurationData(configuration, configurationData, i, size); // free configurationData for the applied data
				}
				// On failure after at least one applied entry with partial apply on, the
				// configuration is trimmed to entries i..size-1 and entries 0..i-1 are released,
				// so a retry resumes at the failed entry. With i == 0 nothing was applied and the
				// configuration is left whole.
				throw t;
			}
		}
		
		// check for partial applying of the configurations
		if (isPartialApplied) {
			// clear data
			releaseConfigurationData(configuration, configurationData, size, size); // free configurationData for the applied data
		}
		
		return CONFIGURED_RESULT_SUCCESSFUL;
		
	}
	
	// called from configure methods
	private int configure(HomeDeviceImpl device, ConfigurationID configID, HomeDeviceConfigurationData configurationData, DeviceClassDataManagerCore dcDataManager, DeviceClassObjectConfiguration[] dcoConfigurations, boolean isThread, boolean isPartialApplied) throws Throwable {
		
		// Each DCO named in the configuration must exist on the device, or the whole configuration
		// is not valid. Properties are applied before operations, then the polling interval; -1
		// means the interval is left unchanged.
		if (dcoConfigurations == null) {
			return CONFIGURED_RESULT_SUCCESSFUL;
		}
		
		// get the size of the dcoConfigurations array
		int size = dcoConfigurations.length;
		
		// get string for device UID
		String uid = device.getUID();
		
		ArrayListPool listPool = poolManager.getArrayListPool();
		ArrayList<DeviceClassObjectConfiguration> performedDCOConfigurations = listPool.getList(size, true);
		
		String dc;
		DeviceClassObjectApiImpl dco;
		int configuredResult, i = 0;
		try {
			for (; i < size; i++) {
				// get the name of the device class object
				dc = dcoConfigurations[i].getDeviceClass();
				// get the device class object
				dco = device.getDeviceClassObjectSecure(dc);
				if (dco == null) {
					if (HDMApiLog.getDebugDeviceConfig()) {
						String message = "HomeDevice '" + uid + "' doesn't have device class object '" + dc + '\'';
						if (isThread) {
							// log message to the configuration thread file
							ConfigurationThread.logDebug(message, HDMApiLog.DEVICE_CONFIG);
							// The thread and non-thread branches both return not valid; only the
							// log target differs.
							return CONFIGURED_RESULT_NOT_VALID;
						}
						// log message to the HDMApi log
						HDMApiLog.debugDeviceConfig(message);
					}
					return CONFIGURED_RESULT_NOT_VALID;
				}
				// configure the device class object properties
				configuredResult = configure(uid, dcDataManager, dco, dc, dcoConfigurations[i], dcoConfigurations[i].getPropertyConfigurations(), isThread, isPartialApplied);
				if (configuredResult != CONFIGURED_RESULT_SUCCESSFUL) {
					return configuredResult;
				}
				// configure the device class object operations
				configuredResult = configure(uid, dcDataManager, dco, dc, dcoConfigurations[i], dcoConfigurations[i].getOperationConfigurations(), isThread, isPartialApplied);
				if (configuredResult != CONFIGURED_RESULT_SUCCESSFUL) {
					return configuredResult;
				}
				// get the device class object polling interval
				long pollingInterval = dcoConfigurations[i].getPollingInterval();
				if (pollingInterval != -1) {
					// then set the polling interval for the device class object
					dco.kernel.setPollingIntervalSecure(pollingInterval, null);
				}
				performedDCOConfigurations.add(dcoConfigurations[i]);
			}
		} catch (Throwable t) {
			// The trim happens only when at least one DCO configuration completed; i points at the
			// one that threw, so it stays in the kept tail.
			if (isPartialApplied && performedDCOConfigurations.size() > 0) {
				releaseDCOConfiguration(configurationData, dcoConfigurations, i, size); // free dcoConfigurations for the applied data
			}
			throw t;
		} finally {
			// The pooled list is always cleared and handed back, on success, early return or
			// exception.
			performedDCOConfigurations.clear();
			listPool.release(performedDCOConfigurations);
		}
		
		// check for partial applying of the configurations
		if (isPartialApplied) {
			// clear data
			releaseDCOConfiguration(configurationData, dcoConfigurations, size, size); // free dcoConfigurations for the applied data
		}
		
		return CONFIGURED_RESULT_SUCCESSFUL;
	}
	
	
	// called from configure method
	private int configure(String uid, DeviceClassDataManagerCore dcDataManager, DeviceClassObjectApiImpl dco, String dc, DeviceClassObjectConfiguration dcoConfiguration, DeviceClassObjectPropertyConfiguration[] propertyConfigurations, boolean isThread, boolean isPartialApplied) throws Throwable {
		if (propertyConfigurations == null) {
			return CONFIGURED_RESULT_SUCCESSFUL;
		}
		
		// get array with all property names
		String[] propertyNames = dco.kernel.getPropertyNames();
		// get the size of the array with the property configurations
		int size = propertyConfigurations.length;
		String propertyName, message;
		Object propertyValue;
		for (int i = 0; i < size; i++) {
			// get the property name of the current property configuration
			propertyName = propertyConfigurations[i].getPropertyName();
			try {
				// check if the device class object has the given property
				if (CommonUtility.notContainsString(propertyNames, propertyName)) { // the device class object doesn't have the given property
					if (HDMApiLog.getDebugDeviceConfig()) {
						message = "The device class object '" + dc + "' of home device '" + uid + "' doesn't support property '" + propertyName + '\'';
						if (isThread) {
							// log message to the configuration thread file
							ConfigurationThread.logDebug(message, HDMApiLog.DEVICE_CONFIG);
							return CONFIGURED_RESULT_NOT_VALID;
						}
						// log message to the HDMApi log
						HDMApiLog.debugDeviceConfig(message);
					}
					return CONFIGURED_RESULT_NOT_VALID;
				}
				
				// get the property value
				propertyValue = propertyConfigurations[i].getPropertyValue();
				if (propertyValue != null) {
					// check if the property is without W access
					if (dco.kernel.hasPropertyNoWriteAccess(propertyName)) { // can't write in the property
						if (HDMApiLog.getDebugDeviceConfig()) {
							message = "The device class object '" + dco.kernel.getDeviceClass() + "' of home device '" + uid + "' supports property '" + propertyName + "' without access W";
							if (isThread) {
								// log message to the configuration thread file
								ConfigurationThread.logDebug(message, HDMApiLog.DEVICE_CONFIG);
								return CONFIGURED_RESULT_NOT_VALID;
							}
							// log message to the HDMApi log
							HDMApiLog.debugDeviceConfig(message);
						}
						return CONFIGURED_RESULT_NOT_VALID;
					}
					
					Class<?> dcInterface;
					Method[] methods;
					
					// The DC interface and its methods are read under the shared lock. The
					// conversion and the write run outside it, since they may take longer.
					synchronized(lock) {
						// get the DC interface class
						dcInterface = dco.kernel.getDCInterface();
						// get the DC methods
						methods = dcDataManager.getDeviceClassMethods(dcInterface, dc);
					}
					// convert property and get possible exceptions from it
					propertyValue = HDMConvert.convertToDCOProperty(dcInterface, methods, propertyName, propertyValue, LogInternal.log, HDMApiLog.DEVICE_CONFIG);
					// set property internal
					dco.kernel.setPropertyInternal(propertyName, propertyValue);
					
					// check for partial applying of the configurations
					if (isPartialApplied) {
						// set the value to null in order to know that this configuration is applied
						propertyConfigurations[i].setPropertyValue(null);
					}
				}
				
				// check polling interval
				long pollingInterval = propertyConfigurations[i].getPollingInterval();
				if (pollingInterval != -1) { // set the polling interval for the given property
					dco.kernel.setPollingIntervalSecure(pollingInterval, propertyName);
				}
			} catch (Throwable t) {
				// check for partial applying of the configurations
				if (isPartialApplied && i > 0) {
					// Releases the property configurations before index i; the failing one and
					// those after it stay in the DCO configuration for a retry.
					releaseDCOPropertyConfiguration(dcoConfiguration, propertyConfigurations, i, size); // release partly configured data
				}
				throw t;
			}
		}
		// check for partial applying of the configurations
		if (isPartialApplied) {
			// clear data
			releaseDCOPropertyConfiguration(dcoConfiguration, propertyConfigurations, size, size); // release partly configured data
		}
		return CONFIGURED_RESULT_SUCCESSFUL;
	}
	
	// called from configure method
	private int configure(String uid, DeviceClassDataManagerCore dcDataManager, DeviceClassObjectApiImpl dco, String dc, DeviceClassObjectConfiguration dcoConfiguration, DeviceClassObjectOperationConfiguration[] operationConfigurations, boolean isThread, boolean isPartialApplied) throws Throwable {
		if (operationConfigurations == null) {
			return CONFIGURED_RESULT_SUCCESSFUL;
		}
		
		// get array with all operation names
		String[] operationNames = dco.kernel.getOperationNames();
		// get the size of the array with the operation configurations
		int size = operationConfigurations.length;
		String operationName, message;
		Object[] operationParams;
		for (int i = 0; i < size; i++) {
			operationName = operationConfigurations[i].getOperationName();
			try {
				if (CommonUtility.notContainsString(operationNames, operationName)) { // the device class object doesn't have the given operation
					if (HDMApiLog.getDebugDeviceConfig()) {
						message = "The device class object '" + dco.kernel.getDeviceClass() + "' of home device '" + uid + "' doesn't support operation '" + operationName + '\'';
						if (isThread) {
							// log message to the configuration thread file
							ConfigurationThread.logDebug(message, HDMApiLog.DEVICE_CONFIG);
							return CONFIGURED_RESULT_NOT_VALID;
						}
						// log message to the HDMApi log
						HDMApiLog.debugDeviceConfig(message);
					}
					return CONFIGURED_RESULT_NOT_VALID;
				}
				
				Class dcInterface;
				Method[] methods;
				
				synchronized(lock) {
					// get the DC interface class
					dcInterface = dco.kernel.getDCInterface();
					// get the DC methods
					methods = dcDataManager.getDeviceClassMethods(dcInterface, dc);
				}
				// get the operation parameters
				operationParams = operationConfigurations[i].getOperationParameters();
				// convert operation parameters and get possible exceptions from it
				operationParams = HDMConvert.convertToDCOOperation(dcInterface, methods, operationName, operationParams, LogInternal.log, HDMApiLog.DEVICE_CONFIG);
				// invoke operation
				if (operationParams == null || operationParams.length == 0) {
					// there are no parameters
					dco.kernel.invokeOperationInternal(operationName, null, null);
				} else if (operationParams.length == 1) {
					// the single operation parameter is passed alone
					dco.kernel.invokeOperationInternal(operationName, operationParams[0], null);
				} else {
					// all operation parameters will be packed in an Array
					dco.kernel.invokeOperationInternal(operationName, null, operationParams);
				}
			} catch (Throwable t) {
				// check for partial applying of the configurations
				if (isPartialApplied && i > 0) {
					// Same trimming as for properties: operations before index i were invoked and
					// are released, the rest are kept.
					releaseDCOOperationConfiguration(dcoConfiguration, operationConfigurations, i, size); // release partly configured data
				}
				throw t;
			}
		}
		// check for partial applying of the configurations
		if (isPartialApplied) {
			// clear data
			releaseDCOOperationConfiguration(dcoConfiguration, operationConfigurations, size, size); // release partly configured data
		}
		return CONFIGURED_RESULT_SUCCESSFUL;
	}
	
	// methods to release the applied data and keep only the unapplied part of the configuration
	
	private static void releaseConfigurationData(HomeDeviceConfiguration configuration, HomeDeviceConfigurationData[] configurationData, int i, int size) {
		// i is the count of applied leading entries. When all were applied the data array is
		// cleared; otherwise the tail is copied, e.g. size 5 and i 2 keeps entries 2, 3 and 4 in a
		// new array of length 3. Entries 0..i-1 are then released in reverse order.
		if (i == size) {
			// release all data
			// check if all configuration data were applied
			configuration.setConfigurationData(null); // applied data
		} else { // only part of the data is applied
			// create a new array with the unapplied value
			HomeDeviceConfigurationData[] partConfigurationData = new HomeDeviceConfigurationData[size - i];
			System.arraycopy(configurationData, i, partConfigurationData, 0, size - i);
			// set the unapplied configuration data
			configuration.setConfigurationData(partConfigurationData); // unapplied data
		}
		// free applied data
		while (i-- > 0) { // release applied data
			configurationData[i].release();
		}
	}
	
	private static void releaseDCOConfiguration(HomeDeviceConfigurationData configurationData, DeviceClassObjectConfiguration[] dcoConfigurations, int i, int size) {
		if (i == size) {
			// release all data
			// check if all configuration data were applied
			configurationData.setDeviceClassObjectConfigurations(null); // applied data
		} else { // only part of the data is applied
			// create a new array with the unapplied value
			DeviceClassObjectConfiguration[] partDCOConfigurations = new DeviceClassObjectConfiguration[size - i];
			System.arraycopy(dcoConfigurations, i, partDCOConfigurations, 0, size - i);
			// set the unapplied DCO configurations
			configurationData.setDeviceClassObjectConfigurations(partDCOConfigurations); // unapplied data
		}
		// release applied data
		while (i-- > 0) {
			dcoConfigurations[i].release();
		}
	}
	
	private static void releaseDCOPropertyConfiguration(DeviceClassObjectConfiguration dcoConfiguration, DeviceClassObjectPropertyConfiguration[] propertyConfigurations, int i, int size) {
		if (i == size) {
			// release all data
			// check if all configuration data were applied
			dcoConfiguration.setPropertyConfigurations(null); // applied data
		} else { // only part of the data is applied
			// create a new array with the unapplied value
			DeviceClassObjectPropertyConfiguration[] partPropertyConfigurations = new DeviceClassObjectPropertyConfiguration[size - i];
			System.arraycopy(propertyConfigurations, i, partPropertyConfigurations, 0, size - i);
			// set the unapplied property configurations
			dcoConfiguration.setPropertyConfigurations(partPropertyConfigurations); // unapplied data
		}
		// release applied data
		while (i-- > 0) {
			propertyConfigurations[i].release();
		}
	}
	
	private static void releaseDCOOperationConfiguration(DeviceClassObjectConfiguration dcoConfiguration, DeviceClassObjectOperationConfiguration[] operationConfigurations, int i, int size) {
		if (i == size) {
			// release all data
			// check if all configuration data were applied
			dcoConfiguration.setOperationConfigurations(null); // applied data
		} else { // only part of the data is applied
			// create a new array with the unapplied value
			DeviceClassObjectOperationConfiguration[] partOperationConfigurations = new DeviceClassObjectOperationConfiguration[size - i];
			System.arraycopy(operationConfigurations, i, partOperationConfigurations, 0, size - i);
			// set the unapplied operation configurations
			dcoConfiguration.setOperationConfigurations(partOperationConfigurations); // unapplied data
		}
		// release applied data
		while (i-- > 0) {
			operationConfigurations[i].release();
		}
	}
	
	public void configured(HomeDeviceImpl device, ConfigurationID configurationID, int configuredResult) {
		// get the internal home device
		HomeDeviceInternal deviceInternal = device.getDeviceInternal();
		if (deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
			return;
		}
		
		StatusInternal newMainStatus = null; // used only if the device is visible
		// check the result
		switch (configuredResult) {
			case CONFIGURED_RESULT_SUCCESSFUL:
				// set config status configured
				deviceInternal.setConfigStatus((byte) 102);
				// check if the main status is NOT_CONFIGURED
				if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.NOT_CONFIGURED) {
					// set main status ONLINE
					newMainStatus = StatusInternal.ONLINE;
				}
				break;
			// No configuration leaves the configuration ID unchanged and stores nothing, because
			// this branch returns before the ID is set.
			case CONFIGURED_RESULT_NO_CONFIGURATION:
				// set config status not configured
				deviceInternal.setConfigStatus((byte) 103);
				return;
			case CONFIGURED_RESULT_NOT_VALID:
				// set config status invalid
				deviceInternal.setConfigStatus((byte) 105);
				// check if the main status is ONLINE or NOT_CONFIGURED
				switch (deviceInternal.getMainStatus().getCode()) {
					case ONLINE:
					case NOT_CONFIGURED:
						// set main status NOT_CONFIGURED_NOT_VALID
						newMainStatus = StatusInternal.NOT_CONFIGURED_NOT_VALID;
						break;
				}
				break;
			case CONFIGURED_RESULT_NOT_APPLIED:
				// set config status configuration failed
				deviceInternal.setConfigStatus((byte) 104);
				// check if the main status is ONLINE or NOT_CONFIGURED
				switch (deviceInternal.getMainStatus().getCode()) {
					case ONLINE:
					case NOT_CONFIGURED:
						// set main status NOT_CONFIGURED_NOT_APPLIED
						newMainStatus = StatusInternal.NOT_CONFIGURED_NOT_APPLIED;
						break;
				}
				break;
			default:
				return;
		}
		// set the configuration ID to the device
		device.setConfigurationID(configurationID);
		// device configuration change
		if (deviceInternal.isVisible()) {
			// store device
			apiDeviceManager.getApiDeviceStorage().storeDevice(device);
			// device configuration change
			deviceManager.deviceConfigurationChanged(deviceInternal);
			if (newMainStatus != null) {
				// set main status
				deviceManager.setMainStatus(deviceInternal, newMainStatus);
			}
		}
	}
	/**
	 * Applies the same result and configuration ID to the whole tree, parent first, then each
	 * child recursively.
	 */
	public void configured(ComplexHomeDeviceImpl device, ConfigurationID configurationID, int configuredResult) {
		configured(device.getDevice(), configurationID, configuredResult);
		
		ComplexHomeDeviceImpl[] children = (ComplexHomeDeviceImpl[]) device.getChildHomeDevices();
		if (children == null) {
			return;
		}
		
		for (int i = 0; i < children.length; i++) {
			configured(children[i], configurationID, configuredResult);
		}
	}
	
	/**
	 * Reads the admin field once so a concurrent removedService clearing it cannot cause a null
	 * dereference between the check and the call.
	 */
	private boolean hasNewConfiguration(ConfigurationID oldConfigurationID) {
		HomeDeviceConfigAdmin homeDeviceConfigAdmin = this.homeDeviceConfigAdmin;
		return homeDeviceConfigAdmin != null && homeDeviceConfigAdmin.hasNewConfiguration(oldConfigurationID);
	}
	
	//********************************************************** getters
	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}
	
	public HomeDeviceConfigAdmin getHomeDeviceConfigAdmin() {
		return homeDeviceConfigAdmin;
	}
	//********************************************************** end of getters
}
