/*
 * Configuration item with no properties and a single operation, updateAddress, which passes a new
 * IP address to the ONVIF device and reports ONVIF failures as IOException.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;
import com.zalnoren.mbs.services.onvif.da.items.Configuration;

import java.io.IOException;

public class ConfigurationImpl extends DeviceClassObjectSpiImpl implements Configuration {
	
	static final String SERVICE_ID = "Configuration";
	
	private static final String[] PROPERTIES = new String[]{};

	private static final String[] OPERATIONS = new String[] {
		"updateAddress"
		};

	/*
	 * Used internally.
	 */
	private OnvifDevice onvifDevice;
	
	/**
	 * Creates the configuration item for the given ONVIF device.
	 */
	ConfigurationImpl(OnvifDevice onvifDevice) {
		// The type is passed as null, so metadata lookups in the base class use a null type.
		super(Configuration.class.getName(), PROPERTIES, OPERATIONS, null);
		
		// The check follows the super call because Java requires the constructor call first; a
		// null device therefore fails construction.
		if (onvifDevice == null) {
			throw new IllegalStateException(
					"OnvifDevice must be set before this operation");
		}
		this.onvifDevice = onvifDevice;
	}


	@Override
	public String getServiceId() {
		return SERVICE_ID;
	}

	@Override
	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		super.setCustomHomeDeviceSpi(customHomeDevice);
	}

	public void updateAddress(String ipAddress) throws IOException {
		if (ipAddress == null) {
			throw new NullPointerException("IP address is null.");
		}		
		try {
			onvifDevice.update(ipAddress);
		} catch (OnvifException e) {
			// The OnvifException is kept as the cause of the IOException.
			throw new IOException(e);
		}
	}

}
