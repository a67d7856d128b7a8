package com.ge.dspmicro.webconsole.techconsole;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the technician console: tracks the console's config manager service, which the page and
 * the JSON-RPC handler look up on each call, and registers the web console page.
 */
public class Activator implements BundleActivator {

    /** Tracks the ITechConsoleConfigManager service. */
    static ServiceTracker<ITechConsoleConfigManager, ITechConsoleConfigManager> techConsoleConfigMgrTracker;

    private TechConsolePlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        techConsoleConfigMgrTracker = new ServiceTracker<ITechConsoleConfigManager, ITechConsoleConfigManager>(
                context, ITechConsoleConfigManager.class, null);
        techConsoleConfigMgrTracker.open();
        plugin = new TechConsolePlugin();
        plugin.register(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (plugin != null) {
            plugin.unregister();
            plugin = null;
        }
        if (techConsoleConfigMgrTracker != null) {
            techConsoleConfigMgrTracker.close();
        }
    }
}
