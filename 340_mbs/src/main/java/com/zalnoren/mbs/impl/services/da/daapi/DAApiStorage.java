/*
 * Presents the DA API device storage and configuration storage as one Storage under the root name
 * "DA_API". Both parts share the same DB, core and lock, and setDB hands the DB to each of them.
 * load runs the device-admin load and then, only if that returned false, the configuration load,
 * which needs the configuration manager set through setApiConfigurationManager beforehand.
 */
package com.zalnoren.mbs.impl.services.da.daapi;

import com.zalnoren.mbs.impl.services.da.daapi.config.DAApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.daapi.config.DAApiConfigurationStorage;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceStorage;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.services.db.DB;

import java.util.HashMap;

public class DAApiStorage implements Storage {

	/**
	 * Root name reported by getRoot for this storage.
	 */
	public static final String ROOT = "DA_API";

	private DAApiDeviceStorage apiDeviceStorage;
	/**
	 * Set after construction by DAApiManager.init, not in the constructor; it is null until then.
	 */
	private DAApiConfigurationManager apiConfigurationManager;
	private DAApiConfigurationStorage apiConfigurationStorage;

	public DAApiStorage(final DACore da, final DAPropertyManager propertyManager, final Object lock) {
		apiDeviceStorage = new DAApiDeviceStorage(da, propertyManager, lock);
		apiConfigurationStorage = new DAApiConfigurationStorage(da, lock);
	}

	public void setApiConfigurationManager(final DAApiConfigurationManager apiConfigurationManager) {
		this.apiConfigurationManager = apiConfigurationManager;
	}

	public void setDB(final DB db) {
		apiDeviceStorage.setDB(db);
		apiConfigurationStorage.setDB(db);
	}

	public String getRoot() {
		return ROOT;
	}

	/**
	 * Only the device storage takes part in synchronizing the device maps; configuration storage
	 * is not involved.
	 */
	public void synchronizeDB(final HashMap<String, ExternalizableDeviceInternal21> extDeviceInternals, final HashMap<String, ExternalizableHomeDeviceSpi19> extDeviceSpis) throws Throwable {
		apiDeviceStorage.synchronizeDB(extDeviceInternals, extDeviceSpis);
	}

	public boolean load(final DeviceManager deviceManager) {
		// The short-circuit or means the configuration load runs only when loadDeviceAdmin returns
		// false; the result is true if either call returns true. The deviceManager argument is not
		// used here.
		return apiDeviceStorage.loadDeviceAdmin() || apiConfigurationStorage.loadConfigurations(apiConfigurationManager);
	}

	public DAApiDeviceStorage getApiDeviceStorage() {
		return apiDeviceStorage;
	}

	public DAApiConfigurationStorage getApiConfigurationStorage() {
		return apiConfigurationStorage;
	}

}
