/*
 * Applies camera configuration changes by turning each one into a property map and passing it to
 * the HomeDeviceSpi given at construction. Credential and address updates build small maps and
 * route them through updateCameraProperties. That makes the SPI call the single point where
 * changes leave this class.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.da.items.Configuration;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of Configuration interface
 * 
 */
public class ConfigurationImpl extends CameraMetaDeviceClass implements Configuration{
	

	/**
	 * Names published by getOperationNames; the array itself is returned, not a copy, so a caller
	 * could alter it.
	 */
	String[] prop = new String[]{
		"updateCameraProperties",
		"updateCameraCredentials",
		"updateCameraAddress"
	};

	private HomeDeviceSpi homeDeviceSpi;
	
	public ConfigurationImpl(HomeDeviceSpi spi) {
		this.homeDeviceSpi = spi;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.Configuration#updateCameraProperties(java.util.Map)
	 */
	public void updateCameraProperties(Map<String, String> properties) {

		homeDeviceSpi.updateProperties(properties);
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.Configuration#updateCameraCredentials(java.lang.String, java.lang.String)
	 */
	public void updateCameraCredentials(String user, String password) {
		
		// Null credentials become empty strings, so both the user and password keys are always
		// written to the map.
		if(user == null)
			user = "";
		if(password == null)
			password = "";
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("user", user);
		map.put("password", password);
		updateCameraProperties(map);
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.Configuration#updateCameraAddress(java.lang.String)
	 */
	public void updateCameraAddress(String address) {
		
		// Unlike the credentials, a null address is rejected rather than defaulted.
		if(address == null)
			throw new IllegalArgumentException("Invalid address");
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("address", address);
		updateCameraProperties(map);
	}

	/**
	 * @see com.zalnoren.mbs.services.da.items.DeviceClass#getDeviceClass()
	 */
	public String getDeviceClass() {
		return Configuration.class.getName();
	}
	public String[] getOperationNames() {
		return prop;
	}

}
