package com.zalnoren.mbs.services.peripheral.spi;

import com.zalnoren.mbs.services.peripheral.DriverException;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Common interface for any installer. In addition to extensible functionality
 * DriverInstaller extends the ElementInfoProvider interface for getting
 * information e.g. whether an element (MBS artifact) is started, etc.
 * 
 */

@ConsumerType
public interface DriverInstaller extends ElementInfoProvider {
	/**
	 * This method is used to install a driver represented by the
	 * PeripheralDescriptor(passed as an argument).
	 * 
	 * @param desc
	 *            PeripheralDescriptor available for that moment. It contains
	 *            necessary information to install the desired driver form it's
	 *            .dpk file.
	 * @throws DriverException
	 *             one of its inherited exceptions if something goes wrong
	 */

	public void installDriver(PeripheralDescriptor desc)
			throws DriverException;

	/**
	 * This method is used to uninstall a driver represented by the
	 * PeripheralDescriptor(passed as an argument).
	 * 
	 * @param desc
	 *            PeripheralDescriptor available for that moment. It contains
	 *            necessary information to uninstall the desired driver form its
	 *            .dpk file.
	 * @throws DriverException
	 *             one of its inherited exceptions if something goes wrong
	 */

	public void uninstallDriver(PeripheralDescriptor desc)
			throws DriverException;

	/**
	 * This method is invoked by the PeripheralAdmin when a driver has a
	 * notification for an update. It gives the possibility to the installer to
	 * stop the driver(it's a good practice to stop it for the time when it is
	 * updated) then update it and start it again. This method requires a
	 * PeripheralDescriptor as an argument which contains an updated dpk file in
	 * it's input stream.
	 * 
	 * @param desc
	 *            PeripheralDescriptor available for that moment.
	 * @throws DriverException
	 *             one of its inherited exceptions if something goes wrong
	 */

	public void updateDriver(PeripheralDescriptor desc)
			throws DriverException;

	/**
	 * This method is used to start a driver represented by the
	 * PeripheralDescriptor(passed as an argument).
	 * 
	 * @param desc
	 *            PeripheralDescriptor available for that moment. It contains
	 *            necessary information to start the desired driver.
	 * @throws DriverException
	 *             one of its inherited exceptions if something goes wrong
	 */

	public void startDriver(PeripheralDescriptor desc) throws DriverException;

	/**
	 * This method is used to stop a driver represented by the
	 * PeripheralDescriptor(passed as an argument).
	 * 
	 * @param desc
	 *            PeripheralDescriptor available for that moment. It contains
	 *            necessary information to stop the desired driver.
	 * @throws DriverException
	 *             one of its inherited exceptions if something goes wrong
	 */

	public void stopDriver(PeripheralDescriptor desc) throws DriverException;

	/**
	 * Reports whether a newer driver than the installed one can be obtained for the descriptor.
	 * Callers that get true are expected to follow with updateDriver using the same descriptor,
	 * which then carries the updated dpk in its input stream. Like the other methods here,
	 * problems surface as a DriverException rather than as false, so false only means no update
	 * was found. Implementations sit behind a ConsumerType interface, so adding methods here
	 * breaks every existing installer and needs a major version change of the package.
	 */
	boolean isDriverUpdateAvailable(PeripheralDescriptor desc)
			throws DriverException;

	/**
	 * Used to check if a driver is installed or not
	 * 
	 * @param pd
	 *            PeripheralDescriptor available for that moment. It contains
	 *            necessary information to search for the desired driver.
	 * @return true or false depending on the driver is installed.
	 * @throws DriverException
	 *             one of its inherited exceptions if something goes wrong
	 */

	public boolean isDriverAvailable(PeripheralDescriptor pd)
			throws DriverException;
}
