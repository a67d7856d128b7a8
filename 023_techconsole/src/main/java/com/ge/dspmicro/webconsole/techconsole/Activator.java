package com.ge.dspmicro.webconsole.techconsole;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the technician console: tracks the console's config manager service, which the page and
 * the JSON-RPC handler look up on each call, and registers the web console page and the JSON-RPC handler (a remote
 * service under its service PID with its exported methods).
 */
public class Activator implements BundleActivator {

    /** Tracks the ITechConsoleConfigManager service. */
    static ServiceTracker<ITechConsoleConfigManager, ITechConsoleConfigManager> techConsoleConfigMgrTracker;

    private TechConsolePlugin plugin;

    private ServiceRegistration<?> jsonRpc;

    @Override
    public void start(BundleContext context) throws Exception {
        techConsoleConfigMgrTracker = new ServiceTracker<ITechConsoleConfigManager, ITechConsoleConfigManager>(
                context, ITechConsoleConfigManager.class, null);
        techConsoleConfigMgrTracker.open();
        plugin = new TechConsolePlugin();
        plugin.register(context);
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Constants.SERVICE_PID, JsonRpcHandler.SERVICE_PID);
        props.put("service.exported.interfaces", JsonRpcHandler.EXPORTED_INTERFACES);
        props.put("remote.exported.methods", JsonRpcHandler.EXPORTED_METHODS);
        jsonRpc = context.registerService(com.zalnoren.mbs.services.remote.json.RemoteService.class.getName(), new JsonRpcHandler(), props);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (jsonRpc != null) {
            jsonRpc.unregister();
            jsonRpc = null;
        }
        if (plugin != null) {
            plugin.unregister();
            plugin = null;
        }
        if (techConsoleConfigMgrTracker != null) {
            techConsoleConfigMgrTracker.close();
        }
    }
}
