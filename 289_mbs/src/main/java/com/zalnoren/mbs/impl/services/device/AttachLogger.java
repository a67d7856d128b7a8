package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.services.db.DB;

import java.util.Hashtable;

/**
 * This class has function in Device Manager to keep records about attachments between device and driver in persistent manner.
 */

public class AttachLogger {
	
	/**
	 * Reused DB key path: [0] is the fixed root "Attachments", [1] the driver ID, [2] the device
	 * PID; it is shared state and only touched under the uninstaller lock.
	 */
	String[] node;
	Hashtable hash;
	/**
	 * When false, unlogAttachment does nothing, so DB records survive device and driver removal.
	 */
	static boolean unlogAttachments = true;
	IdleDriverUninstaller uninstaller;
	
	/**
	 * All DB access and the cached hash are guarded by the monitor of this uninstaller, so it must
	 * be non-null.
	 */
	AttachLogger(IdleDriverUninstaller uninstaller) {
		this.uninstaller = uninstaller;
		this.node = new String[3];
		node[0] = "Attachments";
	}

	/**
	 * Adds record about attachment with specified driver ID to device PID
	 * @param devicePID specified device 
	 * @param driverId specified driver ID
	 */
	void logAttachment(String devicePID, String driverId) {
		if (devicePID == null || driverId == null) {
			return;
		}		
		
		synchronized(uninstaller) {
			// The cache is loaded from the DB on first use and then kept in step with each
			// successful write or delete.
			if (hash == null) {
				hash = getAttachmentsLog();
			}
			
			// Already recorded for this pair, so the DB write is skipped.
			if (driverId.equals((String)hash.get(devicePID))) {
				return;
			}
			
			DB db = uninstaller.getDB();
			if (db != null) {
				try {
					node[1] = driverId;
					node[2] = devicePID;
					// The record is the path itself; no value is stored.
					db.setValue(node, null, (byte) 0);
					// The cache is updated only after the DB write succeeds, so a failed write
					// leaves both unchanged.
					hash.put(devicePID, driverId);

				} catch (Exception e) {
					DeviceManagerActivator.error("[DM] Error while logging attachment in DB", e);
				}
			}
		}
	}

	/**
	 * Removes record about attachment to the specified driver of the specified device
	 * @param devicePID specified device
	 * @param driverId specified driver ID
	 */
	void unlogAttachment(String devicePID, String driverId) {
		if (devicePID == null || driverId == null || !unlogAttachments) {
			return;
		}
		
		synchronized(uninstaller) {
			if (hash == null) {
				hash = getAttachmentsLog();
			}
			DB db = uninstaller.getDB();
			if (db != null) {
				try {
					node[1] = driverId;
					node[2] = devicePID;
					// Deletes only the record under this driver; the cache entry for the device is
					// dropped whatever driver it held.
					db.delete(node);
					hash.remove(devicePID);

				} catch (Exception e) {
					DeviceManagerActivator.error("[DM] Error while unlogging attachment in DB", e);
				}
			}
		}
	}

	/**
	 * Returns the ID of the driver attached to specified device PID
	 * @param devicePID specified device
	 * @return the logged driver ID, or null if there is none
	 */
	String getDriverID(String devicePID) {
		synchronized(uninstaller) {
			if (hash == null) {
				hash = getAttachmentsLog();
			}
			return hash != null ? (String)hash.get(devicePID) : null;
		}
	}

	/**
	 * Retrieves the devices attachments for which records are stored in persistent manner
	 * @return a Hashtable that contains attachment-records - keys - device PID, values - driver ID
	 */
	Hashtable getAttachmentsLog() {
		// Returns an empty table, never null, when no DB is available or listing fails.
		Hashtable h = new Hashtable(10);
		synchronized(uninstaller) {
			DB db = uninstaller.getDB();
			if (db != null) {
				try {
					// Clearing [1] and [2] makes the first list return the driver IDs under the
					// root.
					node[2] = node[1] = null;
					String[] driverIds = db.list(node, (byte) 0);
	
					if (driverIds != null) {
						for (int i = 0; i < driverIds.length; i++) {
							node[1] = driverIds[i];
							String[] devicePIDs = db.list(node, (byte) 0);
							if (devicePIDs != null) {
								for (int j = 0; j < devicePIDs.length; j++) {
									// A device listed under several drivers keeps the last driver
									// seen.
									h.put(devicePIDs[j], driverIds[i]);
								}
							}
						}
					}

				} catch (Exception e) {
					DeviceManagerActivator.error("[DM] getAttachmentsLog - DB error", e);
				}
			}
		}		
		return h;
	}

}
