package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Controls the life cycle of the bundle.
 *
 */
public final class Activator implements BundleActivator { 

    /** The static logger variable */
    private static Logger logger;
    
    /** The adapter which registers itself as a service when created in the start method */
    private CameraAdapter adapter;
    
    /** BundleContext to be used from the static methods */
    private static BundleContext bundleContext;
    
    /**
     * {@inheritDoc}
     */
    public void start(BundleContext context) throws Exception {
        // The context is stored first so that static helpers such as getSystemProperty can use it
        // while the adapter below is being built.
        bundleContext = context;
        // The logger is created before the first debug call and before the adapter, which logs
        // during construction.
        logger = new Logger(context);
        CameraUtil.debug("Starting Cameras HDM Adapter ...", null);
        // The constructor registers the HomeProtocolAdapter service, so the adapter is reachable
        // from this point on.
        adapter = new CameraAdapter(bundleContext);
    }

    /**
     * {@inheritDoc}
     */
    public void stop(BundleContext context) {
        CameraUtil.debug("Stopping Cameras HDM Adapter ...", null);
        if(null != adapter) {
            // Closing unregisters the adapter service and closes the device manager before the
            // logger is released below.
            adapter.close();
            adapter = null;
        }
        if(logger != null) {
            // The logger is closed last so the shutdown steps above can still log.
            logger.close();
            logger = null;
        }
    }
    
    /**
     * Execute a runnable in a separate thread
     * @param runnable the runnable to be executed
     * @param threadName the name of the thread that will execute the runnable
     */
    public static void executeRunnable(Runnable runnable, String threadName) {
        // Each call starts a new, unpooled thread that is not tracked or joined by this class.
        new Thread(runnable, threadName).start();
    }
    
    /**
     * Return a system property using the registered bundle context 
     * @param key the property key
     * @param defaultValue the default value
     * @return a string representing the value for the specified property or the default value
     * in case the property does not exist
     */
    public static String getSystemProperty(final String key, String defaultValue) {
        // This relies on start having run; before that, bundleContext is still null.
        return PropertyUtils.getProperty(bundleContext, key, defaultValue);
    }

}
