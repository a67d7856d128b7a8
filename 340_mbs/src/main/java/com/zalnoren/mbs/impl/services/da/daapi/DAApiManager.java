/*
 * Wires together the DA API layer: one instance each of log, storage, loader, events, FIM, device,
 * mapping and configuration managers, built in dependency order and then exposed through getters
 * to the rest of the DA core. The constructor creates objects only; init must run next, because it
 * hands the configuration manager to storage and starts the configuration and mapping managers
 * against the core's device manager. open and registerServices each do one step of startup and,
 * when measurements are on, record its timing in the shared time array. close shuts down only the
 * FIM manager.
 */
package com.zalnoren.mbs.impl.services.da.daapi;

import com.zalnoren.mbs.impl.services.da.daapi.config.DAApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.loader.DAApiLoaderManager;
import com.zalnoren.mbs.impl.services.da.daapi.mapping.DAApiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.ApiManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.config.ApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.devices.ApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.loader.ApiLoaderManager;

import org.osgi.framework.BundleContext;

public class DAApiManager implements ApiManager {

	private DACore da;

	private DAApiLog apiLog;
	private DAApiStorage apiStorage;
	private FIMManagerImpl fimManager;
	private DAApiDeviceManager apiDeviceManager;
	private DAApiLoaderManager apiLoaderManager;
	private DAApiEventsManager apiEventsManager;
	private DAApiConfigurationManager apiConfigurationManager;
	private DAApiMappingManager apiMappingManager;

	/**
	 * Construction order follows the constructor arguments: storage and the loader manager exist
	 * before the FIM manager, and all three exist before the device manager that receives them,
	 * which exists before the configuration manager that receives it. The same lock object is
	 * passed to storage, device and configuration managers so they synchronize on one monitor.
	 */
	public DAApiManager(final Activator activator, final BundleContext bc, DACore da, DAPropertyManager propertyManager, final Object lock) {
		super();

		this.da = da;

		apiLog = new DAApiLog(LogInternal.log);
		apiStorage = new DAApiStorage(da, propertyManager, lock);
		apiLoaderManager = new DAApiLoaderManager(da.getFIHelper());
		apiEventsManager = new DAApiEventsManager();
		fimManager = new FIMManagerImpl(activator, da, this);
		apiDeviceManager = new DAApiDeviceManager(activator, da, propertyManager, this, apiStorage, fimManager, apiLoaderManager, lock);
		apiMappingManager = new DAApiMappingManager();
		apiConfigurationManager = new DAApiConfigurationManager(bc, da, apiDeviceManager, apiStorage, lock);
	}

	public void init() {
		// Storage is built before the configuration manager exists, so the link is set here;
		// DAApiStorage.load passes this reference to the configuration load, so init must run
		// before storage is loaded.
		apiStorage.setApiConfigurationManager(apiConfigurationManager);

		// The device manager comes from the core at this point, not in the constructor, and both
		// managers are initialised against that same instance.
		DeviceManager deviceManager = da.getDeviceManager();
		apiConfigurationManager.init(deviceManager);
		apiMappingManager.init(deviceManager);
	}

	public void open(BundleContext bc, long[] time) {
		apiConfigurationManager.open();

		// The label passed with the time array is the text recorded for this startup step.
		if (LogInternal.hasMeasurements) {
			DAApiLog.measureInit(time, "Init DA API Configuration Manager took: ");
		}
	}

	public void registerServices(BundleContext bc, long[] time) {
		apiDeviceManager.registerServices();

		if (LogInternal.hasMeasurements) {
			// Times the registration done by the device manager, which this label says covers the
			// DeviceAdmin, device and device item services.
			DAApiLog.measureInit(time, "Register services DeviceAdmin, Devices and Device Items took: ");
		}
	}

	public void unregisterServices() { }

	public void close() {
		fimManager.close();
	}

	public Log getLog() {
		return apiLog;
	}

	public Storage getStorage() {
		return apiStorage;
	}

	public ApiDeviceManager getApiDeviceManager() {
		return apiDeviceManager;
	}

	public ApiLoaderManager getApiLoaderManager() {
		return apiLoaderManager;
	}

	public DAApiEventsManager getApiEventsManager() {
		return apiEventsManager;
	}

	public ApiConfigurationManager getApiConfigurationManager() {
		return apiConfigurationManager;
	}

	public DAApiMappingManager getApiMappingManager() {
		return apiMappingManager;
	}

	public FIMManagerImpl getFIMManager() {
		return fimManager;
	}

}
