package com.zalnoren.mbs.impl.services.cameras.commands;

import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.util.hash.HashIntObjNS;

/**
 * Stores the currently registered camera drivers
 */
public final class CamerasDriversCache {

	/** the camera manager that stores the camera drivers */
	private CamerasManager camerasManager;

	/*
	 * camera drivers are cached as a hash with key driver ID and value driver
	 * info; it is refreshed on every access to keep the objects in sync
	 */
	private HashIntObjNS driversCache;

	/**
	 * Eleven is only the starting capacity of the table.
	 */
	public CamerasDriversCache(CamerasManager camerasManager) {
		this.camerasManager = camerasManager;
		this.driversCache = new HashIntObjNS(11);
	}

	/**
	 * @return an array containing the IDs of the registered camera drivers or null
	 *         if no drivers are registered
	 */
	public int[] getDriverIndices() {
		// The cache is rebuilt on every call, so indices can shift between calls when drivers come
		// and go.
		refreshDriversCache();

		int driversCount = driversCache.size();
		if (0 == driversCount) {
			return null;
		}

		int[] driverIndices = new int[driversCount];
		// Empty slots in the table have null values and are skipped; j counts only the filled
		// ones.
		for(int i = 0, j = 0; i < driversCache.keys.length; i++) {
			if (null != driversCache.values[i]) {
				driverIndices[j++] = driversCache.keys[i];
			}
		}

		return driverIndices;
	}

	/**
	 * Gets driver info like name, version, vendor, etc. for the camera driver
	 * specified by driverIndex
	 *
	 * @param driverIndex the index (ID) of the specified camera driver
	 * @return the {@link DriverInfo} for the driver or null if the specified driver
	 *         doesn't exist
	 */
	public DriverInfo getDriver(int driverIndex) {
		refreshDriversCache();

		// Gives null for an index outside the current driver list.
		return (DriverInfo) driversCache.get(driverIndex);
	}

	/**
	 * Reloads the registered camera drivers and updates the drivers cache
	 */
	private void refreshDriversCache() {
		// Clearing first means that a null from getDriverInfos leaves the cache empty.
		this.driversCache.removeAll();

		DriverInfo[] driverInfos = camerasManager.getDriverInfos();
		if(null == driverInfos) {
			return;
		}

		for(int i = 0; i < driverInfos.length; i++) {
			// Driver IDs are the array positions, for example the third driver returned gets ID 2,
			// so an ID is valid only until the driver list changes.
			driversCache.put(i, driverInfos[i]);
		}
	}

}
