/*
 * Backup provider for the Device Access DB. It reports the alias and text version held in
 * StorageManager, accepts stored format versions 7 through 21, and sends measurement, error and
 * debug output to LogInternal. Both constructors pass the bundle context to the base class, then
 * call start with the timing array and the optional old aliases. startCore creates a
 * ServicesTrackerImpl bound to this provider and stopCore closes it, so stopCore relies on
 * startCore having run first.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.impl.services.da.common.backup.BaseBackupProvider;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.ServicesTrackerImpl;
import com.zalnoren.mbs.services.db.DBManager;

import org.osgi.framework.BundleContext;

public class BackupProviderImpl extends BaseBackupProvider {
    private Activator activator;

    private ServicesTrackerImpl tracker;

    public BackupProviderImpl(Activator activator, BundleContext bc, long[] time) {
        this(activator, bc, time, null);
    }

    public BackupProviderImpl(Activator activator, BundleContext bc, long[] time, String oldAliases) {
        super(bc);
        this.activator = activator;
        start(time, oldAliases);
    }

    public Activator getActivator() {
        return activator;
    }

    public String getDataVersion() {
        return StorageManager.VERSION_TEXT;
    }

    @Override
    public String getDBAlias() {
        return StorageManager.DB_ALIAS;
    }

    @Override
    public boolean isDataVersionSupported(int index) {
        // The range is inclusive at both ends: 7 and 21 pass, while 6 and 22 fail.
        return index >= StorageManager.VERSION_7 && index <= StorageManager.VERSION;
    }

    @Override
    public void startCore(BundleContext bc, DBManager dbManager, long[] time) throws Exception {
        tracker = new ServicesTrackerImpl(bc, this, time);
    }

    @Override
    public void stopCore() {
        tracker.close();
    }

    @Override
    public void logMeasure(long[] time, String endMessage) {
        LogInternal.measureActivator(time, endMessage);
    }

    @Override
    public void logError(Throwable t) {
        LogInternal.errorStorage(t.getMessage(), t);
    }

    @Override
    public boolean getLogDebug() {
        return LogInternal.getDebugStorage();
    }

    @Override
    public void logDebug(String msg) {
        LogInternal.debugStorage(msg);
    }
}
