package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.services.device.DeviceManagerEvent;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Device;
import org.osgi.service.device.Driver;
import org.osgi.service.device.DriverLocator;
import org.osgi.service.device.DriverSelector;
import org.osgi.service.device.Match;

/**
 * The implementation of this class uses three types as states after the
 * attempt to find and connect Driver to a newly registered Device:
 *	- DRIVER_MATCH			: The matching is succeeded
 *  	- DRIVER_REFINING		: The Driver has returned an ID for refining
 * 	- DRIVER_DO_NOT_MATCH	: The matching has failed
 */
class DriverFinder implements Runnable {

	/* Driver types for processing */
	private final static int DRIVER_MATCH			= 0;			// Corresponding driver is found	
	private final static int DRIVER_REFINING			= 1;			// Some driver returned a suggested ID for refining
	private final static int DRIVER_DO_NOT_MATCH		= 2;			// The driver is excluded from the tests

	/* The container that stores all Driver and Device instances */
	protected Container container;

	/* The description of the discovered new Device */
	protected Cover deviceCover;

	/* The Device Manager Service Implementation object */
	protected DeviceManager manager;

	/* The collection of excluded Drivers */
	protected Vector excludedDrivers;

	/* Driver's ID required for refining the attachment */
	protected String fixedDriverID;

	/* Used to indicate the new installed Driver within the process
	   of attaching of the Device. This collection stores
         Cover objects for the newly installed Drivers */
	protected Vector newDriversCopy;
	protected Vector newDrivers;

	/* When set, a bundle loaded from a Driver Locator that provides
	   no Driver is uninstalled again. */
	protected static boolean WRONG_UNINSTALL = false;

	protected DriverFinder
	(
		Container container,
		Cover deviceCover,
		DeviceManager manager
	) {
		this.container = container;
		this.deviceCover = deviceCover;
		this.manager = manager;		
	}

	/**
	 * Executes the algorithm for finding a Driver matching some of the 
	 * criteria specified by new Device.
	 */
	public void run() {
		// Register the DriverFinder as currently working on 
		// some Device.
		synchronized (this) {
			container.currentFinder = this;
		}

		// Event type 1 is sent at the start of every search, even when the search ends at once
		// because the device is not IDLE.
		if (DeviceManagerActivator.canSendEvent()) {
			DeviceManagerActivator.sendMessage(
				new DeviceManagerEvent(deviceCover.coverRef,  null, 1));
		}

		try {
			// Check the current state of the device within the DM
			if (deviceCover.getCoverState() != Container.IDLE) {
				return;
			}

			runIt();
		} catch (Throwable e) {
			DeviceManagerActivator.error(
				"Unexpected error while searching for driver", e);
		}

		// Unregister the current DriverFinder from the container	
		synchronized (this) {
			// Cleared only after runIt() has returned, so currentFinder stays set while the nested
			// runIt() calls are running.
			container.currentFinder = null;
		} 
		// Release field objects
		releaseObjects();
	}

	/**
	 * Encapsulates the searching proceadure
	 */
	public void runIt()  {
		// The selected Driver Cover
		Cover driverCover;

		//////////////////////////////////////////////////
		/// Finding Driver inside the new created bundles:
		/// "newDriversCopy".
		//////////////////////////////////////////////////
		if (newDriversCopy != null) {
							
			// Check Device's state with respect to the uninstallation from 
			// another Thread. If the state is UNINSTALLED stop the proceadure.
			if (deviceCover.getCoverState() == Container.UNINSTALLED) {
				// Clean information, remove the state and 
				// remove unused Driver Bundle
				container.deviceUninstalled(deviceCover.coverRef);
				return;
			}

			Enumeration drivers = null;
			// Try to find the driver according to the DriverSelector service.
			DriverSelector driverSelector = container.driverSelector;
			if (driverSelector == null) {
				drivers = newDriversCopy.elements();
				// Obtain the Driver object that is selected by default
				driverCover = getDefaultSelectedDriver(drivers, excludedDrivers);
			} else {
				// Create the table of all possible matches
				Match[] matches = createMatchInstances(newDriversCopy.elements());

				// If there are no any MATCH instances
				if (matches == null) {
				
					// Check whether there are new recently installed Drivers -
					// "newDriver" collection
					synchronized (this) {
						// After checkForNewDrivers() has taken a copy, newDrivers is emptied and
						// dropped, so drivers added later go into a fresh collection and are not
						// tried twice.
						if (checkForNewDrivers()) {
							// Clear collection "newDrivers"
							newDrivers.removeAllElements();
							newDrivers = null;
						}
					}
					
					// Reads the copy taken just above; a non-null value means new drivers arrived
					// during this pass and the search recurses into them instead of giving up.
					if (newDriversCopy != null) {
						// If a new Driver was found try it as well
						runIt();
					} else {

						// If new Drivers do not exist - stop the proceadure which
						// is expected fo finish with success or fails		
						noDriverFound();
					}
					
					return;
				}
				
				// Select the Driver according to the specified DriverSelector
				int index = driverSelector.select(deviceCover.coverRef, matches);
				// The index != -1 test is already implied by index >= 0; any out-of-range value
				// returned by the selector falls back to the default selection.
				if (index >= 0 && index < matches.length && index != -1 ) {
					// Get the Driver object registered with the corresponding MatchImpl object
					driverCover = ((MatchImpl)matches[index]).driverCover;
				} else {
					// Obtain the register Driver that is selected by default
					driverCover = getDefaultSelectedDriver(newDriversCopy.elements(), excludedDrivers);	
				}					
			}

			// Check Driver's Cover
			if (driverCover == null) {
				DeviceManagerActivator.debug(
					NLS.fmt( "[DM] Cannot find driver for Device {0}",
							    deviceCover.pid), null );							
		
				// Check whether there are new recently installed Drivers -
				// "newDriver" collection
				synchronized (this) {
					if (checkForNewDrivers()) {
						// Clear collection "newDrivers"
						newDrivers.removeAllElements();
						newDrivers = null;
					}
				}
					
				if (newDriversCopy != null) {
					// If a new Driver was found try it as well
					runIt();
					return;
				} else {
					// If new Drivers do not exist - stop the proceadure which
					// is expected fo finish with success or fails		
					noDriverFound();
					return;
				}						
			}

			// Try to find the Driver with the current cover appropriate 
			// Check Device's state with respect to the uninstallation 
			// from another Thread. If the state is UNINSTALLED stop the proceadure.
			if (deviceCover.getCoverState() == Container.UNINSTALLED) {
				// Clean information, remove the state and 
				// remove unused Driver Bundle
				container.deviceUninstalled(deviceCover.coverRef);
				return;
			}

			try {
				switch(processDriverCover(driverCover)) {
					case DRIVER_MATCH:
						return;

					case DRIVER_REFINING:
						// The refining pass must skip the new-driver branch and go straight to the
						// lookup by fixedDriverID, which processDriverCover has just set.
						newDriversCopy = null;
						runIt();
						return;

					case DRIVER_DO_NOT_MATCH:
						// Check whether there are new recently installed Drivers -
						// "newDriver" collection
						synchronized (this) {
							if (checkForNewDrivers()) {
								// Clear collection "newDrivers"
								newDrivers.removeAllElements();
								newDrivers = null;
							}
						}

						if (newDriversCopy != null) {
							// If a new Driver was found try it as well
							runIt();
							return;
						}
						break;
				} 
			}
			catch (Throwable e) {
				DeviceManagerActivator.error(
					NLS.fmt( 
					        "[DM] Exception during the attaching of Device {0} to Driver {1}",
						deviceCover.pid,  driverCover.name), e );

				// Check whether there are new recently installed Drivers -
				// "newDriver" collection
				synchronized (this) {
					if (checkForNewDrivers()) {
						// Clear collection "newDrivers"
						newDrivers.removeAllElements();
						newDrivers = null;
					}
				}

				if (newDriversCopy != null) {
					// If a new Driver was found try it as well
					runIt();
					// Set after the recursive call returns, so it only affects this finder's state
					// once the nested search has finished.
					newDriversCopy = null;
					return;
				} else {

					// If new Drivers do not exist - stop the proceadure which
					// is expected fo finish with success or fails	
					noDriverFound();
					return;						
				}
			}			
		}

		////////////////////////////////////////////
		/// Attempt to find Driver with a suggested ID
		////////////////////////////////////////////
		Cover driverCoverImpl = null;		
		// fixedDriverID is null on the first pass and on nested passes over new drivers; refining
		// passes set it. Every later pass finds the device already in the ATTACHING state.
		if (fixedDriverID == null) {
			// For the first time processing suggested ID is null thus setting the state of the Device to Attaching
			synchronized(deviceCover) {	
				// The check and the state change share the deviceCover lock, so another thread
				// cannot uninstall the device between them. Any state other than IDLE ends the
				// search without calling noDriverFound(), except ATTACHING, which marks a nested
				// pass that goes on with the search.
				if (deviceCover.getCoverState() == Container.IDLE ) {
					// Check Device's state						
					// Scenario may look like: install Device, install Driver,
					// uninstall Device: here the state will be UNINSTALED. If rgizter
					// again the Device during the uninstalling the Driver we can have
					// deadlock. Thus check whether the state is UNINSTALED!
					deviceCover.setCoverState(Container.ATTACHING);
				} else if (deviceCover.getCoverState() != Container.ATTACHING) {
					return;
				}
			}
		}
		if (fixedDriverID != null) {

			// Looking for an already installed driver
			driverCoverImpl = container.getDriverByID(fixedDriverID);

			// Looking for the drivers that must be installed
			if (driverCoverImpl == null) {
				// The driver is not installed yet. checkLocators may install and start a bundle,
				// and the container is then queried again for a driver registered with this ID.
				if (checkLocators(container.getLocators(), fixedDriverID)) {
					DeviceManagerActivator.info(
						NLS.fmt("[DM] Device driver for ID {0} was found.", 
									fixedDriverID));								
					driverCoverImpl = container.getDriverByID(fixedDriverID);					
				}				
			}
		} else {
			// Step #1: Try to find Driver presentation already registered with the
			// Driver Locator services.
			findAndLoadDrivers(container.getLocators());
		}

		// Check Device's state with respect to the uninstallation from 
		// another Thread. If the state is UNINSTALLED stop the proceadure.
		if (deviceCover.getCoverState() == Container.UNINSTALLED) {
			// Clean information, remove the state and 
			// remove unused Driver Bundle
			container.deviceUninstalled(deviceCover.coverRef);
			return;
		}

		if (driverCoverImpl != null) {

			// Check the appropriateness of the existing Cover with respect
			// to the unregistration
			synchronized (driverCoverImpl) {
				// The driver may have been uninstalled by another thread after it was looked up,
				// so it is re-checked under its own lock before attach is called.
				if (driverCoverImpl.getCoverState() == Container.UNINSTALLED) {
					driverCoverImpl = null;
				}
			}

			if (driverCoverImpl != null) {
				String driverName = driverCoverImpl.name;
				
				try {
					// Process the Driver
					switch(processDriverCover(driverCoverImpl)) {
						case DRIVER_MATCH:
							// Here the device has been successfully attached to a Driver and 
							// the corresponding Bundle.
							return;
	
						case DRIVER_REFINING:
							newDriversCopy = null;
							runIt();
							return;
						case DRIVER_DO_NOT_MATCH:
							// This falls through to the attachment check below; the refined driver
							// failing does not end the search.
							driverCoverImpl = null;
					} 
				}
				catch (Throwable e) {
					DeviceManagerActivator.error(NLS.fmt(
						"[DM] Exception during the attaching of Device {0} to Driver {1}",
						deviceCover.pid, driverName), e);
					driverCoverImpl = null;
				}
			}
		}

		// Check whether the device was attached before the device manager went down
		// Step #3
		Cover attacher = checkForAttachments();
		if (attacher != null) {
			// Check Device's state with respect to the uninstallation from 
			// another Thread. If the state is UNINSTALLED stop the proceadure.
			synchronized(deviceCover) {
				if (deviceCover.getCoverState() == Container.UNINSTALLED) {	
					// Clean Device information
					container.deviceUninstalled(deviceCover.coverRef);
					return;						
				}				
				// ATTACHED is set under the device lock, so an uninstall happening at the same
				// time either wins and cleans up, or finds the device already attached.
				deviceCover.setCoverState(Container.ATTACHED);
			}
			
			container.attached(deviceCover, attacher);		
			DeviceManagerActivator.info(NLS.fmt("[DM] Attaching of Device {0} to Driver {1} is completed successfully.", deviceCover.pid, attacher.name));
			return;
		}

		// Step #4: Try to find Driver presentation already registered as a service presentations
		// Step 4.1: Analyzes the specified criteria
		synchronized(this) {
			// Drivers that were registered before this point are covered by getAllDrivers() below,
			// so only drivers arriving after this reset count as new.
			newDrivers = null;
		}

		// Step 4.2: Try to find Driver presentation already installed as a service presentations	
		Enumeration drivers = container.getAllDrivers();
		DriverSelector driverSelector = container.driverSelector;
		if (driverSelector == null) {
			// Obtain the default selected Driver
			driverCover = getDefaultSelectedDriver(drivers, excludedDrivers);
		} else {
			// Register all possible Match instances
			Match[] matches = createMatchInstances(drivers);
			if (matches == null) {
				// Here in fact this is the DRIVER_DO_NOT_MATCH state so 
				// we search inside the new bundles
				// To check the recently installed Drivers
				synchronized (this) {
					if (checkForNewDrivers()) {
						// Clear collection "newDrivers"
						newDrivers.removeAllElements();
						newDrivers = null;
					}
				}
				if (newDriversCopy != null) {
					// If a new Driver was found try it as well
					runIt();
				} else {						
					noDriverFound();
				}
				return;
			}
			int index = driverSelector.select(deviceCover.coverRef, matches);

			if (index >= 0 && index < matches.length && index != -1) {

				// Get the selected driver Cover
				driverCover = ((MatchImpl)matches[index]).driverCover;
			} else {

				// If something left with this search and by default
				// trigger the search inside the newly installed
				// Drivers
				synchronized(this) {
					// The selector gave no usable index. Pending new drivers are dropped and a
					// fresh enumeration is used, because the first one was consumed by
					// createMatchInstances.
					newDrivers = null;
				}
				// Obtain the default selected Driver
				driverCover = getDefaultSelectedDriver(container.getAllDrivers(), excludedDrivers);				
			}			
		}
		
		// Process the driverCover instance
		if (driverCover == null) {
			DeviceManagerActivator.info(
				NLS.fmt("[DM] Cannot find driver for Device {0}",	deviceCover.pid));				
			// Check whether there are new recently installed Drivers -
			// "newDriver" collection
			synchronized (this) {
				if (checkForNewDrivers()) {
					// Clear collection "newDrivers"
					newDrivers.removeAllElements();
					newDrivers = null;
				}
			}

			if (newDriversCopy != null) {
				// If a new Driver was found try it as well
				runIt();
			} else {

				// If new Drivers do not exist - stop the proceadure which
				// is expected fo finish with success or fails	
				noDriverFound();						
			}
			return;
		}

		// Check Device's state with respect to the uninstallation from 
		// another Thread. If the state is UNINSTALLED stop the proceadure.
		if (deviceCover.getCoverState() == Container.UNINSTALLED) {
			// Clean information, remove the state and 
			// remove unused Driver Bundle
			container.deviceUninstalled(deviceCover.coverRef);
			return;
		}

		try {
			switch(processDriverCover(driverCover)) {
				case DRIVER_MATCH:
					return;

				case DRIVER_REFINING:
					newDriversCopy = null;
					runIt();
					return;

				case DRIVER_DO_NOT_MATCH:
					// Check whether there are new recently installed Drivers -
					// "newDriver" collection
					synchronized (this) {
						if (checkForNewDrivers()) {
							// Clear collection "newDrivers"
							newDrivers.removeAllElements();
							newDrivers = null;
						}
					}

					if (newDriversCopy != null) {
						// If a new Driver was found try it as well
						runIt();
						return;
					} else {

						// If new Drivers do not exist - stop the proceadure which
						// is expected fo finish with success or fails	
						noDriverFound();
						return;						
					}
			} 
		}
		catch (Throwable e) {
			DeviceManagerActivator.error(
				NLS.fmt( 
				        "[DM] Exception during the attaching of Device {0} to Driver {1}",
					deviceCover.pid,  driverCover.name), e );

			// Check whether there are new recently installed Drivers -
			// "newDriver" collection
			synchronized (this) {
				if (checkForNewDrivers()) {
					// Clear collection "newDrivers"
					newDrivers.removeAllElements();
					newDrivers = null;
				}
			}

			if (newDriversCopy != null) {
				// If a new Driver was found try it as well
				runIt();
				return;
			} else {

				// If new Drivers do not exist - stop the proceadure which
				// is expected fo finish with success or fails	
				noDriverFound();
				return;						
			}
		}
		DeviceManagerActivator.info(
			NLS.fmt("[DM] Cannot find driver for Device {0}",	deviceCover.pid));		
	}

	private boolean checkForNewDrivers() {
		if (newDrivers != null && newDrivers.size() > 0) {
			newDriversCopy = new Vector(newDrivers.size() + 1);
			// Copies newDrivers in reverse order, so the most recently added driver is tried
			// first; the copy is sized one larger than the source, e.g. 3 entries give capacity 4.
			// Must be called while holding this monitor, because other threads can change
			// newDrivers.
			for (int i = newDrivers.size() - 1; i > -1; i--) {
				newDriversCopy.addElement(newDrivers.elementAt(i));
			}
			return true;
		} else {
			// Clearing the copy here is what ends the retry chain: callers test newDriversCopy
			// after this call to decide between another runIt() pass and noDriverFound().
			newDriversCopy = null;
			return false;
		}	
	}

	/**
	 * Returns DRIVER_MATCH, DRIVER_REFINING or DRIVER_DO_NOT_MATCH. A null cover, an uninstalled
	 * driver, an exception from attach, or a device uninstalled during attach all give
	 * DRIVER_DO_NOT_MATCH.
	 */
	private int processDriverCover(final Cover driverCover) {
		if (driverCover == null) {
			return DRIVER_DO_NOT_MATCH;
		}
		
		// Check the current driver Cover's state if it UNISTALLED 
		// skip this
		synchronized (driverCover) {
			if (driverCover.getCoverState() == Container.UNINSTALLED) {
				return DRIVER_DO_NOT_MATCH;
			}
		}
		
		try {
			String suggestion = ((Driver) driverCover.realService).attach(deviceCover.coverRef);
			// A non-null result from attach is a referral to another driver ID. The referring
			// driver is excluded from later default selection so the search cannot return to it.
			if (suggestion != null) {
				// Register the complex Driver as the excluded one
				if (excludedDrivers == null) {
					// Created lazily with capacity 2 and growth step 1, because few referrals are
					// expected.
					excludedDrivers = new Vector(2, 1);
				}
				excludedDrivers.addElement(driverCover);
				// Here the Driver has returned a suggested ID for refining
				fixedDriverID = suggestion;
								
				// Continue the search with the suggested Driver ID				
				DeviceManagerActivator.debug(NLS.fmt(
					"[DM] Refining Driver found for Device {0}. Driver with ID {1} will be searched.", deviceCover.pid, fixedDriverID), null);
				return DRIVER_REFINING; 
			} else {
				// Here the device has been successfully attached to a Driver and 
				// the corresponding Bundle. Finalize the attaching of the Device
				// by setting its state and informing the container about the
				// established connection Device-Driver.
				synchronized(deviceCover) {
					// The uninstall check and the switch to ATTACHED happen under the same device
					// lock, so the container is never told about an attachment to a device that is
					// already uninstalled.
					if (isDeviceUninstalled()) {
						return DRIVER_DO_NOT_MATCH;
					}
					deviceCover.setCoverState(Container.ATTACHED);
				
					container.attached(deviceCover, driverCover);
				
					// Informing the Log that event has passed
					DeviceManagerActivator.info(NLS.fmt("[DM] Attaching of Device {0} to Driver {1} is completed successfully.", deviceCover.pid, driverCover.name));
				}
			} 
		} catch (Throwable e) {
			DeviceManagerActivator.error(NLS.fmt(
				"[DM] Exception during the attaching of Device {0} to Driver {1}",
				deviceCover.pid, driverCover.name), e);
				return DRIVER_DO_NOT_MATCH;
		}	
		return DRIVER_MATCH;
	}

	/**
	 * @return true if the Device is uninstalled, otherwise false
	 */
	private boolean isDeviceUninstalled() {
		// Device's state with respect to the uninstallation from 
		// another Thread. If the state is UNINSTALLED stop the proceadure.
		if (deviceCover.getCoverState() == Container.UNINSTALLED) {
				// Release Device's information from the container here
				container.deviceUninstalled(deviceCover.coverRef);
			return true;
		}	
		return false;	
	}

	/**
	 * Check whether there are Drivers available from some of the 
	 * registered DriverLocators.
	 */
	protected boolean checkLocators(
		Enumeration drLocators,
		String driverID
	) {
		// Whether a Driver with the given ID was installed
		boolean result = false;
		
		if (drLocators != null) {
			while (drLocators.hasMoreElements()) {
				// Skip the locators that are already uninstalled
				final Cover locatorCover = (Cover)drLocators.nextElement();
				synchronized (locatorCover) {
					if (locatorCover.getCoverState() == Container.UNINSTALLED) {
						// The locator is already uninstalled 
						continue;
					}
				}
				
				DriverLocator locator = 
					(DriverLocator)locatorCover.realService;
				Bundle bundle = null;
				try {				
					InputStream in = locator.loadDriver(driverID);
					if (in == null) {
						// A null stream means this locator does not have the driver; the next
						// locator is tried.
						continue;
					}
					bundle = 
						manager.bc.installBundle(driverID, in);
					bundle.start();
				
					// The bundle must have registered the driver by the time start() returns, or
					// it is treated as unusable and uninstalled.
					Cover driverCover = container.getDriverByID(driverID);
					if (driverCover == null) {
						// Remove unused bundle
						try {
							bundle.uninstall();
						} catch (Throwable e) {
							DeviceManagerActivator.error(
								NLS.fmt("[DM] Cannot uninstall bundle for driver with ID {0}",
									driverID), e);
						}
					} else {
						// Set the bundle for automatic uninstallation
						manager.uninstaller.addDriverInstalledByDM(driverID);
						driverCover.setInstalledByDM();
						result = true;
						// Stops at the first locator that succeeds, so the same driver ID is not
						// installed a second time.
						break;
					}
				} catch (Throwable e) {
					DeviceManagerActivator.error(NLS.fmt("Unexpected error while loading driver with ID {0}", 
						driverID), e);
					if (bundle != null) {
						try {
							bundle.uninstall(); 
						} catch (Throwable e1) {}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Calls Device.noDriverFound() and sets the proper state to 
	 * the Device.
	 */
	private void noDriverFound() {
		// Exceptions thrown by the device's own callback are swallowed, so the state reset and the
		// event below still happen.
		try {
			if (deviceCover.realService instanceof Device) {
				((Device)deviceCover.realService).noDriverFound();
			} else {
				DeviceManagerActivator.debug(NLS.fmt("[DM] can't invoke noDriverFound() on device: {0}", deviceCover.realService), null);
			}
		} catch (Throwable t) {
		}

		// Here there is no Driver for this Device or an error
		// has occurred during the attaching.
		synchronized(deviceCover) {
			if (deviceCover.getCoverState() == Container.UNINSTALLED) {
				// Clean Device information
				container.deviceUninstalled(deviceCover.coverRef);
			} else {
				// Going back to IDLE lets a later DriverFinder retry this device, since run()
				// skips devices in any state other than IDLE.
				deviceCover.setCoverState(Container.IDLE);
			}
		}

		if (DeviceManagerActivator.canSendEvent()) {
			DeviceManagerActivator.sendMessage(
				new DeviceManagerEvent(deviceCover.coverRef,  null, 4));
		}
	}

	/**
	 * Select the most appropriate driver from the registered drivres.
	 * It is used in case when there is no registered DriverSelector
	 * services.
	 */
	private Cover getDefaultSelectedDriver(Enumeration drivers, Vector excluded) {
		return DeviceManager.selectDeviceDriver(drivers, deviceCover, excluded);
	}

	/**
	 * Create an array of MatchImpl instances, using the Drivers in the list.
	 */
	private Match[] createMatchInstances(Enumeration drivers) {
		if (drivers == null) {
			return null;
		} else {
			final Vector matches = new Vector(2, 2);
			while (drivers.hasMoreElements()) {
				// Here if the driver is uninstalled do not
				// take it into account
				final Cover driverCover = (Cover) drivers.nextElement();
				
				// Check the current driver Cover's state if it UNISTALLED 
				// skip this
				synchronized (driverCover) {
					if (driverCover.getCoverState() == Container.UNINSTALLED) {
						// The driver is already uninstalled 
						continue;
					}
				}				
				
				MatchImpl match = null;
				try {
					match = new MatchImpl(deviceCover, driverCover);
					
					// Only matches with a positive value are kept; a value of zero or less means
					// the driver is not offered to the selector.
					if (match.getMatchValue() > 0) {
						matches.addElement(match);
					}
				} catch (Throwable e) {
					DeviceManagerActivator.error(
						"[DM] Unexpected error has occurred during driver match",
						e);
				}
			}
			if (matches.size() == 0) {
				// Returns null rather than an empty array. Callers treat null as "no candidates"
				// and never pass an empty array to DriverSelector.select.
				return null;
			} else {
				Match[] toReturn = new Match[matches.size()];
				matches.copyInto(toReturn);
				return toReturn;
			}
		}
	}

	/**
	 * Return the Driver Cover that satisfy one of the criteria 
	 * if it is already attached.
	 */
	protected Cover checkForAttachments() {
		// Needs a device pid and a logger. Without either one, there is no recorded attachment to
		// try.
		if (deviceCover != null && deviceCover.pid != null && manager.logger != null) {
			// Obtain the Driver ID from the Log Module
			String driverID = manager.logger.getDriverID(deviceCover.pid);
			if (driverID != null) {
				// Check whether the Driver exists
				Cover driverCover = container.getDriverByID(driverID);
				if (driverCover != null) {
					
					// Check the current driver Cover's state if it UNISTALLED 
					// skip this
					synchronized (driverCover) {
						if (driverCover.getCoverState() == Container.UNINSTALLED) {
							// The driver is already uninstalled 
							return null;
						}
					}					
					
					try {
						// Check attach the Driver
						String id = ((Driver)driverCover.realService).attach(deviceCover.coverRef);
						// A referral here is not followed. It is treated as no previous
						// attachment, and the normal search continues.
						if (id != null) {
							return null;
						}
						// Unlike processDriverCover, this method does not set the device state;
						// runIt sets ATTACHED after it returns.
						container.attached(deviceCover, driverCover);	
						DeviceManagerActivator.info(
							NLS.fmt("[DM] ATTACHED DRIVER: {0} TO DEVICE: {1} (using log info).", driverCover.name, deviceCover.name));
						return driverCover;
					} catch (Throwable e) {
						DeviceManagerActivator.error("[DM] Error in checkAttacher", e);
						return null;
					}
				}
			}				
		}
		return null;
	}

	/**
	 * Sets all fields to null used for explicit release of the objects.
	 */

	protected void releaseObjects() {
		// manager, newDriversCopy and the other fields are not cleared here.
		container = null;
		deviceCover = null;
		excludedDrivers = null;
		newDrivers = null;
		fixedDriverID = null;
	}

	/**
	 * Finds all Drivers which are presented as installation JAR files
	 * through the Driver Locatores. 
     * This method will install and start new Bundles if some Driver
	 * is found.
	 */
	protected void findAndLoadDrivers(Enumeration drLocators) {

		if (drLocators != null) {
			// Looking for the Driver needed for the Device in each 
			// of the registered drivers locators
			while(drLocators.hasMoreElements()) {	
				
				// Skip the locators that are already uninstalled
				final Cover locatorCover = (Cover)drLocators.nextElement();
				synchronized (locatorCover) {
					if (locatorCover.getCoverState() == Container.UNINSTALLED) {
						// The locator is already uninstalled - try new one
						continue;
					}
				}

				// Another sepsific state for finshing the search is when the device
				// is uninstalled
				synchronized(deviceCover) {
					// Checked once for each locator, so an uninstall stops the search between
					// locators but not while a locator's IDs are being processed.
					if (deviceCover.getCoverState() == Container.UNINSTALLED) {
						// The device is uninstalled - stop the search
						return;
					}
				}
				
				String[] ids = null;
				Bundle bundle = null;
				DriverLocator dLocator = 
					(DriverLocator)locatorCover.realService;
				try {
					ids = dLocator.findDrivers(
						getServiceProperties(deviceCover.coverRef));
				} catch (Throwable e) {
					// A locator that throws from findDrivers is skipped; the remaining locators
					// are still asked.
					continue;
				}
						
				if (ids != null) {
					for (int i = 0; i < ids.length; i++) {
						// The corresponding Driver implementation is not installed
						if (container.getDriverByID(ids[i]) == null) {
							// Try to load the Driver
							bundle = null;
							try {
								InputStream in = dLocator.loadDriver(ids[i]);
								if (in == null) {
									continue;
								}

								bundle = 
									manager.bc.installBundle(ids[i], in);
								bundle.start();

								// If the bundle provides no Driver with this ID
								// remove it, otherwise set the bundle for 
								// automatic uninstallation
								Cover driverCover = container.getDriverByID(ids[i]);
								if (driverCover == null) {
									// Remove the bundle
									try {
										// When WRONG_UNINSTALL is false, which is the default, a
										// bundle that registered no driver stays installed.
										if (WRONG_UNINSTALL) {
											bundle.uninstall();
										}
									} catch (Throwable e) {
										DeviceManagerActivator.error(
											NLS.fmt("[DM] Cannot uninstall bundle for driver with ID {0}",
												ids[i]), e);
									}
								} else {
									// Set Device Manager as the responsoble of the 
									// uninstallation of the bundle
									manager.uninstaller.addDriverInstalledByDM(ids[i]);
									driverCover.setInstalledByDM();										
								}
							} catch (Throwable e) {
								if (bundle != null) {
									try {bundle.uninstall();} catch (Throwable e1) {}
								}
							}
						} else {
							DeviceManagerActivator.debug(NLS.fmt("[DM] The Driver for ID {0} is already installed.",
								ids[i]), null);
						}
					}
				}
			}
		}
	}

	//-----------------------------//
	// Auxiliary Methods section   //
	//-----------------------------//

	/**
	 * Returns the ServiceReference property set as a
	 * Dictionary object. */
	private static Dictionary getServiceProperties(ServiceReference _ref) {
		String[] keys = _ref.getPropertyKeys();
		Dictionary properties = 
			new Hashtable(keys == null ? 1 : keys.length + keys.length / 4);
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				properties.put(keys[i], _ref.getProperty(keys[i]));
			}
		}
		return properties;
	}	
}
