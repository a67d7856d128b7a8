/*
 * Fits this bundle into BaseBackupProvider: it supplies the database alias, the data version and
 * the logging hooks, and forwards startCore and stopCore to the Activator's startServices and
 * stopServices.
 */
package com.zalnoren.mbs.impl.services.da.config;

import com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider;
import com.zalnoren.mbs.services.db.DBManager;

import org.osgi.framework.BundleContext;

/**
 * Bundle specific implementation of the Backup Provider.
 * 
 */
public class BackupProviderImpl extends BaseBackupProvider {
    private static final String LOG_MEASUREMENTS_PREFIX = "[DA Config Activator] ";
    private Activator activator;
    
    public BackupProviderImpl(Activator activator, BundleContext bc, long[] time) {
        super(bc);
        // The activator is assigned before the inherited start runs, so a startCore reached from
        // start already has it.
        this.activator = activator;
        start(time);
    }
    
    /**
     * Returns the version of the stored data.
     */
    public String getDataVersion() {
        // The version is returned as the string 1, while isDataVersionSupported takes an int.
        return "1";
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#getDBAlias()
     */
    @Override
    public String getDBAlias() {
        return "da-configuration";
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#isDataVersionSupported(int)
     */
    @Override
    public boolean isDataVersionSupported(int dataVersion) {
        // Accepts any version up to 1, including 0 and negative values, and rejects 2 and above.
        return dataVersion <= 1;
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#startCore(org.osgi.framework.BundleContext, com.zalnoren.mbs.services.db.DBManager, long[])
     */
    @Override
    public void startCore(BundleContext bc, DBManager dbManager, long[] time) throws Exception {
        activator.startServices(dbManager, time);
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#stopCore()
     */
    @Override
    public void stopCore() {
        activator.stopServices();
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#logMeasure(long[], java.lang.String)
     */
    @Override
    public void logMeasure(long[] time, String message) {
        // Each message gets the Activator prefix so it lines up with the other startup
        // measurements.
        Log.measure(time,  LOG_MEASUREMENTS_PREFIX + message);
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#logError(java.lang.Throwable)
     */
    @Override
    public void logError(Throwable t) {
        // The throwable's message is used as the log text, together with the throwable itself.
        Log.errorDatabase(t.getMessage(), t);        
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#getLogDebug()
     */
    @Override
    public boolean getLogDebug() {
        // Debug output follows the log's database debug flag.
        return Log.hasDebugDatabase();
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider#logDebug(java.lang.String)
     */
    @Override
    public void logDebug(String message) {
        Log.debugDatabase(message);
    }
}
