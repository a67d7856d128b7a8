package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.impl.services.delivered.DeliveredComponentsImpl;
import com.zalnoren.mbs.services.deploymentadmin.ExtendedDeploymentAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.deploymentadmin.DeploymentAdmin;

/**
 * The Bundle Activator of the DeploymentAdmin. It registers the DeploymentAdmin
 * and the DeliveredComponentsService objects as services.
 * 
 */
public class DeploymentActivator implements BundleActivator {

    /**
     * The BundleContext of the bundle.
     * 
     */
    public static BundleContext bc;

    /**
     * A reference to the registration of DeploymentAdmin. It is needed for
     * unregistration on bundle stop.
     */
    private ServiceRegistration sReg;

    /**
     * The DeploymentAdminFactory.
     */
    private DeploymentAdminFactory deploymentAdminFactory;

    /**
     * A flag which indicates the presence of security manager
     */
    public static boolean security = false;

    /**
     * The DeliveredComponentsService
     */
    private DeliveredComponentsImpl deliveredComponentsService;

    /**
     * Logger variables
     */
    public static boolean LOG_DEBUG, 
        LOG_DEBUG_STACKS;

    /**
     * Static so the static logging helpers below can reach it. Those helpers check it for null, so
     * logging after stop() is dropped.
     */
    private static Log log;

    boolean startup = false;

    /**
     * Holds ticks: [0] the last tick, [1] the tick before it, [2] the start tick. It is allocated
     * only when measurements are on.
     */
    static long[] time = null;

    /**
     * Logs the message followed by the ticks elapsed since the previous call.
     */
    static void timeLog(String message) {
        // It must be called only while time is non-null, meaning startup is on and start() has not
        // finished.
        time[1] = time[0];
        log.measure(message + String.valueOf((time[0] = Time.getTick()) - time[1]));
    }

    public void start(BundleContext context) throws BundleException {
        // Do we need to log debugging stacks
        LOG_DEBUG_STACKS = PropertyUtils.getBoolean(context,
                "mbs.deploymentadmin.debug.stacks");
        // Do we have debug messages
        LOG_DEBUG = PropertyUtils.getBoolean(context,
                "mbs.deploymentadmin.debug");

        // Should we have time logs
        startup = PropertyUtils.getBoolean(context, "mbs.measurements.full");
        if (!startup) {
            startup = PropertyUtils.getBoolean(context,
                    "mbs.measurements.bundles");
        }
        // Timing starts before bc and log exist, so the first measurement also covers creating the
        // Log.
        if (startup) {
            time = new long[3];
            time[0] = time[2] = Time.getTick();
        }
        // Save the bundle context as it is needed later on
        bc = context;
        // Initialize the Log instance
        log = new Log(bc, false);
        // Set the debug property
        log.setDebug(LOG_DEBUG);
        // Do we need to print to console ?
        log.setPrintOnConsole(PropertyUtils.getBoolean(context,
                "mbs.deploymentadmin.console"));

        if (startup)
            timeLog("[BEGIN - start method] Creating Log instance took ");

        // - A flag which indicates the presence of a security manager
        security = (System.getSecurityManager() != null);

        // The factory is registered under both interfaces so either kind of lookup returns the
        // same factory.
        deploymentAdminFactory = new DeploymentAdminFactory(bc);

        sReg = bc.registerService(new String[] {
            DeploymentAdmin.class.getName(), 
            ExtendedDeploymentAdmin.class.getName() 
        }, deploymentAdminFactory, null);

        if (startup)
            timeLog("Registering DeploymentAdmin Factory as service took ");

        // This must come after bc is assigned, because DeliveredComponentsImpl reads the static bc
        // when it resolves its directory.
        deliveredComponentsService = new DeliveredComponentsImpl(bc);
        deliveredComponentsService.open();

        if (startup)
            timeLog("Creating and registering the DeliveredComponentsService as service took ");
        
        if (startup) {
            log.measure("[END - start method] LogActivator.start() method executed for "
                    + String.valueOf(time[0] - time[2]));
            // Releasing the array disables timeLog for the rest of the bundle's life.
            time = null;
        }
    }

    public void stop(BundleContext context) throws BundleException {
        if (sReg != null) {
            sReg.unregister();
            sReg = null;
        }
        if (deploymentAdminFactory != null) {
            deploymentAdminFactory.close();
            deploymentAdminFactory = null;
        }
        // The log is closed before the delivered service is unregistered, so errors raised during
        // that unregistration are not logged.
        if (log != null) {
            log.close();
            log = null;
        }

        if (deliveredComponentsService != null) {
            deliveredComponentsService.close();
        }

        // Cleared last. Calls through a delivered-components service reference still held
        // elsewhere would then hit a null context.
        bc = null;
    }

    /**
     * When debug level logging is enabled the message will be logged through
     * framework Log Service, otherwise will be ignored.
     * 
     * @param message
     *            The message, to be logged.
     * @param ex
     *            Details about the message. Can be null.
     */
    public static void debug(String message, Throwable ex) {
        // Both flags are checked, so debug calls made before start() or after stop() do nothing.
        if (LOG_DEBUG && log != null)
            log.debug(message, ex);
    }

    /**
     * Logs the message at error level through the Framework Log Service,
     * if the log is available.
     * 
     * @param message
     *            The message, to be logged.
     * @param ex
     *            Details about the message. Can be null.
     */
    public static void error(String message, Throwable ex) {
        if (log != null)
            log.error(message, ex);
    }

    /**
     * Logs the message at warning level through the Framework Log Service,
     * if the log is available.
     * 
     * @param message
     *            The message, to be logged.
     * @param ex
     *            Details about the message. Can be null.
     */
    public static void warning(String message, Throwable ex) {
        if (log != null) {
            log.warning(message, ex);
        }
    }

    /**
     * Logs a time measurement message through the Framework Log Service,
     * if the log is available.
     * 
     * @param message
     *            The message, to be logged.
     */
    public static void measure(String message) {
        if (log != null) {
            log.measure(message);
        }
    }

}
