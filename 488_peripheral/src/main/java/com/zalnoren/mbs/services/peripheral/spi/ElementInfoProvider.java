package com.zalnoren.mbs.services.peripheral.spi;

import com.zalnoren.mbs.services.peripheral.DriverElementInfo;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Interface used for getting information for different elements, like drivers
 * started, the driver version of a specific element, etc. It exists an instance
 * of it in each instance of DriverInstaller.
 * 
 */

@ConsumerType
public interface ElementInfoProvider {
	/**
	 * Returns a Map where the keys are the DriverElementInfo, and the values
	 * represent versions of these elements.
	 * 
	 * @param infos
	 *            DriverElementInfo array , whose contains the elements for
	 *            which is necessary to get information
	 * @return map of the elements to their versions
	 */

	public Map getDriverElementsVersions(DriverElementInfo[] infos);

	/**
	 * Returns a string representation of the version of the input elements info
	 * 
	 * @param info
	 *            DriverElementInfo , which the version is needed from
	 * @return version an artifact
	 */

	public String getDriverElementVersion(DriverElementInfo info);

	/**
	 * Returnes whether the element represented with its DriverElementInfo is
	 * started or not
	 * 
	 * @param info
	 *            DriverElementInfo , whose started flag is searched for
	 * @return true if the element is started and false if the element is not
	 *         started
	 */

	public Boolean isDriverElementStarted(DriverElementInfo info);

	/**
	 * Sets the main PeripheralAdminSpi for a specific element whose role is to
	 * return plain information about this element
	 * 
	 * @param aspi
	 *            PeripheralAdminSpi
	 */

	public void setPeripheralAdminSpi(PeripheralAdminSpi aspi);
}
