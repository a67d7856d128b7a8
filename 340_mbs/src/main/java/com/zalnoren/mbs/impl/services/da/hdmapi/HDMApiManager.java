/*
 * Assembles and drives the HDM API layer of DA. The constructor builds the log, storage, loader,
 * events, device, configuration, hook and zone components, hands most of them the same DACore and
 * shared lock, and installs an HDMApiMulticastManager in the given MulticastManager. Callers then
 * use init, open and registerServices in that order, and later unregisterServices and close, while
 * the getters expose the components to the rest of DA. Within this class the lock guards the two
 * service registration fields, which registerServices sets only while DACore is not closed.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.config.HDMApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceEventCreator;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceEventCreatorImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.HookManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.loader.HDMApiLoaderManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HDMApiMulticastManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneEventCreator;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneEventCreatorImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.ZoneConfigurationManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.ZoneManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.ApiEventsManager;
import com.zalnoren.mbs.impl.services.da.internal.ApiManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.devices.ApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.loader.ApiLoaderManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.ApiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.multicast.MulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneAdmin;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class HDMApiManager implements ApiManager {

	private DACore da;
	private HDMApiLog apiLog;
	private HDMApiStorage apiStorage;
	private HDMApiDeviceManager apiDeviceManager;
	private HDMApiLoaderManager apiLoaderManager;
	private HDMApiEventsManager apiEventsManager;
	private HDMApiConfigurationManager apiConfigurationManager;
	private HookManager hookManager;
	private ZoneManager zoneManager;
	private ZoneConfigurationManager zoneConfigurationManager;
	
	/**
	 * Chosen by createEventCreators during init, so both are null until init runs.
	 */
	private HomeDeviceEventCreator deviceEventCreator;
	private HomeZoneEventCreator zoneEventCreator;
	
	/**
	 * Set only by registerServices while DA is still open and cleared by unregisterServices, in
	 * both cases under lock.
	 */
	private ServiceRegistration homeDeviceAdminReg;
	private ServiceRegistration homeZoneAdminReg;
	
	/**
	 * Shared monitor, also handed to the storage and several managers in the constructor.
	 */
	private Object lock;

	/**
	 * Construction follows dependencies: the loader manager exists before the device manager takes
	 * its loader, the device manager before the configuration and zone managers, the storage
	 * before the zone manager takes its zone storage, and the zone manager before the zone
	 * configuration and multicast managers.
	 */
	public HDMApiManager(Activator activator, BundleContext bc, DACore da, MulticastManager multicastManager, CorePoolManager poolManager, Object lock) {
		this.da = da;
		this.lock = lock;
		apiLog = new HDMApiLog(LogInternal.log);
		apiStorage = new HDMApiStorage(da, lock);
		apiLoaderManager = new HDMApiLoaderManager();
		apiEventsManager = new HDMApiEventsManager();
		apiDeviceManager = new HDMApiDeviceManager(activator, bc, da, this, apiLoaderManager.getApiLoader(null), apiStorage, lock);
		apiConfigurationManager = new HDMApiConfigurationManager(activator, da, apiDeviceManager, apiStorage, lock);
		hookManager = new HookManager(activator, poolManager);
		zoneManager = new ZoneManager(activator, bc, apiStorage.getZoneStorage(), da, this, apiDeviceManager, multicastManager, poolManager, lock);
		zoneConfigurationManager = new ZoneConfigurationManager(activator, da, zoneManager, poolManager);
		
		multicastManager.setApiMulticastManager(new HDMApiMulticastManager(zoneManager));
	}

	/**
	 * Storage is created before the zone and configuration managers, so it gets these
	 * back-references here; HDMApiStorage.load reads them and needs init to have run.
	 */
	public void init() {
		apiStorage.setZoneManager(zoneManager);
		apiStorage.setApiConfigurationManager(apiConfigurationManager);
		apiConfigurationManager.init(da.getDeviceManager());
		createEventCreators();
	}

	private void createEventCreators() {
		// Security creators are tried only when both the platform check and DACore's flag are
		// true. Any Throwable from either constructor, such as SecurityEvent failing to load,
		// replaces both with plain creators, so device and zone creators are always of the same
		// kind.
		if (BaseSecurity.hasSecurity() && DACore.isSecurityEnabled) {
			try {
				deviceEventCreator = new HomeDeviceSecurityEventCreatorImpl();
				zoneEventCreator = new HomeZoneSecurityEventCreatorImpl();
			} catch (Throwable t) {
				// use default creator without security
				deviceEventCreator = new HomeDeviceEventCreatorImpl();
				zoneEventCreator = new HomeZoneEventCreatorImpl();
			}
		} else {
			deviceEventCreator = new HomeDeviceEventCreatorImpl();
			zoneEventCreator = new HomeZoneEventCreatorImpl();
		}
	}

	/**
	 * Opens configuration trackers, hook trackers and event configuration in sequence, logging
	 * each step's time only when LogInternal.hasMeasurements is set.
	 */
	public void open(BundleContext bc, long startTime[]) {
		apiConfigurationManager.open(bc);
		if (LogInternal.hasMeasurements) {
			HDMApiLog.measureInit(startTime, "Open tracker on HomeDeviceConfigAdmin took: ");
		}
		zoneConfigurationManager.open(bc);
		if (LogInternal.hasMeasurements) {
			HDMApiLog.measureInit(startTime, "Open tracker on HomeZoneConfigAdmin took: ");
		}
		hookManager.open(bc, da, this, apiDeviceManager);
		// The zone validate hook tracker is taken from hookManager only after hookManager.open and
		// then given to the zone manager.
		zoneManager.setZoneValidateHookTracker(hookManager.getHomeZoneValidateHookTracker());
		if (LogInternal.hasMeasurements) {
			HDMApiLog.measureInit(startTime, "Open trackers on hooks took: ");
		}
		zoneManager.openEventsConfig(bc);
		if (LogInternal.hasMeasurements) {
			HDMApiLog.measureInit(startTime, "Process OSGi configuration for home zone events took: ");
		}
		apiDeviceManager.openEventsConfig(bc);
		if (LogInternal.hasMeasurements) {
			HDMApiLog.measureInit(startTime, "Process OSGi configuration for HomeDevice events took: ");
		}
	}

	/**
	 * The zone manager itself serves as HomeZoneAdmin; both services are registered without
	 * properties, and timing is logged whenever startTime is non-null rather than by the
	 * measurement flag.
	 */
	public void registerServices(BundleContext bc, long startTime[]) {
		HomeDeviceAdmin deviceAdminService = apiDeviceManager.getHomeDeviceAdmin();
		HomeZoneAdmin zoneAdminService = zoneManager;
		ServiceRegistration homeDeviceAdminReg, homeZoneAdminReg;
		try {
			homeDeviceAdminReg = bc.registerService(HomeDeviceAdmin.class.getName(), deviceAdminService, null);
			if (startTime != null) {
				HDMApiLog.measureInit(startTime, "Register service HomeDeviceAdmin took: ");
			}
			if (HDMApiLog.getDebugDevices()) {
				HDMApiLog.debugDevices("Service HomeDeviceAdmin is registered");
			}
			homeZoneAdminReg = bc.registerService(HomeZoneAdmin.class.getName(), zoneAdminService, null);
			if (startTime != null) {
				HDMApiLog.measureInit(startTime, "Register service HomeZoneAdmin took: ");
			}
			if (HDMApiLog.getDebugZones()) {
				HDMApiLog.debugZones("Service HomeZoneAdmin is registered");
			}
		} catch (IllegalStateException ex) {
			return;
		}
		// Registration runs outside the lock and the closed flag is checked under it, so either
		// unregisterServices can later find the stored registrations or, if DA closed first, they
		// are removed just below.
		synchronized (lock) {
			if (!da.isClosed()) {
				this.homeDeviceAdminReg = homeDeviceAdminReg;
				this.homeZoneAdminReg = homeZoneAdminReg;
				return;
			}
		}
		// Close has been called meanwhile. Unregister registered services
		try { // Note: unregister() call should not be a sync point but be similar to register()
			homeDeviceAdminReg.unregister();
			homeZoneAdminReg.unregister();
		} catch (Throwable t) {  // should not get exception
		}
	}

	/**
	 * Takes and clears both fields under lock, then unregisters outside it, so a repeated or
	 * concurrent call sees null and each stored registration is unregistered once; HomeZoneAdmin
	 * goes before HomeDeviceAdmin.
	 */
	public void unregisterServices() {
		ServiceRegistration homeZoneAdminReg;
		ServiceRegistration homeDeviceAdminReg;
		synchronized (lock) {
			homeZoneAdminReg = this.homeZoneAdminReg;
			homeDeviceAdminReg = this.homeDeviceAdminReg;
			this.homeZoneAdminReg = null;
			this.homeDeviceAdminReg = null;
		}
		if (homeZoneAdminReg != null) {
			homeZoneAdminReg.unregister();
		}
		if (homeDeviceAdminReg != null) {
			homeDeviceAdminReg.unregister();
		}
	}

	/**
	 * Closes the hook, zone and both configuration managers in that order; service registrations
	 * are left to unregisterServices.
	 */
	public void close() {
		hookManager.close();
		zoneManager.close();
		apiConfigurationManager.close();
		zoneConfigurationManager.close();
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

	/**
	 * This layer supplies no mapping manager, so callers receive null.
	 */
	public ApiMappingManager getApiMappingManager() {
		return null;
	}

	public ApiLoaderManager getApiLoaderManager() {
		return apiLoaderManager;
	}

	public ApiEventsManager getApiEventsManager() {
		return apiEventsManager;
	}

	public HDMApiConfigurationManager getApiConfigurationManager() {
		return apiConfigurationManager;
	}
	
	public HomeDeviceEventCreator getHomeDeviceEventCreator() {
		return deviceEventCreator;
	}

	public HomeZoneEventCreator getHomeZoneEventCreator() {
		return zoneEventCreator;
	}

	public HookManager getHookManager() {
		return hookManager;
	}
	
	public ZoneManager getZoneManager() {
		return zoneManager;
	}

}
