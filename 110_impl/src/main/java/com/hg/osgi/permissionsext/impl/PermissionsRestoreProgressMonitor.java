/*
 * Watches backup operations and, once a restore has finished, updates this component's own bundle
 * on a pool thread. The component registers itself with BackupAdmin when it is activated and
 * unregisters when it is deactivated. operationStarted records whether the current operation is a
 * restore, and operationFinished reads that static flag to decide whether to schedule the update.
 * The provider callbacks only log.
 */
package com.hg.osgi.permissionsext.impl;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.ProgressMonitor;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class PermissionsRestoreProgressMonitor implements ProgressMonitor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Static, so the value is shared by every instance of the class; it is set by operationStarted
     * and cleared on activation, on deactivation and after a successful update.
     */
    private static boolean PERFORM_BUNDLE_RESTART = false;

    private BundleContext bc;

    @Reference
    private BackupAdmin backupAdmin;

    @Reference
    private ThreadPoolManager threadPoolManager;

    @Activate
    protected void activate(ComponentContext ctxt) {
        logger.debug("RestoreProgressMonitor activation");
        /* No restart should be performed when (re-)activating of this service. */
        setPerformBundleRestart(false);
        bc = ctxt.getBundleContext();
        // Registering last means a callback can only arrive once bc is already set.
        this.backupAdmin.addProgressMonitor(this);
    }

    private static void setPerformBundleRestart(final boolean newValue) {
        PERFORM_BUNDLE_RESTART = newValue;
    }

    @Deactivate
    protected void deactivate() {
        logger.debug("RestoreProgressMonitor deactivation");
        // Unregistering before bc is cleared stops new callbacks from seeing a half-torn-down
        // monitor.
        this.backupAdmin.removeProgressMonitor(this);
        setPerformBundleRestart(false);
        bc = null;
    }

    public void operationStarted(ServiceReference[] refs, int operation) {
        /* If the operation is actually a restore operation (= 79110004), a bundle restart must happen later on, 
         * when the restore is finished. */
        setPerformBundleRestart(79110004 == operation);
    }

    public void operationFinished() {
        // Both checks are needed: bc is null after deactivation, and the flag is false for any
        // operation that is not a restore.
        if (bc != null && PERFORM_BUNDLE_RESTART) {
            final Runnable runnable = new RestartRunnable();
            // The update runs on a thread-pool thread instead of inside the BackupAdmin callback.
            this.threadPoolManager.execute(runnable, "RestoreProgressMonitor - Bundle restart thread");
        }
    }

    /**
     * Inner class that allows the restart of the permission.core.extender bundle in the background.
     */
    final class RestartRunnable implements Runnable {
        public void run() {
            try {
            	// Updating the bundle stops and restarts it, so this component is deactivated and
            	// activated again.
            	bc.getBundle().update();
                setPerformBundleRestart(false);
            } catch (final BundleException e) {
                logger.error("handleEvent - cannot update permission.core.extender bundle", e);
            }
        }
    }

    public void setFinishedProviders(Map finished) {
        logger.debug("PermissionExt setFinishedProviders");
    }

    public void providerStarted(ServiceReference ref) {
        logger.debug("PermissionExt providerStarted");
    }

    public void providerFinished(ServiceReference ref, BackupStatus status) {
        logger.debug("PermissionExt providerFinished");
    }

	/**
	 * Package-private, so code in the same package can call run() directly without the thread
	 * pool.
	 */
	RestartRunnable getRestartRunnable() {
		return new RestartRunnable();
	}

}
