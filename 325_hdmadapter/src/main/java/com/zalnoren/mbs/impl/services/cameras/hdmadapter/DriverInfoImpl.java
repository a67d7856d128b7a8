package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.DriverInfo;

/**
 * DriverInfo implementation used to represent the vendor and version information about
 * the back-end camera drivers
 * 
 */
public class DriverInfoImpl implements DriverInfo {

	private final String vendor;
	private final String version;

	DriverInfoImpl(String vendor, String version) {
		this.vendor = vendor;
		this.version = version;
	}
	
	/**
	 * Parses a key of the form vendor(version), as produced by toString or
	 * DriverInfoManager.generateKey; for "Acme(1.2)" vendor is "Acme" and version is "1.2".
	 */
	DriverInfoImpl(String driver) {
		int openIndex = driver.indexOf("(");
		int closeIndex = driver.indexOf(")");
		// Either parenthesis missing gives IllegalArgumentException; text after the first ")" is
		// ignored.
		if (openIndex == -1 || closeIndex == -1) {
			throw new IllegalArgumentException("Invalid driver info: " + driver);
		}
		vendor = driver.substring(0, openIndex);
		version = driver.substring(openIndex + 1, closeIndex);
	}

	/*
	 * @see com.zalnoren.mbs.services.cameras.DriverInfo#getVendor()
	 */
	public String getVendor() {
		return vendor;
	}

	/*
	 * @see com.zalnoren.mbs.services.cameras.DriverInfo#getVersion()
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns (vendor + '(' + version + ')') string representation of the object
	 */
	public String toString() {
		return vendor + '(' + version + ')';
	}
	
}
