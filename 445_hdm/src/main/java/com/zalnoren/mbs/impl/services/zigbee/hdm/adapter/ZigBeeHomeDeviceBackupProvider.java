package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.Log;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * This class is responsible for backup and restore of zigbee.hdm adapter data.
 * The supplied data is stored in corresponding database - provided by DBManager
 * service. 
 */
public class ZigBeeHomeDeviceBackupProvider implements BackupProvider
{
    /**
     * Integer value indicating the version of the backup/restore data format.
     */
    private static final int DATA_VERSION = 1;
    
    /**
     * Bundle context, at which is registered the DBManager service.
     */
    private final BundleContext bc;

    /**
     * Log instance.
     */
    private final Log log;
    
    /**
     * Activator instance.
     */
    private final BundleActivator activator;
    
    /**
     * Flag indicating a start of this bundle is required after a restore.
     */
    private boolean start = false;

    /**
     * Flag indicating a stop of this bundle is required before a restore.
     */
    private boolean stop = false;
    
    /**
     * Creates a new instance of the Zigbee.hdm handler backup provider.
     * 
     * @param bc the bundle context for obtaining / ungetting of DBManager
     * service.
     * @param activator activator instance.
     * @param log the log instance.
     */
    public ZigBeeHomeDeviceBackupProvider(BundleContext bc, BundleActivator activator, Log log)
    {
        this.bc = bc;
        this.log = log;
        this.activator = activator;
    }
    
    /**
     * {@inheritDoc}.
     */
    public void registered()
    {
        // The stop-before-restore step is only enabled once this provider has been registered;
        // before that, restore does not stop the bundle.
        this.stop = true;
    }

    /**
     * {@inheritDoc}.
     */
    public void backup(OutputStream out) throws Exception
    {
        ServiceReference dbManagerRef = bc.getServiceReference(DBManager.class.getName());
        if (dbManagerRef != null)
        {
            DBManager dbManager = (DBManager)bc.getService(dbManagerRef);
            if (dbManager != null)
            {
                try
                {
                    // The custom DB is released in the finally block even when the backup throws.
                    // The service reference is released in the outer finally.
                    DB db = dbManager.getCustomDB("zigbee.key.configurations");
                    try
                    {
                        db.backup(out);
                    }
                    finally
                    {
                        dbManager.ungetCustomDB("zigbee.key.configurations");
                    }
                }
                finally
                {
                    bc.ungetService(dbManagerRef);
                }
            }
            else
            {
                log.warning("[ZigBeeKeyConfigurationBackupProvider]"
                        + " Cannot perform backup: DBManager service is not available!",
                        null);
            }
        }
        else
        {
            log.warning("[ZigBeeKeyConfigurationBackupProvider]"
                    + " Cannot perform backup: DBManager service is not available!",
                    null);
        }
    }

    /**
     * {@inheritDoc}. In order to restart the bundle there is a bundle stop
     * before restore and bundle start after restore.
     */
    public boolean restore(InputStream in, String dataVersion) throws Exception
    {
        // A non-numeric version string throws NumberFormatException. A version newer than
        // DATA_VERSION is refused by returning false; versions equal or older are accepted.
        int version = Integer.parseInt(dataVersion);
        if (version > DATA_VERSION)
        {
            return false;
        }
        ServiceReference dbManagerRef = bc.getServiceReference(DBManager.class.getName());
        if (dbManagerRef != null)
        {
            DBManager dbManager = (DBManager)bc.getService(dbManagerRef);
            if (dbManager != null)
            {
                // The bundle is stopped before the database is replaced, and start is set even if
                // the stop failed, so the restart is still attempted afterwards.
                if (this.stop)
                {
                    try
                    {
                        this.activator.stop(this.bc);
                    }
                    catch (Exception e)
                    {
                        this.log.error("[ZigBeeKeyConfigurationBackupProvider]"
                                + " Error while stopping HDM adapter during system restore!", e);
                    }
                    this.start = true;
                }
                try
                {
                    DB db = dbManager.getCustomDB("zigbee.key.configurations");
                    try
                    {
                        db.restore(in);
                    }
                    finally
                    {
                        dbManager.ungetCustomDB("zigbee.key.configurations");
                    }
                }
                finally
                {
                    // The restart is also done when the restore throws, so the bundle is not left
                    // stopped.
                    if (this.start)
                    {
                        try
                        {
                            this.activator.start(this.bc);
                        }
                        catch (Exception e)
                        {
                            this.log.error("[ZigBeeKeyConfigurationBackupProvider]"
                                    + " Error while starting HDM adapter during system restore!", e);
                        }
                        this.start = false;
                    }
                    bc.ungetService(dbManagerRef);
                }
            }
            else
            {
                this.log.warning("[ZigBeeKeyConfigurationBackupProvider]"
                        + " Cannot perform restore: DBManager service is not available!",
                        null);

            }
        }
        else
        {
            this.log.warning("[ZigBeeKeyConfigurationBackupProvider]"
                    + " Cannot perform restore: DBManager service is not available!",
                    null);
        }
        // True is returned even when DBManager was unavailable and nothing was restored; the only
        // sign of that case is the logged warning.
        return true;
    }

    /**
     * {@inheritDoc}. The implementation returns the version of the
     * implemented backup/restore data format.
     */
    public String getDataVersion()
    {
        return Integer.toString(DATA_VERSION);
    }
}
