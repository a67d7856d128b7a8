/*
 * Backs up, restores and prunes the ZigBee driver's storages, which are held by the DBManager
 * service. A main storage named after the driver keeps one timestamp per device-storage name, and
 * addStickName writes these timestamps. init deletes device storages whose timestamp is more than
 * three days old. backup writes each device storage and then the main storage as Zip entries, and
 * restore reads the entries back, finding each target storage through getDB. The public backup and
 * restore calls pass through SecurityUtil.doPrivileged to dispatchPrivileged, which runs backup0
 * or restore0; restore0 stops and restarts the driver only after init has completed.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.zipio.ZipIOFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Backup and restore support for ZigBee storages
 */
public class ZigBeeBackupProvider implements BackupProvider, PrivilegedDispatcher {
	/** Node for device information */
	public static final String DEVICES = "devices";
	/** Node for PAN information */
	public static final String PAN = "pan";
	/** Current backup version */
	private static final int BACKUP_VERSION = 1;
	/** Node for backup */
	public static final String FLAG_BACKUP = "backup";
	/** Node for PAN restore */
	public static final String FLAG_RESTORE_PAN = "restorePan";
	/** Alias prefix used by the system */
	public static final String ALIAS = "alias:";
	/** Alias file prefix used by the system */
	public static final String ALIAS_FILE = "file:";
	/** Driver alias prefix used by the system */
	public static final String ALIAS_ZIGBEE = "zigbee";
	/** BundleContext */
	protected final BundleContext bc;
	/** Logger */
	protected final Log log;
	/** Activator of the driverName */
	protected final BundleActivator driverActivator;
	/** Name of the driver to backup */
	protected final String driverName;
	/** If the driver should be restarted after restore */
	protected boolean startDriver = false;
	/** If the driver should be stopped during restore */
	protected boolean stopDriver = false;
	/** SecurityManager access */
	private static final SecurityUtil security = new SecurityUtil(false);
	/** Privileged backup action */
	private static final int BACKUP_ACTION = 0;
	/** Privileged restore action */
	private static final int RESTORE_ACTION = 1;

	/**
	 * Creates new ZigBeeBackupProvider for the provided driverName.
	 * @param bc BundleContext
	 * @param log Logger
	 * @param driverActivator Activator of the driver to backup
	 * @param driverName Name of the driver to backup
	 */
	public ZigBeeBackupProvider(BundleContext bc, Log log, BundleActivator driverActivator, String driverName) {
		this.bc = bc;
		this.log = log;
		this.driverActivator = driverActivator;
		this.driverName = driverName;
	}

	/**
	 * Removes device storages that have not been used for more than three days.
	 * @throws IOException IOException while removing stale storages
	 */
	public void init() throws IOException {
		// check for stale storages and remove them
		// open DBManager
		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		// When the DBManager service is missing, nothing is pruned, but stopDriver is still set at
		// the end.
		if (dbManRef != null) {
			DBManager dbMan = (DBManager) bc.getService(dbManRef);
			if (dbMan != null) {
				try {
					// get the main storage
					DB storageDb = dbMan.getCustomDB(driverName);
					try {
						// get aliases for all stored devices
						String[] storageNames = storageDb.list(new String[0], (byte) 2);
						if (storageNames != null && storageNames.length > 0) {
							// prepare storage name path array
							String[] storageName = new String[1];
							long time = System.currentTimeMillis();
							long storageTime = 0;
							// iterate over the storage names
							for (int i = 0; i < storageNames.length; i++) {
								// The one-element array is reused as the path key of each name in
								// the main storage, so no new array is made on each pass.
								storageName[0] = storageNames[i];
								// get the storage timestamp
								storageTime = storageDb.getLongValue(storageName);
								// if older than 3 days delete
								if (time - storageTime > 3 * 24 * 60 * 60 * 1000) {
									if (log.getDebug()) {
										log.debug("Deleting stale ZigBee devices storage with alias " + storageName[0], null);
									}
									// A failure is logged for that name only, and the loop moves
									// on to the remaining storages.
									try {
										// remove the timestamp for the device storage from the main storage
										storageDb.delete(storageName);
										// remove the device storage
										dbMan.deleteCustomDB(getDB(storageNames[i], dbMan));
									} catch (Throwable t) {
										log.warning("Error while deleting stale ZigBee devices storage with alias " + storageName[0], t);
									}
								}
							}
						}
					} finally {
						// unget the custom db
						dbMan.ungetCustomDB(storageDb);
					}
				} finally {
					// unget the db manager
					bc.ungetService(dbManRef);
				}
			}
		}

		// Reached only when pruning threw nothing; it lets restore0 stop and restart the driver
		// around a restore.
		stopDriver = true;
	}

	/**
	 * This method backups the stored data to the provided OutputStream.
	 * @param out OutputStream destination for the backup to be stored.
	 * @throws Exception never, errors are logged
	 */
	public void backup(OutputStream out) throws Exception {
		// Every error is logged here, so callers of backup never see an exception and cannot tell
		// that it failed.
		try {
			security.doPrivileged(this, BACKUP_ACTION, out);
		} catch (Throwable t) {
			log.error("Unable to backup!", t);
		}
	}

	/**
	 * Runs inside the privileged call from dispatchPrivileged; each storage it takes is released
	 * in finally, and the DBManager reference is released last.
	 */
	void backup0(OutputStream out) throws Exception {
		// open the DBManager
		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef != null) {
			DBManager dbMan = (DBManager) bc.getService(dbManRef);
			if (dbMan != null) {
				try {
					// get the main storage
					DB storageDb = dbMan.getCustomDB(driverName);
					try {
						// get the aliases for the child storages
						String[] storageNames = storageDb.list(new String[0], (byte) 2);
						// When the main storage lists no names, nothing at all is written to out,
						// not even the main storage.
						if (storageNames != null && storageNames.length > 0) {
							// open a ZipOutputStream for backup
							ZipOutputStream zout = new ZipOutputStream(out);
							DB db = null;
							ZipEntry entry = null;
							// iterate over all device storages
							for (int i = 0; i < storageNames.length; i++) {
								// get the device storage with the alias
								db = getDB(storageNames[i], dbMan);
								try {
									// mark for future backup restore
									db.setValue(new String[] {FLAG_BACKUP},  Boolean.TRUE, (byte) 10);
									// store current device in the Zip
									entry = new ZipEntry(storageNames[i]);
									zout.putNextEntry(entry);
									// copy the device to the backup stream
									db.backup(zout);
									zout.closeEntry();
								} finally {
									// unget the device storage
									dbMan.ungetCustomDB(db);
								}
							}
							// The main storage is written last under the plain driver name;
							// because that name has no prefix, getDB resolves it back to the same
							// main storage on restore.
							entry = new ZipEntry(driverName);
							zout.putNextEntry(entry);
							// copy the main storage to the backup stream
							storageDb.backup(zout);
							zout.closeEntry();
							// finish writes the Zip trailer without closing the underlying stream.
							zout.flush();
							zout.finish();
						}
					} finally {
						// unget the main storage
						dbMan.ungetCustomDB(storageDb);
					}
				} finally {
					// unget the db manager
					bc.ungetService(dbManRef);
				}
			}
		}
	}

	/**
	 * Gets the zigbee storage with the provided path
	 *
	 * @param name
	 * 				the alias of the storage to open
	 * @param dbMan
	 * 				the db manager to use to open the storage
	 * @return The opened db.
	 * @throws IOException
	 * 				if storage could not be opened
	 */
	public DB getDB(String name, DBManager dbMan) throws IOException {
		// get the first index of ALIAS
		int aliasIndex = name.indexOf(ALIAS);
		String fname = null;
		String alias = null;
		// Names have the form [file:<root>:]alias:<alias>. For "file:/data/zb:alias:stick1",
		// aliasIndex is 14, fname is substring(5, 13) = "/data/zb" and alias is "stick1". The
		// split uses the first "alias:", so a root path that contains that text splits too early.
		if (name.startsWith(ALIAS_FILE)) {
			// if there is a root definition get it
			fname = name.substring(ALIAS_FILE.length(), aliasIndex - 1);
		}
		// get the alias
		alias = name.substring(aliasIndex == -1 ? 0 : aliasIndex + ALIAS.length());
		// return the device db either with using the root or by not
		return fname == null ? dbMan.getCustomDB(alias) : dbMan.getCustomDB(alias, new File(fname));
	}

	/**
	 * Gets the data version supported by this implementation of the backup provider.
	 * @return the data version string
	 */
	public String getDataVersion() {
		// The version is sent as the string "1", and restore0 parses it with Integer.parseInt.
		return Integer.toString(BACKUP_VERSION);
	}

	/**
	 * Restores the data from an InputStream. Errors are logged.
	 * @param in InputStream source of the backup
	 * @param dataVerString data version string
	 * @return always true
	 * @throws Exception never, errors are logged
	 */
	public boolean restore(InputStream in, String dataVerString) throws Exception {
		try {
			// Errors are only logged, and the false that restore0 returns for a newer data version
			// is dropped, so callers always get true.
			security.doPrivileged(this, RESTORE_ACTION, in, dataVerString);
		} catch (Throwable t) {
			log.error("Unable to restore!", t);
		}
		return true;
	}

	boolean restore0(InputStream in, String dataVerString) throws Exception {
		// A version string that is not numeric throws NumberFormatException, which restore logs. A
		// version of 2 or more returns false before anything is stopped or written.
		int ver = Integer.parseInt(dataVerString);
		if (ver > BACKUP_VERSION) {
			return false;
		}
		// get the DBManager
		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef != null) {
			DBManager dbMan = (DBManager) bc.getService(dbManRef);
			if (dbMan != null) {
				try {
					// stop the driver during the restore
					if (stopDriver) {
						try {
							driverActivator.stop(bc);
							startDriver = true;
						} catch (Exception exc) {
							log.error("Error while stopping ZigBee driver " + driverName + " during system restore!", exc);
						}
					}
					// open the backup stream
					ZipInputStream zin = ZipIOFactory.createZipInputStream(in);
					ZipEntry entry = null;
					DB db = null;
					// restore all storage from the backup stream
					while ((entry = zin.getNextEntry()) != null) {
						// get the device storage (including the main) from the entry name
						db = getDB(entry.getName(), dbMan);
						try {
							// restore the data in the device storage (including the main)
							db.restore(zin);
						} finally {
							// unget the device storage (including the main)
							dbMan.ungetCustomDB(db);
						}
					}
				} finally {
					// Restarting in finally brings the driver back even when reading the archive
					// throws. If start fails, the flag stays true.
					if (startDriver) {
						try {
							// start the driver again
							driverActivator.start(bc);
							startDriver = false;
						} catch (Exception exc) {
							log.error("Error while starting ZigBee driver " + driverName + " during system restore!", exc);
						}
					}
					// unget the dbmanager
					bc.ungetService(dbManRef);
				}
			}
		}
		return true;
	}

	/**
	 * Adds alias for storage activated
	 *
	 * @param alias
	 * 			alias of the storage
	 * @param root
	 * 			root of the storage
	 * @throws IOException
	 * 			if unable to retrieve current alias
	 */
	public void addStickName(String alias, File root) throws IOException {
		// open DBManager
		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef != null) {
			DBManager dbMan = (DBManager) bc.getService(dbManRef);
			if (dbMan != null) {
				try {
					// get the main database
					DB storageDb = dbMan.getCustomDB(driverName);
					try {
						// prepare the path for the current alias
						// create the full name, the format is [file:<root>:]alias:<alias> - hence the aliases
						// for non-default location will never be equal to the default location
						StringBuilder name = new StringBuilder(20);
						// Without a root, the name is just "alias:<alias>", the same form that
						// getDB reads back as a default-location storage.
						if (root != null) {
							name.append(ALIAS_FILE);
							name.append(root.getAbsolutePath());
							name.append(':');
						}
						name.append(ALIAS);
						name.append(alias);
						String[] storageName = new String[] {
								name.toString()
						};
						// get the previous usage time
						long prevTime = storageDb.isPresent(storageName) ? storageDb.getLongValue(storageName) : 0;
						// get the current system time
						long time = System.currentTimeMillis();
						// if the previous time was before
						if (time > prevTime) {
							// store the current time for usage tracking
							storageDb.setValue(storageName, time);
						}
					} finally {
						// unget the main storage
						dbMan.ungetCustomDB(storageDb);
					}
				} finally {
					// ungetservice the dbmanager
					bc.ungetService(dbManRef);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(
	 * int, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public Object dispatchPrivileged(int type, Object first, Object second,
			Object third, Object fourth) throws Exception {
		// Any other type does nothing. null is always returned, so the result of restore0 goes no
		// further.
		if (type == BACKUP_ACTION) {
			// do backup
			OutputStream out = (OutputStream)first;
			backup0(out);
		} else if (type == RESTORE_ACTION) {
			// do the restore
			InputStream in = (InputStream)first;
			String dataVerString = (String)second;
			restore0(in, dataVerString);
		}
		return null;
	}

}
