/*
 * Persists ONVIF device records in a custom database obtained from the DBManager service and
 * restores them later. The constructor opens the database and marks the controller initialized;
 * store, read and delete then work on child nodes under the OnvifDevices key, keyed by device ID,
 * and each acts only when initialization succeeded. restoreOnvifDevices lists those child nodes
 * and reads each one through read. It rewrites records that came from an older format through
 * store, then records the current format version under the Version key. Two static helpers convert
 * strings to and from the Base64 form of their UTF-8 bytes.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.onvif.OnvifDevice;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;

/**
 * The class which is responsible for working with custom DB in fileSystem
 */
public class DBController {
	/**
	 * Format version written under DB_VERSION_KEY after a successful restore; any other stored
	 * value, or none, is treated as version 0 when reading.
	 */
	private static final int CURRENT_VERSION = 1; 
	
	/** Db version key */
	public static final String DB_VERSION_KEY = "Version"; 
	
	private static final String ONVIF_DEVICES_KEY = "OnvifDevices";

	/**
	 * Parent path passed to list during restore, so only the device IDs under OnvifDevices are
	 * enumerated.
	 */
	private static final String[] DATABASE_NODE = {ONVIF_DEVICES_KEY};
	
	/** OnvifDevices db alias */
	protected static final String DB_ALIAS = "onvif";
	
	private static final String DB_EMPTY = "Onvif db is empty. There are no devices to restore.";

	private OnvifFactoryImpl factory;

	private DB database;

	/**
	 * Set only when the custom database was obtained; store, read, delete and restore log a
	 * warning and do nothing while it is false.
	 */
	private boolean initialized = false;
	
	/**
	 * @param factory
	 * @throws IOException if the DBManager service is not running
	 */
	public DBController(OnvifFactoryImpl factory) throws IOException {
		this.factory = factory;
		// Opening the database here means a stopped DBManager service surfaces as an IOException
		// from the constructor, while a null database only leaves the controller uninitialized.
		this.initializeDB();
	}
	
	/**
	 * Looks up the service on every call; the other methods call this before touching the
	 * database, so a stopped service becomes an IOException instead of a silent access.
	 */
	private DBManager getDBManager() throws IOException {
		DBManager dbMngr = Activator.getDBManager();
		if (dbMngr == null) {
			throw new IOException("DBManager service is not running.");
		}
		return dbMngr;
	}

	private void initializeDB() throws IOException {
		DBManager dbMngr = getDBManager();
		
		// Both the alias and an optional root directory can be overridden by system properties; a
		// root that is not an existing directory is logged and replaced by the manager's default
		// location.
		String dbAlias = System.getProperty("onvif.db.alias", DB_ALIAS);
		String dbRoot = System.getProperty("onvif.db.root");
		if (dbRoot != null && dbRootIsValid(dbRoot)) {
			database = dbMngr.getCustomDB(dbAlias, new File(dbRoot));
		} else {
			if (dbRoot != null) {
				String msg = "The DB path: '" + dbRoot + "' is invalid. Default DB path will be used instead.";
				Log.error(msg, new RuntimeException(msg));
			}
			database = dbMngr.getCustomDB(dbAlias);
		}

		if (database != null) {
			// Writes a null value at the OnvifDevices parent key each time the controller is
			// built; only after this does the controller count as initialized.
			database.setValue(new String[] {ONVIF_DEVICES_KEY}, null, (byte) 0);
			initialized = true;
		} else {
			Log.error("[ONVIF DB] Cannot retrieve or create custom db.");
		}
	}

	protected void store(OnvifDevice onvifDevice) {
		String id = onvifDevice.getID();
		
		if (initialized) {
			try {
				getDBManager();
	
				database.lock();
				// The device is written under {OnvifDevices, id} while the database is locked; an
				// IOException is logged, not rethrown, so callers get no signal that the write
				// failed.
				database.setValue(new String[] {ONVIF_DEVICES_KEY, id}, onvifDevice, (byte) 20);
				Log.info("Inserted new device to database: " + id);
			} catch (IOException e) {
				Log.error("[ONVIF DB] Cannot insert to database ID: " + id, e);
			} finally {
				database.unlock();
			}
		} else {
			Log.warn("[ONVIF DB] Cannot perform store operation for device: " + id + ". Reason: DB not initialized.");
		}
	}
	
	
	/**
	 * Requires a valid node for the ID before it builds an empty OnvifDeviceImpl for the given
	 * format version and lets getValue fill it under the lock. Returns null, not an exception,
	 * when the controller is not initialized.
	 */
	private OnvifDeviceImpl read(String id, OnvifFactoryImpl factory, int version) throws IOException {
		OnvifDeviceImpl onvifDevice = null;
		
		if (initialized) {
			getDBManager();
			
			DBNode node = database.getNode(new String[] {ONVIF_DEVICES_KEY, id});

			if ((node == null) || (!node.isValid())) {
				throw new IOException("DB Node is not valid for onvif id: " + id);
			}

			onvifDevice = new OnvifDeviceImpl(factory, version);

			try {
				database.lock();
				database.getValue(new String[] {ONVIF_DEVICES_KEY, id}, onvifDevice);
			} finally {
				database.unlock();
			}
		} else {
			Log.warn("[ONVIF DB] Cannot perform read operation for device: " + id + ". Reason: DB not initialized.");
		}
		
		return onvifDevice;
	}

	/**
	 * Returns the Base64 text of the string's UTF-8 bytes; for example "ab" gives the bytes 0x61
	 * 0x62 and the text "YWI=".
	 */
	protected static String getEncodedString(String string) throws UnsupportedEncodingException {
		byte[] credentials  = null;
		credentials = string.getBytes("UTF-8");
		return DatatypeConverter.printBase64Binary(credentials);
	}

	/**
	 * Reverses getEncodedString by decoding the Base64 text to bytes, then decoding those bytes as
	 * UTF-8.
	 */
	protected static String getDecodedString(String string) {
		return new String(DatatypeConverter.parseBase64Binary(string), StandardCharsets.UTF_8);
	}	
	

	protected void delete(String deviceId) {
		if (initialized) {
			try {
				getDBManager();
				
				Log.info("[ONVIF DB] Deleting device from db: " + deviceId + "...");
				// Presence is checked first, so a missing device only logs a message; any
				// exception, including a stopped DBManager, is logged and swallowed.
				if (database.isPresent(new String[] {ONVIF_DEVICES_KEY, deviceId})) {
					database.delete(new String[] {ONVIF_DEVICES_KEY, deviceId});
					Log.info("[ONVIF DB] Device deleted from database: " + deviceId);
				} else {
					Log.info("[ONVIF DB] The device is not present on the database: " + deviceId);
				}
			} catch (Exception e) {
				Log.error("The device cannot be deleted from the database: " + deviceId, e);
			}
		} else {
			Log.warn("[ONVIF DB] Cannot perform delete operation for device: " + deviceId + ". Reason: DB not initialized.");
		}
	}

	/**
	 * Releases the reference to the database.
	 */
	public void dispose() {
		if (database != null) {
			database = null;
		}
	}
	
	
	/**
	 * Restore all @OnfifDevice from the database.
	 * 
	 * @return <code>ArrayList</code> which contains all @OnvifDeviceImpl stored in the database.
	 * @throws IOException
	 */
	public ArrayList<OnvifDeviceImpl> restoreOnvifDevices() throws IOException {
		ArrayList<OnvifDeviceImpl> restoredDevices = null;
		
		if (initialized) {
			getDBManager();
			// Example: a database written before versioning holds no Version value, so version
			// becomes 0, every device is read in the old format and stored again, and the finally
			// block then writes 1.
			Integer version = (Integer)database.getValue(new String[] {DB_VERSION_KEY});
			// handle older versions - marked as null
			if (version == null || !version.equals(CURRENT_VERSION)) {
				version = 0;
			}
			Log.info("[ONVIF DB] Read version from DB: " + version);
			// Each listed child name is a device ID that is passed to read.
			String[] nodes = database.list(DATABASE_NODE, (byte) 2);
			boolean readFailed = false;

			try {
				if (nodes == null || nodes.length <= 0) {
					Log.info(DB_EMPTY);
					return null;
				}
				restoredDevices = new ArrayList<OnvifDeviceImpl>(nodes.length);
				for (int i = 0; i < nodes.length; i++) {
					OnvifDeviceImpl restoredDevice;
					try {
						restoredDevice = read(nodes[i], factory, version);
						if (!version.equals(CURRENT_VERSION)) {
							// devices read from an older db are stored again in the current format
							store(restoredDevice);
						}
						restoredDevices.add(restoredDevice);
					} catch (IOException e) {
						// The first failing device aborts the whole restore, and the flag keeps
						// the old version, so the next restore reads every record in the old
						// format again.
						readFailed = true;
						throw new IOException("Cannot read OnvifDevice: " + nodes[i], e);
					}
				}
				
			} finally {
				// Runs in the finally block, so the version is set to CURRENT_VERSION also when
				// the database is empty, but not when a device fails to read.
				if (!readFailed) {
					database.setValue(new String[]{DB_VERSION_KEY}, CURRENT_VERSION, (byte) 4);
					Log.info("[ONVIF DB] Set the version of db to: " + CURRENT_VERSION);
				}
			}
		} else {
			Log.warn("[ONVIF DB] Unable to perform restore operation from custom DB. Reason: DB not initialized.");
		}
		
		return restoredDevices;
	}


	/**
	 * True only for a path that exists and is a directory.
	 */
	private boolean dbRootIsValid(String dbRoot) {
		File path = new File(dbRoot);
		return path.isDirectory();
	}
	

}
