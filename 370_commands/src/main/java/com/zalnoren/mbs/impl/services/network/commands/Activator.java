/*
 * Registers the network console commands while a network manager service is present. The service
 * tracker calls back into this class: addingService binds the first manager that appears to a new
 * Commands object and registers it, removedService withdraws it when that same manager leaves, and
 * stop withdraws it and closes the tracker.
 */
package com.zalnoren.mbs.impl.services.network.commands;

import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the network manager service and registers the pluggable network commands while it is available.
 */
public class Activator implements BundleActivator, 
    ServiceTrackerCustomizer {
    private BundleContext context;
    private ServiceTracker st;
    /**
     * Non-null while the commands are registered; it keeps a second manager from creating another
     * registration.
     */
    private ServiceRegistration<?> plReg;
    private Commands commands;
    /**
     * Reference of the manager the commands use; removedService only reacts to this one.
     */
    private ServiceReference<?> nwRef;

    public void start(BundleContext context) {
        this.context = context;
        st = new ServiceTracker(context, NetworkManager.class.getName(), this);
        st.open();
    }

    public void stop(BundleContext context) {
        if (plReg != null) {
            plReg.unregister();
            commands = null;
            plReg = null;
        }
        if (st != null) {
            st.close();
        }
    }
    
    /**
     * Registers the pluggable commands to the bundle context when a network manager is registered.
     */
    public Object addingService(ServiceReference reference) {
        NetworkManager manager = (NetworkManager) context.getService(reference);
        // A later manager is still returned and tracked but gets no commands.
        if (manager != null && plReg == null) {
            nwRef = reference;
            commands = new Commands(context);
            Dictionary<String, String> props = new Hashtable<String, String>(2);
            props.put("description", commands.getGroupHelpMessage());
            props.put("group", commands.getGroupName());
            // The manager is set before registration, so the commands never run without one.
            commands.manager = manager;
            plReg = context.registerService(PluggableCommands.class.getName(), commands, props);
        }
        return manager;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * Unregisters the pluggable commands from the bundle context when the network manager is removed.
     */
    public void removedService(ServiceReference reference, Object service) {
        if (plReg != null && nwRef.equals(reference)) {
            plReg.unregister();
            plReg = null;
            commands = null;
            // Releases the service obtained in addingService.
            context.ungetService(reference);
        }
    }
}
