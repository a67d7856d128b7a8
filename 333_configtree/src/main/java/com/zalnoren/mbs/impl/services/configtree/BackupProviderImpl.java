/*
 * Backs up and restores configuration data through ConfigDBUtils, accepting data versions up to 1.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Backup provider implementation of config files.
 */
public class BackupProviderImpl implements BackupProvider {
    public void backup(OutputStream out) throws Exception {
    	ConfigDBUtils.backup(out);
    }

    /**
     * Config data format version, currently 1.
     */
    public String getDataVersion() {
        return Integer.toString(1);
    }

    public boolean restore(InputStream in, String dataVersion) throws Exception {
		int ver = 0;
        try {
            // A missing or non-numeric version leaves ver at 0 and is restored like older data;
            // only versions above 1 are refused.
            ver = Integer.parseInt(dataVersion);
        } catch (NumberFormatException e) {}
		if (ver > 1) {
		    return false;
		}
		
		ServiceTracker dbTracker = Activator.tracker;
        if (dbTracker == null) {
            return false;
        }
        // access config files
        DBManager dbMan = null;
        // dbm is read before the tracker is closed, because close runs removedService, which sets
        // ConfigDBUtils.dbm to null and unregisters the admin service.
        synchronized (ConfigDBUtils.class) {
            dbMan = ConfigDBUtils.dbm;
            ConfigDBUtils.restore = true;
        }
        try {
            if (dbMan != null) {
                // close the DBManager tracker
                dbTracker.close();
                // restore config files
                ConfigDBUtils.restore(in, ver, dbMan);
            }
        } finally {
            synchronized (ConfigDBUtils.class) {
                ConfigDBUtils.restore = false;
            }
            // Reopening the tracker runs addingService again, which rebinds the DBManager and
            // re-registers the admin service.
            dbTracker.open();
        }

        // Returns false when no DBManager was bound, in which case nothing was restored.
        return dbMan != null;
    }
}
