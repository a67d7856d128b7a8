/*
 * Registers the policy console commands as a PluggableCommands service while a PolicyAdmin service
 * is available. A ServiceTracker opened in start calls back as PolicyAdmin services appear and
 * disappear. The first one obtained is wrapped in a PolicyCommands and registered, and a removal
 * unregisters it. Both callbacks are synchronized on the customizer and share reg, so adding and
 * removing cannot interleave. Closing the tracker in stop runs removedService for the tracked
 * services, which takes the commands down.
 */
package com.zalnoren.mbs.impl.services.policyadmin.commands;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator {
    /**
     * Set in start and cleared in stop; null means nothing is being tracked.
     */
    private ServiceTracker<PolicyAdmin, PolicyAdmin> tracker;
    /**
     * Registration of the commands service, or null when none exists; the shown code reads and
     * writes it only inside the synchronized callbacks.
     */
    ServiceRegistration<PluggableCommands> reg;

    /**
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext context) throws Exception {
        tracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class,
                new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>() {

                    @Override
                    public synchronized PolicyAdmin addingService(ServiceReference<PolicyAdmin> reference) {
                        PolicyAdmin ret = context.getService(reference);
                        // Only one registration exists at a time: while reg is set, further
                        // PolicyAdmin services are tracked but get no commands of their own.
                        if (reg == null && ret != null) {
                            PolicyCommands commands = new PolicyCommands(ret);
                            final Hashtable<String, String> props = new Hashtable<String, String>(3, 1.0f);
                            props.put("group", commands.getGroupName());
                            props.put("description", commands.getGroupHelpMessage());
                            reg = context.registerService(PluggableCommands.class, commands, props);
                        }
                        return ret;
                    }

                    @Override
                    public void modifiedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin service) {
                    }

                    @Override
                    public synchronized void removedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin service) {
                        // Runs for whichever tracked PolicyAdmin is removed; clearing reg lets the
                        // next added service register commands again.
                        if (reg != null) {
                            reg.unregister();
                            reg = null;
                        }
                    }
                });
        tracker.open();
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        if (null != tracker) {
            tracker.close();
            tracker = null;
        }
    }
}
