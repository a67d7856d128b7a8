/*
 * Keeps each light's presets as an int array in a custom database, under the path alias, uid,
 * presets; the database is opened through a tracked database manager service. The database handle
 * comes and goes with that service, and every read or write is skipped while it is absent, so
 * loads then return null and saves are dropped. It is also the backup provider: backup dumps the
 * whole database. Once the manager has called markRegistred, restore disposes the manager,
 * restores the data, and starts the manager again.
 */
package com.welvera.items.impl.color;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the color presets of the hue lights backing the {@link HueColorPresetImpl} objects
 * and provides backup and restore possibilities for all the color presets.
 */
public class HueColorPresetStorage implements BackupProvider, ServiceTrackerCustomizer<DBManager, DBManager> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HueColorPresetStorage.class);

    /**
     * Restore accepts only data tagged with this exact version.
     */
    private static final String VERSION = "1.0.0";

    public static final String DB_ALIAS = "HueColorPreset";
    public static final String DB_PRESETS = "presets";

    private final BundleContext bc;
    private final HueColorPresetManager manager;

    private ServiceTracker<DBManager, DBManager> dbTracker;
    private DBManager dbManager;
    private DB db;

    /**
     * Set by markRegistred; it tells restore that the manager is running and must be stopped and
     * restarted.
     */
    private boolean stopManager;
    /**
     * Guards db and dbManager, which the tracker callbacks replace.
     */
    private Object lock;

    /**
     * Constructor for a new HueColorPresetStorage.
     *
     * @param bc the BundleContext
     * @param manager the HueColorPresetManager
     */
    public HueColorPresetStorage(BundleContext bc, HueColorPresetManager manager) {
        this.bc = bc;
        this.manager = manager;
        this.lock = new Object();
        // Opened at once, so a database manager that is already registered is picked up during
        // construction.
        dbTracker = new ServiceTracker(bc, DBManager.class, this);
        dbTracker.open();
    }

    /**
     * Closes all currently active resources.
     */
    protected void close() {
        dbTracker.close();
    }

    @Override
    public DBManager addingService(ServiceReference<DBManager> ref) {
        DBManager service = bc.getService(ref);
        synchronized (lock) {
            dbManager = service;
            if (dbManager != null) {
                // Open persistent storage
                try {
                    // Opens the database under the alias; on failure the error is logged and db is
                    // not set.
                    db = dbManager.getCustomDB(DB_ALIAS);
                } catch (IOException ex) {
                    LOGGER.error("[HueColorPresetStorage] Error opening persistent storage.", ex);
                }
            }
        }
        return service;
    }

    @Override
    public void modifiedService(ServiceReference<DBManager> ref, DBManager service) {
        /* do nothing */
    }

    @Override
    public void removedService(ServiceReference<DBManager> ref, DBManager service) {
        synchronized (lock) {
            // Only the database manager in use is released; removal of any other tracked one is
            // ignored.
            if (service == dbManager) {
                if (db != null) {
                    try {
                        dbManager.ungetCustomDB(db);
                    } catch (IOException ex) {
                        LOGGER.error("HueColorPresetStorage] Error closing persistent storage.", ex);
                    }
                    db = null;
                }
                dbManager = null;
            }
        }
    }

    /**
     * Get all the stored hue light records
     *
     * @return List<String>
     */
    public List<String> getStoredHueLightUIDs() {
        String[] hueLightNodes;
        try {
            synchronized (lock) {
                // Lists the child nodes of the alias node, which are the light uids written by
                // savePresets; without a database or on error the list is empty.
                hueLightNodes = db != null ? db.list(new String[]{DB_ALIAS}, (byte) 0) : new String[0];
            }
        } catch (IOException e) {
            hueLightNodes = new String[0];
        }
        return Arrays.asList(hueLightNodes);
    }

    /**
     * Loads all the persisted color presets by any associated hue light
     *
     * @param uid uid of the hue light
     * @return int[]
     */
    public int[] loadPresets(String uid) {
        // Returns null when there is no database, no record, or the read fails; the manager treats
        // null as all slots empty.
        return (int[]) readDBValue(new String[] {DB_ALIAS, uid, DB_PRESETS});
    }

    /**
     * Save all the color presets for the associated hue light by uid
     *
     * @param uid uid of the hue light
     * @param presets all the color presets
     */
    public void savePresets(String uid, int[] presets) {
        // Stored with value type 4 as one array at the presets leaf.
        writeDBValue(new String[] {DB_ALIAS, uid, DB_PRESETS}, presets, (byte) 4);
    }

    /**
     * Deletes the whole record of the associated hue light by uid
     *
     * @param uid uid of the hue light
     */
    public void deleteHueLightPresetRecord(String uid) {
        // Deletes the uid node, removing the presets leaf beneath it.
        writeDBValue(new String[] {DB_ALIAS, uid}, null, (byte) 0);
    }

    private Object readDBValue(String[] path) {
        Object value = null;
        if (db != null) {
            synchronized (lock) {
                try {
                    value = db.getValue(path);
                    LOGGER.debug("[HueColorPresetStorage] Loaded data: {} = {}.", Arrays.asList(path), value);
                } catch (Exception ex) {
                    LOGGER.error("[HueColorPresetStorage] Error loading data: {}.", Arrays.asList(path), ex);
                }
            }
        }
        return value;
    }

    private void writeDBValue(String[] path, Object value, byte valueType) {
        if (db != null) {
            synchronized (lock) {
                LOGGER.debug("[HueColorPresetStorage] Saving data: {} = {} ...", Arrays.asList(path), value);
                try {
                    // A null value means the path is deleted rather than a null being stored.
                    if (value == null) {
                        db.delete(path);
                    } else {
                        db.setValue(path, value, valueType);
                    }
                } catch (IOException ex) {
                    LOGGER.error("[HueColorPresetStorage] Error saving data: {} = {}.", Arrays.asList(path), value, ex);
                }
            }
        }
    }

    /**
     * Reset all data for the hue light color presets
     */
    public void reset() {
        synchronized (lock) {
            if (db == null) {
                return;
            }
            LOGGER.debug("[HueColorPresetStorage] Deleting all data...");
            try {
                // Deleting the alias node removes every light's record at once.
                db.delete(new String[]{DB_ALIAS});
            } catch (IOException ex) {
                LOGGER.error("[HueColorPresetStorage] Error deleting all data.", ex);
            }
        }
    }

    @Override
    public void backup(OutputStream out) throws Exception {
        synchronized (lock) {
            if (db != null) {
                db.backup(out);
            }
        }
    }

    @Override
    public boolean restore(InputStream in, String dataVersion) throws Exception {
        // Any other version returns false and leaves the database untouched.
        if (!VERSION.equals(dataVersion)) {
            return false;
        }
        synchronized (lock) {
            if (db != null) {
                boolean startManager = false;
                // The manager is stopped first so no item writes presets while the database is
                // replaced; it is restarted only if the stop succeeded.
                if (stopManager) {
                    try {
                        manager.dispose();
                        startManager = true;
                    } catch (Exception exc) {
                        LOGGER.error("[HueColorPresetStorage] Error while stopManager HomeConnect during system restore!", exc);
                    }
                }

                db.restore(in);
                if (startManager) {
                    try {
                        // Restarting reopens the actuator tracker, so the items are rebuilt from
                        // the restored presets.
                        manager.init();
                    } catch (Exception exc) {
                        LOGGER.error("[HueColorPresetStorage] Error while starting HomeConnect during system restore!", exc);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public String getDataVersion() {
        return VERSION;
    }

    public void markRegistred() {
        stopManager = true;
    }

}
