package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverException;
import com.zalnoren.mbs.services.peripheral.DriverInfo;

/**
 * Delegate for the low-level driver operations.
 *
 */
public interface DriverInfoDelegate {
	/**
	 * returns status of the driver, specified by <code>DriverInfo</code> instance.
	 * @param driverInfo the driver for which to return status
	 * @return the status of the driver
	 */
	public int getStatus(DriverInfoImpl driverInfo);
	
	/**
	 * returns the runtime version of the given sub-driver.
	 * @param elInfo the sub-driver (element) for which to return version;
	 * @return the runtime version of the given sub-driver
	 */
	public String getRuntimeVersion(DriverElementInfo elInfo);
	/**
	 * installs the driver
	 * @param driverInfo the <code>DriverInfo</code> object for which install occurs
	 * @throws DriverException for errors that occur during the driver installation
	 */
	public void install(DriverInfo driverInfo) throws DriverException;

	/**
	 * uninstalls the driver
	 * @param driverInfo the <code>DriverInfo</code> object for which uninstall occurs
	 * @throws DriverException for errors that occur during the driver uninstall
	 */
	public void uninstall(DriverInfo driverInfo) throws DriverException;

	/**
	 * updates the driver
	 * @param driverInfo the <code>DriverInfo</code> object for which update occurs
	 * @throws DriverException for errors that occur during the driver update
	 */
	public void update(DriverInfo driverInfo) throws DriverException;

	/**
	 * starts the driver 
	 * @param driverInfo the <code>DriverInfo</code> object for which start occurs
	 * @throws DriverException for errors that occur during the driver start
	 */
	public void start(DriverInfo driverInfo) throws DriverException;
	/**
	 * stops the driver
	 * @param driverInfo the <code>DriverInfo</code> object for which stop occurs
	 * @throws DriverException for errors that occur during the driver stop
	 */
	public void stop(DriverInfo driverInfo) throws DriverException;

	/**
	 * return true if the driver is available, otherwise returns false
	 * @param driverInfo the <code>DriverInfo</code> object for which availability check occurs
	 * @throws DriverException if exception occurs during an availability check
	 */
	public boolean isDriverAvailable(DriverInfo driverInfo) throws DriverException;

	/**
	 * return true if driver update available, otherwise returns false
	 * @param driverInfo the <code>DriverInfo</code> object for which availability check occurs 
	 * @throws DriverException if exception occurs during an availability check
	 */
	public boolean isDriverUpdateAvailable(DriverInfo driverInfo) throws DriverException;
}
