/*
 * Starts conditional identity support only when a ConditionalPermissionAdmin service is found at
 * start, and caches FrameworkAccess in a static field that CPIIdentityProvider.getPerms reads. A
 * ServiceTracker then waits for a DBManager. The first one that yields the custom database gets a
 * CPIIdentityProvider built over it, registered as the IdentityProvider along with a
 * BackupProvider over the same DB. When that DBManager goes away both registrations are withdrawn,
 * and stop closes the tracker before unloading the provider.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.condition;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator
{
    static final Logger LOG = LoggerFactory.getLogger(Activator.class);
    private static final String DB_NAME = "policy-admin-condition_identity";
    private ServiceTracker<DBManager, DBManager> dbTracker;

    ConditionalPermissionAdmin cpa;
    /**
     * Static so CPIIdentityProvider.getPerms can read it without a handle to this activator; it
     * stays null when no FrameworkAccess was registered at start, and getPerms then uses each
     * function's own permissions.
     */
    static FrameworkAccess fwAccess;

    /**
     * Replaced by each successful DB setup; the backup restore callback reads it to reload, and
     * stop uses it to close the provider's PolicyAdmin tracker.
     */
    private CPIIdentityProvider provider;

    @Override
    public void start(final BundleContext context) throws Exception
    {
        ServiceReference<ConditionalPermissionAdmin> cpaRef = context.getServiceReference(ConditionalPermissionAdmin.class);
        if (null != cpaRef)
        {
            cpa = context.getService(cpaRef);
        }

        ServiceReference<FrameworkAccess> fwaRef = context.getServiceReference(FrameworkAccess.class);
        if (null != fwaRef)
        {
            fwAccess = context.getService(fwaRef);
        }

        // Returning here leaves dbTracker and provider null, so stop skips its cleanup.
        if (null == cpa)
        {
            LOG.info("Conditional Permission Admin service is unavailable. Conditional Identity is disabled");
            return;
        }

        dbTracker = new ServiceTracker<DBManager, DBManager>(context,
                 DBManager.class,
                 new ServiceTrackerCustomizer<DBManager, DBManager>()
                 {

                     // The DBManager whose DB backs the current provider, or null when none is in
                     // use. The synchronized callbacks keep at most one active, so other
                     // DBManagers are tracked but unused, and since addingService runs once per
                     // service they are not reconsidered when the active one leaves.
                     private ServiceReference<DBManager> ref;
                     private ServiceRegistration<IdentityProvider> reg;
                     private ServiceRegistration<BackupProvider> backupReg;

                     @Override
                     public synchronized DBManager addingService(final ServiceReference<DBManager> reference)
                     {
                         // Obtained for every reference, used or not, so removedService ungets
                         // each one; returning the non-null service keeps it tracked.
                         DBManager service = context.getService(reference);
                         if (null == ref)
                         {
                             try
                             {
                                 final DB db = service.getCustomDB(DB_NAME);
                                 provider = new CPIIdentityProvider(db, cpa, context);
                                 reg = context.registerService(IdentityProvider.class, provider, null);
                                 backupReg = context.registerService(BackupProvider.class, new BackupProvider()
                                 {
                                     @Override
                                     public String getDataVersion()
                                     {
                                         return "1.0";
                                     }

                                     @Override
                                     public boolean restore(final InputStream in,
                                                            final String dataVersion)
                                         throws Exception
                                     {
                                         // Data tagged with any other version is rejected with
                                         // false and the DB is left untouched; after a matching
                                         // restore, provider.load rereads identities and reapplies
                                         // the stored CPI table.
                                         if (getDataVersion().equals(dataVersion))
                                         {
                                             db.restore(in);
                                             provider.load();
                                             return true;
                                         }

                                         return false;
                                     }

                                     @Override
                                     public void backup(final OutputStream out) throws Exception
                                     {
                                         db.backup(out);
                                     }
                                 }, null);
                                 // Set only after both registrations succeed; on an IOException
                                 // ref stays null, so the next DBManager to arrive gets another
                                 // attempt.
                                 ref = reference;
                             }
                             catch (IOException e)
                             {
                                 LOG.error("Error initializing DB storage", e);
                             }
                         }
                         return service;
                     }

                     @Override
                     public void modifiedService(final ServiceReference<DBManager> reference,
                                                 final DBManager service)
                     {
                     }

                     @Override
                     public synchronized void removedService(final ServiceReference<DBManager> reference,
                                                             final DBManager service)
                     {
                         context.ungetService(reference);
                         if (ref == reference)
                         {
                             try
                             {
                                 // A failure to release the DB is ignored so the registrations
                                 // below are still withdrawn.
                                 service.ungetCustomDB(DB_NAME);
                             }
                             catch (IOException e)
                             {
                             }
                             if (null != reg)
                             {
                                 reg.unregister();
                                 reg = null;
                             }

                             if (null != backupReg)
                             {
                                 backupReg.unregister();
                                 backupReg = null;
                             }
                             ref = null;
                         }
                     }

                 });
        dbTracker.open();
    }

    @Override
    public void stop(final BundleContext context) throws Exception
    {
        if (null != dbTracker)
        {
            // Closing the tracker runs removedService for the active DBManager, which unregisters
            // the identity and backup services before the provider is unloaded.
            dbTracker.close();
            dbTracker = null;
        }

        if (null != provider)
        {
            // unload closes the provider's PolicyAdmin tracker, whose removal callback puts back
            // the CPI table snapshot the provider saved.
            provider.unload();
        }

        cpa = null;
        fwAccess = null;
    }
}
