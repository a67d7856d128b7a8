/*
 * Represents a device found during discovery. Address and MAC are held directly, and every other
 * attribute is looked up by key in the Properties object given at construction. Getters therefore
 * return null when a key is absent, and the Properties must not be null.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.OnvifDiscoveredDevice;

import java.util.Properties;

/**
 * A concrete implementation of the {@link OnvifDiscoveredDevice}
 * interface which represents found ONVIF device. 
 */
public class OnvifDiscoveredDeviceImpl implements OnvifDiscoveredDevice {
	/**
	 * The only key constant visible outside this class; the other keys below are private.
	 */
	public static final String URN = "URN";

	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String VENDOR = "vendor";
	private static final String MODEL = "hardware";
	private static final String PROFILE = "Profile";
	
	private String address;
	private String mac;
	private Properties properties;
	
	public OnvifDiscoveredDeviceImpl(String address, String mac, Properties properties) {
		this.address = address;
		this.mac = mac;
		this.properties = properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAddress() {
		return address;
	}

	public String getUrn() {
		return properties.getProperty(URN);
	}
	
	public String getMac() {
		return mac;
	}
	
	public String getType() {
		return properties.getProperty(TYPE);
	}

	/**
	 * Falls back to the name entry only when the vendor entry is absent. With no vendor and name
	 * set to X, this returns X; with both set, the vendor wins.
	 */
	public String getScopeName() {
		String vendor = properties.getProperty(VENDOR);
		if (vendor == null) {
			return properties.getProperty(NAME);
		}
		return vendor;
	}

	public String getScopeHardware() {
		return properties.getProperty(MODEL);
	}

	public String getScopeProfile() {
		return properties.getProperty(PROFILE);
	}

	@Override
	public String toString() {
		return "Address=" + address + ", MAC=" + getMac() +
				", Name=" + getScopeName() + ", Hardware=" + getScopeHardware() + ", Profile=" + getScopeProfile() + "";
	}
}
