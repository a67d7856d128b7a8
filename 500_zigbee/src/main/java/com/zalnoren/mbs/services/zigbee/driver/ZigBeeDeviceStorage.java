package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The zigbee device storage layout looks like the following:
 * <br><code>
 * [location_name]/devices/[local_device_IEEE_address]/[device_stored_data]
 * [location_name]/backup/(boolean)
 * </code>
 * 
 */
public final class ZigBeeDeviceStorage implements ServiceTrackerCustomizer {
	/** Alias of the storage */
	private final String alias;
	/** Root of the storage */
	private File root;
	/** CoordinatorConnectionAccess to be passed to loaded zigbee devices */
	private final CoordinatorConnectionAccess connection;
	/** BundleContext */
	private final BundleContext bc;
	/** Driver logger */
	private final Log log;
	/** If the storage is open */
	private boolean opened;
	/** ServiceReference for the DBManager */
	private ServiceReference dbManagerRef;
	/** DBManager */
	private DBManager dbManager;
	/** ServiceTracker for the DBManager */
	private final ServiceTracker dbTracker;
	/** Backup provider */
	private final ZigBeeBackupProvider backup;
	/** CustomDB used for storage */
	private DB db;

	/**
	 * Creates the storage for the coordinator with the given IEEE address.
	 *
	 * @param connection
	 *            connection to be passed to loaded zigbee devices
	 * @param backup
	 * 							backup provider
	 * @param bc
	 *            the bundle context
	 * @param log
	 *            the driver logger
	 * @param coordinatorIEEE
	 *            coordinator ieee address - this is needed as there may be many
	 *            zigbee interfaces and we need different DB for them.
	 */
	public ZigBeeDeviceStorage(CoordinatorConnectionAccess connection, ZigBeeBackupProvider backup, BundleContext bc,
			Log log, byte[] coordinatorIEEE) {
		// The storage is usable only while a DBManager is tracked; db is set in addingService and
		// cleared in removedService.
		this.bc = bc;
		this.log = log;
		this.connection = connection;
		this.backup = backup;
		// One storage per coordinator: the alias is "zigbee" followed by the coordinator's IEEE
		// string.
		this.alias = ZigBeeBackupProvider.ALIAS_ZIGBEE + ZigBeeDriverUtils.bytesToString(coordinatorIEEE);
		
		String rootName = PropertyUtils.getProperty(bc, "mbs.zigbee.driver.storage", null);
		if (rootName != null) {
			// Both separator styles are normalised, so the property may use '/' or '\'. For
			// example, "/var/zb" gives the root "/var/zb/<alias>/".
			rootName = rootName.replace('/', File.separatorChar);
			rootName = rootName.replace('\\', File.separatorChar);
			StringBuilder buff = new StringBuilder(rootName);
			if (!rootName.endsWith(File.separator)) {
				buff.append(File.separatorChar);
			}
			buff.append(alias);
			buff.append(File.separatorChar);
			this.root = new File(buff.toString());
		}
		
		// Tracking starts only in open().
		this.dbTracker = new ServiceTracker(bc, DBManager.class.getName(), this);
	}

	/**
	 * Opens the storage.
	 *
	 */
	public void open() {
		if(log.getDebug()){
			log.debug("[ZigBee Storage] Opening ZigBee storage with alias : " + alias, null);
		}
		if (!opened) {
			try {
				this.dbTracker.open();
				opened = true;
			} catch (Throwable t) {
				log.error("[ZigBee Storage] Error while opening ZigBee storage!",
						t);
				// Releases whatever the tracker acquired before the failure.
				close();
			}
		}
	}

	/**
	 * Closes the storage tracking.
	 */
	public void close() {
		if(log.getDebug()){
			log.debug("[ZigBee Storage] Closing ZigBee storage with alias : " + alias, null);
		}
		try {
			dbTracker.close();
		} catch (Throwable t) {
			log.error("[ZigBee Storage] Error while closing ZigBee storage!", t);
		}
	}

	/**
	 * Loads the stored devices from storage.
	 *
	 * @return collection of the loaded devices
	 * @throws IOException
	 * 			  if there is a problem loading the device
	 */
	public synchronized List loadDevices() throws IOException {

		checkDB();
		if (log.getDebug()) {
			log.debug(
					"[ZigBee Storage] Loading all ZigBee device from storage with alias : "
							+ alias, null);
		}

		List result = new ArrayList();
		try {
			String[] path = generatePath(null);
			DBNode devicesNode = db.getNode(path);
			if (devicesNode == null || !devicesNode.isValid()) {
				// No devices in this location
				if (log.getDebug()) {
					log.debug(
							"[ZigBee Storage] No stored ZigBee devices found in storage with alias : "
									+ alias, null);
				}
				return result;
			}

			for (DBNode child = devicesNode.firstChild(); child != null
					&& child.isValid(); child = child.next()) {
				// Only type 20 nodes, as written by storeDevice and updateDevice, are loaded; the
				// type 0 markers left by removeDevice are skipped.
				if (20 == child.getType()) {
					result.add(loadDevice(child));
				}
			}
			return result;
		} finally {
			// Runs on the early return and on exceptions as well.
			if (log.getDebug()) {
				log.debug(
						"[ZigBee Storage] Finished loading ZigBee devices from storage with alias : "
								+ alias, null);
			}
		}

	}

	/**
	 * Gets whether the storage is a backup.
	 *
	 * @return true if the current storage has been restored from backup
	 * @throws IOException
	 * 				if the value could not be assessed.
	 */
	public synchronized boolean afterRestore() throws IOException {
		checkDB();
		if (log.getDebug()) {
			log.debug(
					"[ZigBee Storage] Checking if db is backup: " + alias, null);
		}

		String[] path = new String[] { ZigBeeBackupProvider.FLAG_BACKUP };
		// A missing flag means false. The flag is written into each device storage by
		// ZigBeeBackupProvider.backup0 before the copy.
		return db.isPresent(path) && ((Boolean)(db.getNode(path).getValue())).booleanValue();
	}

	/**
	 * Resets the backup flag.
	 *
	 * @throws IOException
	 * 				if the value could not be reseted
	 */
	public synchronized void resetRestore() throws IOException {
		checkDB();
		if (log.getDebug()) {
			log.debug(
					"[ZigBee Storage] Resetting the backup flag: " + alias, null);
		}
		db.setValue(new String[] { ZigBeeBackupProvider.FLAG_BACKUP }, Boolean.FALSE, (byte) 10);
	}

	/**
	 * Loads the device from the values in the dbNode.
	 *
	 * @param dbNode
	 *            node to load the device from
	 * @return loaded device
	 * @throws IOException
	 *             if there is a problem loading the device
	 */
	private ZigBeeDeviceAccess loadDevice(DBNode dbNode) throws IOException {
		// The device is created empty with this storage's connection and then filled from the
		// node.
		ZigBeeDeviceAccess device = new ZigBeeDeviceAccess(null, null, this.connection,
				log);
		dbNode.getValue(device);

		if(log.getDebug()){
			log.debug("[ZigBee Storage] Loaded ZigBee device from storage : "
					+ ByteUtils.bytesToHexString(device.getIEEEAddress()), null);
		}

		return device;
	}

	/**
	 * Adds the zigbee device to the storage.
	 *
	 * @param device
	 *            device to be stored
	 * @throws IOException
	 *             if the storage is not available or the device cannot be stored
	 */
	public synchronized void storeDevice(ZigBeeDeviceAccess device)
			throws IOException {
		checkDB();
		if(log.getDebug()){
			log.debug("[ZigBee Storage] Storing ZigBee device : "
					+ ByteUtils.bytesToHexString(device.getIEEEAddress()), null);
		}

		String[] path = generatePath(device.getIEEEAddress());
		db.setValue(path, device,
				(byte) 20);
	}

	/**
	 * Removes the current stored device from the database.
	 * <p>
	 * It should be used for active devices disconnected from the network.
	 *
	 * @param ieeeAddress
	 *					ieee address of the removed device
	 * @throws IOException
	 * 					if the ieee address is null
	 */
	public synchronized void removeDevice(byte[] ieeeAddress)
			throws IOException {
		checkDB();
		if (log.getDebug()) {
			log.debug("[ZigBee Storage] Removing ZigBee device from storage : "
					+ ByteUtils.bytesToHexString(ieeeAddress), null);
		}

		if (ieeeAddress == null) {
			throw new IOException("IEEE address is null!");
		}

		// The stored device is replaced by a type 0 marker; isGhostDevice reports that marker, and
		// loadDevices ignores it.
		String[] path = generatePath(ieeeAddress);
		if (db.isPresent(path)) {
			db.delete(path);
		}
		// Set the property to indicate removal.
		db.setValue(path, null, (byte) 0);
	}

	/**
	 * Clears and deletes the database.
	 *
	 * @throws IOException
	 * 				if the database is not available or deleteing cannot be performed.
	 */
	public synchronized void delete() throws IOException {
		checkDB();
		if (log.getDebug()) {
			log.debug("[ZigBee Storage] RESET DB storage.", null);
		}

		// Deletes the whole devices subtree, including ghost markers; the backup flag stays.
		String[] path = generatePath(null);
		if (db.isPresent(path)) {
			db.delete(path);
		}
	}

	/**
	 * Updates the device with the state it is provided with.
	 *
	 * @param device
	 *            device object to be updated
	 * @throws IOException
	 *             if the storage is not available or the device cannot be stored
	 */
	public synchronized void updateDevice(ZigBeeDevice device)
			throws IOException {
		checkDB();
		if (log.getDebug()) {
			log.debug(
					"[ZigBee Storage] Updating stored ZigBee device : "
							+ ByteUtils.bytesToHexString(device.getIEEEAddress()), null);
		}

		String[] path = generatePath(device.getIEEEAddress());
		// Any previous node, including a type 0 marker, is removed before the device is written as
		// type 20.
		if (db.isPresent(path)) {
			db.delete(path);
		}
		db.setValue(path, device,
				(byte) 20);
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public synchronized Object addingService(ServiceReference reference) {
		// Only the first DBManager is used; returning null tells the tracker not to track the
		// others.
		if (this.dbManager != null) {
			return null;
		}
		Object service = bc.getService(reference);
		if (service == null) {
			return null;
		}
		this.dbManager = (DBManager) service;
		this.dbManagerRef = reference;
		if (this.db == null) {
			try {
				if (this.root != null) {
					this.db = this.dbManager.getCustomDB(this.alias,
							this.root);
				} else {
					this.db = this.dbManager.getCustomDB(this.alias);
				}
				// Recording the usage time keeps ZigBeeBackupProvider.init from deleting this
				// storage as stale after three days.
				if (backup != null) {
					backup.addStickName(this.alias, this.root);
				}
			} catch (Throwable t) {
				// The error is only logged; db stays null, so every storage call then fails in
				// checkDB.
				this.log.error(
						"[ZigBee Storage] Error while getting custom DB!", t);
			}
		}
		return service;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public synchronized void removedService(ServiceReference reference,
			Object service) {
		// Only the manager that supplied db releases it and resets the state.
		if (reference == this.dbManagerRef) {
			// unget custom db db
			if (this.db != null) {
				try {
					this.dbManager.ungetCustomDB(this.alias);
				} catch (Throwable t) {
					this.log.error("Error while ungetting custom DB!", t);
				}
			}
			// reset the db and manager references
			this.db = null;
			this.dbManagerRef = null;
			this.dbManager = null;
		}
		// Balances the getService in addingService.
		bc.ungetService(reference);
	}

	/**
	 * Ensures that the storage db is available.
	 * @throws IOException if db is not available
	 */
	private void checkDB() throws IOException {
		if (db == null) {
			throw new IOException("DB not available!");
		}
	}

	/**
	 * Generates the path to a device in the storage.
	 * 
	 * @param ieeeAddress
	 * 			device's IEEE address to generate path for
	 * @return generated path
	 */
	private static String[] generatePath(byte[] ieeeAddress) {
		// The path is devices/<ieee> for one device, or devices for the whole device subtree.
		if (ieeeAddress != null) {
			String pid = ZigBeeDriverUtils.bytesToString(ieeeAddress);
			return new String[] {ZigBeeBackupProvider.DEVICES, pid};
		} else { 
			return new String[] {ZigBeeBackupProvider.DEVICES};
		}
	}

	/**
	 * Check if the device we want to remove exists as ghost device.
	 * <p>
	 * Can be used with inactive devices removed from network.
	 *
	 * @param ieeeAddress
	 * 					ieee address of the device we want to check
	 * @return true if the device is a ghost one
	 * @throws IOException
	 * 					if the ieee address is null
	 */
	public boolean isGhostDevice(byte[] ieeeAddress) throws IOException {
		checkDB();
		if (log.getDebug()) {
			log.debug("[ZigBee Storage] Check for ghost ZigBee device from storage : "
					+ ByteUtils.bytesToHexString(ieeeAddress), null);
		}

		if (ieeeAddress == null) {
			throw new IOException("IEEE address is null!");
		}

		String[] path = generatePath(ieeeAddress);
		if (this.db.isPresent(path)) {
			DBNode device = db.getNode(path);
			// Type 0 is the marker left by removeDevice.
			if (device != null && device.getType() == 0) {
				return true;
			}
		}
		return false;
	}
}
