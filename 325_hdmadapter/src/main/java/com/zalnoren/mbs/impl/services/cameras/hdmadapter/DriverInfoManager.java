package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.DriverInfo;

/**
 * This class instantiate DriverInfo objects from input filter of vendor and version
 * and generates DriverInfo keys
 * 
 */
final class DriverInfoManager {

	private CameraAdapter adapter;
	
	public DriverInfoManager(CameraAdapter adapter) {
		this.adapter = adapter;
	}
	
	/** 
	 * Provides the set of existing DriverInfo keys reported by the back-end system
	 * 
	 * @return List of existing DriverInfo keys
	 */		
	public String[] getDriverInfoKeys() {
		CamerasManager cm = adapter.getCamerasManager();
		if (cm == null) {
			// With no CamerasManager, an empty array is returned rather than null.
			return new String[] {};
		}
		DriverInfo[] driverInfos = cm.getDriverInfos();
		if (driverInfos == null || driverInfos.length == 0) {
			return new String[] {};
		}

		String[] driverInfoKeys = new String[driverInfos.length];
		for (int i = 0; i < driverInfos.length; i++) {
			driverInfoKeys[i] = generateKey(driverInfos[i]);
		}
		return driverInfoKeys;
	}

    /** 
     * Returns a DriverInfo object associated with this key
     * 
     * @param driverInfoKey The DriverInfo key
     * 
     * @return The DriverInfo information
     */		
	public DriverInfo getDriverInfo(String driverInfoKey) {
		// A null key gives null; a key without parentheses makes DriverInfoImpl throw
		// IllegalArgumentException.
		if (driverInfoKey == null) {
			return null;
		}
		return new DriverInfoImpl(driverInfoKey);
	}
	
	/*
	 * Generates DriverInfo key from specified DriverInfo object
	 */
	static String generateKey(DriverInfo driverInfo) {
		String vendor = driverInfo.getVendor();
		if (vendor == null) {
			vendor = "UnknownVendor";
		}
		String version = driverInfo.getVersion();
		if (version == null) {
			version = "UnknownVersion";
		}
		return vendor + '(' + version + ')';
	}

}
