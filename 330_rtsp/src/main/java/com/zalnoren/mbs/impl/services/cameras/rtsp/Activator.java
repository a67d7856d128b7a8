/*
 * Bundle lifecycle for the RTSP proxy: start sets up the static Logger before creating and opening
 * the RTSPProxyManager, and stop closes the manager before the Logger, so manager code can log
 * throughout.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * RTSP Server Activator
 */
public class Activator implements BundleActivator {
    private static Logger logger;
    private RTSPProxyManager proxyManager;

    @Override
    public void start(BundleContext bc) throws Exception {
        logger = new Logger(bc);

        proxyManager = new RTSPProxyManager(bc);
        proxyManager.open();
    }

    @Override
    public void stop(BundleContext bc) {
        if (proxyManager != null) {
            proxyManager.close();
            proxyManager = null;
        }

        if (logger != null) {
            Logger.close();
            logger = null;
        }

    }

    /**
     * Starts a fresh thread for each job under the given name; nothing here keeps a reference to
     * it or joins it.
     */
    public static void executeRunnable(Runnable job, String threadName) {
        new Thread(job, threadName).start();
    }

}
