/*
 * Waits, through `BaseServicesTracker`, for the thread pool manager, timer and functional item
 * helper services. It starts the DA core through the activator reached via the backup provider and
 * stops it the same way. The order of the service names fixes the array indexes that `startCore`
 * casts.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.common.tracker.BaseServicesTracker;
import com.zalnoren.mbs.impl.services.da.internal.db.BackupProviderImpl;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class ServicesTrackerImpl extends BaseServicesTracker
{
    private BackupProviderImpl backupProvider;
    
    /**
     * Order matters: `startCore` reads `services[0]` as the thread pool manager, `services[1]` as
     * the timer and `services[2]` as the helper.
     */
    private static final String[] SERVICES = {
        ThreadPoolManager.class.getName(),
        Timer.class.getName(),
        FunctionalItemHelper.class.getName()
    };
    
    public ServicesTrackerImpl(BundleContext bc, BackupProviderImpl backupProvider, long[] time)
        throws InvalidSyntaxException
    {
        super(bc, SERVICES);
        this.backupProvider = backupProvider;
        // Called only after `backupProvider` is assigned, since `startCore` and `stopCore`
        // dereference it.
        open(time);
    }
    
    public void startCore(BundleContext bc, Object[] services, long[] time)
    {
        backupProvider.getActivator().startCore(
            bc,
            backupProvider.getDBManager(),
            (ThreadPoolManager) services[0],
            (Timer) services[1],
            (FunctionalItemHelper) services[2],
            time);
    }
    
    public void stopCore()
    {
        backupProvider.getActivator().stopCore();
    }
    
    public void logError(Throwable t)
    {
        // Tracker errors are reported under the devices log area.
        LogInternal.errorDevices(t.getMessage(), t);
    }

}
