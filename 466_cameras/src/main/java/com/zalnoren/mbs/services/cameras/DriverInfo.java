package com.zalnoren.mbs.services.cameras;

/**
 * Represents DriverInfo.
*/
public interface DriverInfo {

	/**
	 * Implement to return a vendor identity for the driver.
	 * @return String -- driver vendor.
	 */
	String getVendor();
	
	/**
	 * Implement to return a version identity for the driver.
	 * @return String -- driver version.
	 */
	String getVersion();
}
