package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DBServiceAccess;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Class used to save data in the custom DB whose reference is obtained dynamically through the
 * tracked DB manager.
 */
@LogSource
public class ZWaveDBTracker implements DBServiceAccess {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDBTracker.class);
	private final ZWaveProvider zwProvider;
	private final String customDBName;
	private final ServiceTracker<DBManager, DBManager> dbManagerTracker;

	/**
	 * Creates a new tracker for the custom DB with provided name.
	 * 
	 * @param zwProvider The provider used to create the DB manager tracker.
	 * @param customDBName The name of the custom DB to be handled.
	 */
	public ZWaveDBTracker(ZWaveProvider zwProvider, String customDBName) {
        if(logger.enabled) {
            logger.trace_debug_new("ZWaveDBTracker.java", 49, 0, "Initializing ZWaveDBServiceAccess for custom DB %s.", customDBName);
        }
		this.zwProvider = zwProvider;
		// A null filter tracks any DBManager service; nothing is found until startTracker is
		// called.
		dbManagerTracker = this.zwProvider.getServiceTracker(DBManager.class, null);
		this.customDBName = customDBName;
	}

	/**
	 * Starts tracking the DB manager.
	 */
	public void startTracker() {
		dbManagerTracker.open();
	}

	/**
	 * Stops tracking the DB manager.
	 */
	public void stopTracker() {
		dbManagerTracker.close();
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String[] key, Externalizable source) {
		try {
			DB db = getDB();
			if(db != null) {
			    if(logger.enabled) {
                    logger.trace_debug_new("ZWaveDBTracker.java", 76, 4, "DB %s is available - will save the persistent map", customDBName);
                }

				// The byte argument is passed through to the DB unchanged.
				db.setValue(key, source, (byte) 20);
				// The DB is released only after a successful write; if setValue throws, releaseDB
				// is skipped.
				releaseDB(db);
			} else if(logger.enabled) {
                logger.trace_debug_new("ZWaveDBTracker.java", 82, 4, "DB %s unavailable - persistent map won't be saved", customDBName);
            }
		} catch(IllegalArgumentException e) { // Unexpected
		    if(logger.enabled) {
                logger.trace_debug_new("ZWaveDBTracker.java", 85, 4, e, "Unexpected error while saving data");
            }
		} catch(IOException e) {
		    if(logger.enabled) {
                logger.trace_debug_new("ZWaveDBTracker.java", 87, 4, e, "Unexpected error while saving data");
            }
		}
	}

	/** {@inheritDoc} */
	@Override
	public void getValue(String[] key, Externalizable target) {
		try {
			DB db = getDB();
			if(db != null) {
			    if(logger.enabled) {
                    logger.trace_debug_new("ZWaveDBTracker.java", 98, 2, "DB %s is available - will read the persistent map.", customDBName);
                }

				// The target fills itself from the stored data; if the DB is missing, it keeps its
				// current contents.
				try {
					db.getValue(key, target);
				} finally {
					releaseDB(db);
				}
			} else if(logger.enabled) {
                logger.trace_debug_new("ZWaveDBTracker.java", 103, 2,
                        "DB %s unavailable - persistent map won't be restored.", customDBName);
            }
		} catch(IllegalArgumentException e) {
		    // An IllegalArgumentException here means the key has no stored node yet, which is
		    // normal on first start.
		    if(logger.enabled) {
                logger.trace_debug_new("ZWaveDBTracker.java", 106, 2, e, "Node does not exist. It will be created on save.");
            }
		} catch(IOException e) {
		    logger.trace_error_new("ZWaveDBTracker.java", 108, 2, e, "Error while reading saved data!");
		}
	}

	/**
	 * Gets a reference to the {@link #customDBName} persistent storage.
	 * 
	 * @return The DB reference or <tt>null</tt>. It is not guaranteed that the reference is valid (any
	 *         service can be temporary unavailable).
	 */
	private DB getDB() {
		// The manager can come and go at any time, so every access looks it up afresh instead of
		// caching it.
		DBManager man = dbManagerTracker.getService();
		if(man != null) {
			try {
				return man.getCustomDB(customDBName);
			} catch(IOException e) {
			    logger.trace_error_new("ZWaveDBTracker.java", 121, 1, e, "Error while trying to get custom DB %s.", customDBName);
			}
		}
		return null;
	}

	/**
	 * Release a reference to the {@link #customDBName} storage.
	 * 
	 * @param db The DB reference as returned by {@link #getDB()}.
	 */
	private void releaseDB(DB db) {
		// The manager is looked up again; if it went away meanwhile, the DB reference is not
		// released.
		DBManager man = dbManagerTracker.getService();
		if(man != null) {
			try {
				man.ungetCustomDB(db);
			} catch(IOException e) {
			    logger.trace_error_new("ZWaveDBTracker.java", 135, 3, e, "Error while trying to release custom DB %s.", customDBName);
			}
		}
	}
}
