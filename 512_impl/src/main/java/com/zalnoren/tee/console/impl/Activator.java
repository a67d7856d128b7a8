package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.manager.TeeManager;

import java.util.StringTokenizer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Registers the TeeConsoleGroup when the TeeManager is
 * registered as service and unregisters it when the TeeManager is
 * unregistered.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    private BundleContext context;
    private ServiceTracker teeManagerTracker;
    
    // the console group registering the commands for the tee
    private TeeConsoleGroup teeConsoleGroup;

    /**
     * @see BundleActivator#start(BundleContext)
     */
    public void start(final BundleContext bc) throws Exception {
        context = bc;
    
        // Tracks the TeeManager service 
        synchronized (this) {
            // Creating and opening the tracker under the activator lock keeps it from overlapping
            // with stop(), which clears the same field under that lock.
            teeManagerTracker = new ServiceTracker(bc, TeeManager.class.getName(), this);
            // Opening the tracker may call addingService at once for a TeeManager that is already
            // registered, so context must be set before this point.
            teeManagerTracker.open();
        }
    }

    /**
     * @see BundleActivator#stop(BundleContext)
     */
    public void stop(final BundleContext bc) throws Exception {
        synchronized (this) {
            // close the TeeManager tracker and let it unregister the commands
            if (teeManagerTracker != null) {
                // Closing the tracker calls removedService for each tracked service, which
                // unregisters the console group before context is cleared below.
                teeManagerTracker.close();
                teeManagerTracker = null;    
            }
            
            context = null;
        }
    }

    /**
     * A new service is registered.
     * 
     * @see ServiceTrackerCustomizer#addingService(ServiceReference)
     */
    public Object addingService(final ServiceReference reference) {
        // The service is fetched here and released in removedService; every get has a matching
        // ungetService.
        Object service = context.getService(reference);

        // register the console commands for the tee
        if (service instanceof TeeManager) {
            registerConsoleGroup((TeeManager) service);    
        }
        
        return service;
    }

    /**
     * The service is reregistered.
     * 
     * @see ServiceTrackerCustomizer#modifiedService(ServiceReference, Object)
     */
    public void modifiedService(final ServiceReference reference, final Object service) {
    }

    /**
     * The service is unregistred.
     * 
     * @see ServiceTrackerCustomizer#removedService(ServiceReference, Object)
     */
    public void removedService(final ServiceReference reference, final Object service) {
        try {
            // The ungetService in the finally block runs even if unregistering the group throws,
            // so the reference is never left held.
            if (service instanceof TeeManager) {
                unregisterConsoleGroup();
            }
        } finally {
            // release the reference to the service
            context.ungetService(reference);
        }
        
    }

    
    /**
     * Registers the teeConsoleGroup for the specified <b>teeManager</b> and, when
     * restarting, executes again the task stored in the {@link RestartUtil}.
     * 
     * @param teeManager the current TeeManager service object.
     */
    private synchronized void registerConsoleGroup(final TeeManager teeManager) {
        // Register the group.
        teeConsoleGroup = new TeeConsoleGroup(context, teeManager);
        teeConsoleGroup.register();
        
        /* When restarting, re-run the task executed before the restart
         * using the arguments stored by the execute command.
         */
        if (RestartUtil.isRestarting()) {
            // get the arguments
            StringTokenizer st = new StringTokenizer(RestartUtil.taskArgs, " ");
            
            // Tokenize and execute the command with the given arguments.
            String[] args = new String[st.countTokens()];
            // With no stored arguments nothing is replayed; an empty execute would otherwise run
            // all test cases.
            if (args.length > 0) {
                // Reconstruct args
                int i = 0;
                while (st.hasMoreTokens()) {
                    args[i] = st.nextToken();
                    i++;
                }
                
                // Execute.
                ExecuteCommand command = new ExecuteCommand(teeManager);
                // The replayed run prints to System.out because no console stream exists while the
                // service is being added.
                command.execute(args, System.out);
            }
        }
    }
    
    /**
     * Unregisters the teeConsoleGroup if it is non-null and sets it to null.
     * 
     */
    private synchronized void unregisterConsoleGroup() {
        if (teeConsoleGroup != null) {
            // Unregister the CommandGroup.
             teeConsoleGroup.unregister();
             teeConsoleGroup = null;
        }
    }
}
