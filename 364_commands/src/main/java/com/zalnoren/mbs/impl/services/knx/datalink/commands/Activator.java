/*
 * Registers one KNXAccessCommands object as both a pluggable command group and a handler for KNX
 * frame events while the bundle runs. start keeps the bundle context that registerService needs to
 * build and register the commands, and stop unregisters the service before closing the commands.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator, Constants {

    /**
     * Both interface names go into a single registration, so one object serves as the command
     * group and also receives frame events.
     */
    private static final String[] SERVICES = new String[] {
        PluggableCommands.class.getName(),
        EventHandler.class.getName()
    };

    private BundleContext context;
    private KNXAccessCommands knxAccessCommands;
    private ServiceRegistration knxAccessCommandsReg;

    public final void start(BundleContext context) throws Exception {
        this.context = context;
        registerService();
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        unregisterService();
        this.context = null;
    }

    private void registerService() {
        // The guard keeps a repeated call from registering a second instance.
        if (knxAccessCommandsReg == null) {
            Hashtable props = new Hashtable(5);
            props.put(EventConstants.EVENT_TOPIC,
                    new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" });
            knxAccessCommands = new KNXAccessCommands(context);
            props.put("group", knxAccessCommands.getGroupName());
            props.put("description", knxAccessCommands.getGroupHelpMessage());
            knxAccessCommandsReg = context.registerService(SERVICES, knxAccessCommands, props);
        }
    }

    private void unregisterService() {
        // The service is withdrawn before close, so other bundles are no longer offered it while
        // it shuts down.
        if (knxAccessCommandsReg != null) {
            knxAccessCommandsReg.unregister();
            knxAccessCommandsReg = null;
        }
        if (knxAccessCommands != null) {
            knxAccessCommands.close();
            knxAccessCommands = null;
        }
    }

}
