/*
 * Exposes the notification console commands only while a NotificationAdmin service is available.
 * start opens a tracker on that service type with this object as customizer. The first service
 * offered is wrapped in a Commands object and registered as a PluggableCommands service with group
 * and description properties; removing that service unregisters the commands. The ref field pins
 * the one reference in use.
 */
package com.zalnoren.mbs.impl.services.notification.commands;

import com.zalnoren.mbs.services.notification.NotificationAdmin;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer
{
    private BundleContext context;
    private ServiceTracker tracker;
    private ServiceRegistration reg;
    private ServiceReference ref;

    public void start(BundleContext context) throws Exception
    {
        this.context = context;
        tracker = new ServiceTracker(context, NotificationAdmin.class.getName(), this);
        // Opening the tracker calls addingService for services already registered, so the commands
        // may be registered before start returns.
        tracker.open();
    }


    public void stop(BundleContext context) throws Exception
    {
        // Closing the tracker calls removedService for the tracked reference, which unregisters
        // the commands before the context is cleared.
        if (tracker != null)
            tracker.close();

        this.context = null;
    }


    public Object addingService(ServiceReference reference)
    {
        Object service = null;
        // While a reference is held, any further reference gets null back, which tells the tracker
        // not to track it, so only one service backs the commands at a time.
        if (ref == null && reference != null) {
            service = context.getService(reference);

            if (null != service) {
                ref = reference;

                Commands commands = new Commands((NotificationAdmin) service);

                Hashtable props = new Hashtable(3, 1f);
                props.put("group", commands.getGroupName());
                props.put("description", commands.getGroupHelpMessage());

                reg = context.registerService(PluggableCommands.class.getName(),
                        commands, props);
            }
        }

        return service;
    }


    public void modifiedService(ServiceReference reference, Object service) {}


    public void removedService(ServiceReference reference, Object service)
    {
        if (ref == reference && reg != null) {
            ref = null;
            reg.unregister();
        }
    }
}
