package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.services.device.DeviceManagerEvent;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;
import org.osgi.service.device.DriverSelector;

/**
 * Container is an object that contains the state of the framework regarding devices and drivers.
 * It contains cover objects that are created to represent AMO.
 * Attachment functions can be obtained from Container.
 *
 */

class Container {

	/**
	 * Cover states. processIdleDevices starts IDLE devices, leaves ATTACHING ones in the idle list
	 * and removes devices in any other state.
	 */
	public static int IDLE = 0; //states of a cover
	public static int ATTACHING = 1;
	public static int ATTACHED = 2;
	public static int UNINSTALLED = 3;

	protected BundleContext bc;
	protected DeviceManager manager;

	/**
	 * driverInstalled appends new driver covers to this finder's newDrivers while the finder is
	 * running.
	 */
	protected DriverFinder currentFinder; //represents the currently running finder

	Hashtable devices; // to hold the set of devices
	Hashtable locators; // to hold the set of driver locators
	Hashtable drivers; // to hold the set of driver
	/**
	 * Keyed by Cover.name; unlike the other tables, it is not keyed by ServiceReference.
	 */
	Hashtable driversByID; //keys - driver ids, object - cover object

	protected ServiceReference selectorReference;
	protected DriverSelector driverSelector;

	protected Vector idleDevices;

	/**
	 * Cached lazily through classForName on first use.
	 */
	static Class driverClass, driverLocatorClass, driverSelectorClass, deviceClass;


	protected Container(BundleContext bc, DeviceManager manager) {
		this.bc = bc;
		this.manager = manager;
		this.idleDevices = new Vector(2, 5);
	}

	/**
	 * Selectors, drivers and locators are collected before devices, so they are already in the
	 * tables when each deviceInstalled call triggers processIdleDevices.
	 */
	synchronized void initContainer() {
		getCurrentSelectors();
		getCurrentDrivers();
		getCurrentLocators();
		getCurrentDevices();
	}

	private void getCurrentDrivers() {
		ServiceReference[] srefs = null;
		try {
			// Getting the current drivers
			if (driverClass == null) {
				driverClass = classForName("org.osgi.service.device.Driver");
			}
			srefs = bc.getServiceReferences(driverClass.getName(), null);
			if (srefs != null) { // Drivers already installed
				for (int i = 0; i < srefs.length; i++) {
					// References that are already tracked are skipped, so a repeated scan adds no
					// duplicates.
					if (drivers == null || !drivers.containsKey(srefs[i])) {
						DeviceManagerActivator.debug("[DM] DRIVER FOUND IN FRAMEWORK", null);

						driverInstalled(srefs[i], (Driver)bc.getService(srefs[i]));
					}
				}
			}
			
		}catch (InvalidSyntaxException e) {
		}
	}

	private void getCurrentLocators() {
		ServiceReference[] locs = null;
		try {
			if (driverLocatorClass == null) {
				driverLocatorClass = classForName("org.osgi.service.device.DriverLocator");
			}
			// Getting the current locators
			locs = bc.getServiceReferences(driverLocatorClass.getName(), null);
			if (locs != null && locs.length > 0) { // Locators already installed
				for (int i = 0; i < locs.length; i++) {
					if (locators == null || !locators.containsKey(locs[i])) {
						Object locator = DeviceManagerActivator.bc.getService(locs[i]);
						DeviceManagerActivator.debug("[DM] DRIVER LOCATOR FOUND IN FRAMEWORK", null);

						locatorInstalled(locs[i], locator);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void getCurrentSelectors() {
		ServiceReference[] sels = null;
		try {
			if (driverSelectorClass == null) {
				driverSelectorClass = classForName("org.osgi.service.device.DriverSelector");
			}
			// Getting the current selectors
			sels = bc.getServiceReferences(driverSelectorClass.getName(), null);
			if (sels != null) { // Selectors already installed
				for (int i = 0; i < sels.length; i++) {
					DeviceManagerActivator.debug("[DM] DRIVER SELECTOR FOUND IN FRAMEWORK", null);

					selectorInstalled(sels[i]);
				}
			}
		} catch (InvalidSyntaxException e) {

		}
	}

	private void getCurrentDevices() {
		ServiceReference[] devs = null;
		try {
			if (deviceClass == null) {
				deviceClass = classForName("org.osgi.service.device.Device");
			}
			// Getting the current devices
			devs = bc.getServiceReferences((String) null, "(|(objectClass="+deviceClass.getName()+")(" + "DEVICE_CATEGORY" + "=*))");
			if (devs != null) { // Devices already installed
				for (int i = 0; i < devs.length; i++) {

					if (devices == null || !devices.containsKey(devs[i])) {
						// The service is fetched only for its toString() and released at once;
						// that string, not the service object, is what deviceInstalled stores.
						String msg = bc.getService(devs[i]).toString();
						DeviceManagerActivator.debug(NLS.fmt("[DM] DEVICE FOUND IN FRAMEWORK: {0}", msg), null);
						DeviceManagerActivator.bc.ungetService(devs[i]);

						deviceInstalled(devs[i], msg);
					}
				}
			}
		} catch (InvalidSyntaxException e1) {
		}
	}


	protected synchronized void locatorInstalled(ServiceReference sRef, Object locator) {
		Cover cover = new Cover(Cover.LOCATOR, sRef, locator, null);
		synchronized(this) {
			if (locators == null) {
				locators = new Hashtable(5);
			}
		}
		synchronized(locators) {
			locators.put(sRef, cover);
		}
		// Waiting devices get another attachment attempt, which can now use the new locator.
		processIdleDevices();
	}


	protected void locatorUninstalled(ServiceReference sRef) {
		if (locators == null) {
			return;
		}
		synchronized(locators) {
			Cover cover = (Cover)locators.remove(sRef);
			if (cover != null) {
				synchronized (cover) {
					cover.setCoverState(UNINSTALLED);
				}
				bc.ungetService(cover.coverRef);
				cover.release(false);
			}
		}
	}


	protected Enumeration getLocators() {
		if (locators == null || locators.size() == 0) {
			return null;
		}
		// The lock covers only the creation of the enumeration; callers iterate over the live
		// table without it.
		synchronized(locators) {
			return locators.elements();
		}
	}

	protected Enumeration getAllDrivers() {
		if (drivers == null || drivers.size() == 0) {
			return null;
		}
		synchronized(drivers) {
			return drivers.elements();
		}
	}

	protected Enumeration getAllDevices() {
		if (devices == null || devices.size() == 0) {
			return null;
		}
		synchronized(devices) {
			return devices.elements();
		}
	}
	
	protected Cover getDriverByID(String id) {
		if (driversByID != null) {
			synchronized(driversByID) {
				return (Cover)driversByID.get(id);
			}
		}
		return null;
	}


	protected void selectorInstalled(ServiceReference sRef) {
		// The first selector is adopted directly. Later ones replace it only when their service.id
		// is lower, e.g. current 12 and new 7 means the new one replaces it, while new 20 is
		// ignored.
		if (selectorReference == null && driverSelector == null) {

			selectorReference = sRef;
			driverSelector = (DriverSelector)bc.getService(selectorReference);
			return;
		}

		synchronized(selectorReference) {
			long sId = Long.MAX_VALUE;
			try {
				// A missing id becomes Long.MAX_VALUE, so such a selector never wins; a current
				// selector without an id loses to any selector that has one.
				sId = ((Long)sRef.getProperty("service.id")).longValue();
			} catch (Exception _ex) {
				DeviceManagerActivator.error(NLS.fmt("[DM] DRIVER SELECTOR SERVICE ID MISSING: {0} value is used!", Long.toString(sId)), null);
			}

			long actualID = Long.MAX_VALUE;
			try {
				actualID = ((Long)selectorReference.getProperty("service.id")).longValue();
			} catch (Exception _ex) {}

			if (sId < actualID) {
				Object selector = bc.getService(sRef);
				if (selector != null) {
					selectorReference = sRef;
					driverSelector = (DriverSelector) selector;
				}
			}
		}
	}


	protected void selectorUninstalled(ServiceReference sRef) {
		if (sRef.equals(selectorReference)) {
			synchronized(selectorReference) {
				bc.ungetService(selectorReference);
				selectorReference = null;
				driverSelector = null;
			}
		}
		// The framework is rescanned on every call. The first selector found is adopted if none is
		// active; the others compete by service.id.
		getCurrentSelectors();
	}


	protected void deviceInstalled(ServiceReference sRef, Object device) {
		if (sRef == null || device == null) {
			return;
		}
		synchronized(this) {
			if (devices == null) {
				devices = new Hashtable(19);
			}
		}
		
		Cover cover = new Cover(Cover.DEVICE, sRef, device, null);

		// The new cover is discarded if this reference is already tracked.
		if (devices.get(sRef) != null) {
			return;
		}
		cover.setCoverState(Container.IDLE);

		synchronized(devices) {
			devices.put(sRef, cover);
		}
		synchronized(idleDevices) {
			idleDevices.addElement(cover);
		}
		processIdleDevices();
	}


	protected void deviceUninstalled(ServiceReference sRef) {
		if (devices == null || sRef == null) {
			return;
		}
		Cover cover = (Cover) devices.get(sRef);
		if (cover != null) {
			synchronized(cover) {
				// A device in the middle of an attachment is only marked UNINSTALLED and dropped
				// from the idle list. It stays in the devices table, and its service is not
				// released here.
				if (cover.getCoverState() != ATTACHING) {
					Cover[] attachedTo = cover.getAttachments();
					// Only a single attachment is undone; the links of a device attached to
					// several drivers are left in place.
					if (attachedTo != null && attachedTo.length == 1) {
						//if attached to only one driver -> then remove the attachment
						attachedTo[0].removeAttachment(cover);
						if (manager.logger != null) {
							manager.logger.unlogAttachment(cover.pid, attachedTo[0].name);
						}
					}
					cover.setCoverState(Container.UNINSTALLED);
					synchronized (devices) {
						devices.remove(sRef);
					}
					idleDevices.removeElement(cover);
					bc.ungetService(cover.coverRef);
					cover.release(false);
				} else {
					cover.setCoverState(Container.UNINSTALLED);
					idleDevices.removeElement(cover);
				}
			}
		}
	}


	protected void driverInstalled(ServiceReference sRef, Driver driver) {
		synchronized(this) {
			if (drivers == null) {
				drivers = new Hashtable(11);
			}
			if (driversByID == null) {
				driversByID = new Hashtable(11);
			}
		}
		Cover cover;
		synchronized(drivers) {
			cover = new Cover(Cover.DRIVER, sRef, driver, null);
			// Duplicate references are ignored. A second driver with the same name overwrites the
			// driversByID entry.
			if (drivers.get(sRef) != null) {
				return;
			}
			cover.setCoverState(Container.IDLE);

			drivers.put(sRef, cover);
			driversByID.put(cover.name, cover);
		}

		// A running search is told about the driver, so it can consider it.
		if (currentFinder != null) {
			//notify the currently running finder for the new driver
			synchronized(currentFinder) {
				if (currentFinder.newDrivers == null) {
					currentFinder.newDrivers = new Vector(2, 2);
				}
				currentFinder.newDrivers.addElement(cover);
			}
		}

		processIdleDevices();
	}


	protected void driverUninstalled(ServiceReference sRef) {
		if (drivers == null || driversByID == null) {
			return;
		}
		boolean processDevices = false;
		Cover[] attachedDevices = null;

		synchronized(drivers) {

			Cover cover = (Cover) drivers.remove(sRef);
			cover.setCoverState(Container.UNINSTALLED);
			driversByID.remove(cover.name);

			attachedDevices = cover.getAttachments();
			if (attachedDevices != null) {
				processDevices = true;
				for (int j = 0; j < attachedDevices.length; j++) {
					//have to notify the devices for this driver uninstallation
					cover.removeAttachments();
					attachedDevices[j].removeAttachment(cover);
					synchronized (attachedDevices[j]) {
						attachedDevices[j].setCoverState(Container.IDLE);
					}

					// Freed devices go back to IDLE and rejoin the idle list; processIdleDevices,
					// called after the lock is released, retries them.
					synchronized (idleDevices) {
						idleDevices.addElement(attachedDevices[j]);
					}
					if (manager.logger != null) {
						manager.logger.unlogAttachment(attachedDevices[j].pid, cover.name);
					}
				}
			}
			if (cover.installedByDM) {
				manager.uninstaller.removeDriverInstalledByDM(cover.name);
			}
			cover.release(false);
		}

		// Idle devices are reprocessed only if some device lost its driver.
		if (processDevices) {
			processIdleDevices();
		}
	}


	protected Enumeration getIdleDevices() {
		if (idleDevices == null || idleDevices.size() == 0) {
			return null;
		}
		synchronized(idleDevices) {
			return idleDevices.elements();
		}
	}


	protected void processIdleDevices() {
		if (idleDevices.size() > 0) { //start attachment for the new idle device
			synchronized (idleDevices) {
				// The loop runs backwards, so removeElementAt(i) never shifts elements still to be
				// visited. With a size of 3, removing index 2 leaves indexes 1 and 0 in place.
				for (int i = idleDevices.size() - 1; i > -1; i--) {
					Cover device = (Cover) idleDevices.elementAt(i);
					
					int state = device.getCoverState();
					if (state == IDLE) {
						manager.startAttachment(device);
					} else if (state != ATTACHING) {
						//remove the device that is neither idle nor attaching any more
						idleDevices.removeElementAt(i);
					}
				}
			}
		}
	}

	protected void attached(Cover device, Cover driver) {
		// Event type 2 is sent first. Then the pairing is stored on both covers, the device leaves
		// the idle list and the attachment is logged under the driver's name.
		if (DeviceManagerActivator.canSendEvent()) {
			DeviceManagerEvent event = new DeviceManagerEvent(device.coverRef, driver.coverRef, 2);
			DeviceManagerActivator.sendMessage(event);
		}
		if (device != null) {
			device.attachTo(driver);
			driver.attachTo(device);
			idleDevices.removeElement(device);
			if (manager.logger != null) {
				manager.logger.logAttachment(device.pid, driver.name);
			}
		}
	}


	static Class	classForName(String clsName) {
		try {
			// ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError, which the
			// callers' InvalidSyntaxException handlers do not catch.
			return Class.forName(clsName);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
