package com.zalnoren.mbs.impl.services.philipshue.pluggable.commands;

import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activator for Phillips Hue Pluggable Commands Bundle
 * This bundle is responsible for:
 *  - registration of PluggableCommands service
 */
public class HuePluggableCommandsActivator implements BundleActivator, ServiceTrackerCustomizer<PhilipsHueBridgeManager, PhilipsHueBridgeManager> {

    private final static Logger LOG = LoggerFactory.getLogger(HuePluggableCommandsActivator.class);

    /** OSGi Service Tracker for PhilipsHueBridgeManager */
    private ServiceTracker<PhilipsHueBridgeManager, PhilipsHueBridgeManager> phBridgeManagerTracker;
    /** OSGi Service Registration for PluggableCommands service */
    private ServiceRegistration<PluggableCommands> pluggServReg;
    /** Store the fw bundle context for later usage */
    private BundleContext bundleContext;

    /**
     * Starts Philips Hue Pluggable Commands bundle
     * @param bundleContext OSGi framework context
     * @throws Exception if there is an issue
     */
    @Override
    public void start(BundleContext bundleContext) throws Exception {

        LOG.debug("[HuePluggableCommandsActivator][start] Starting Pluggable Commands Bundle...");

        // The context must be stored before the tracker is opened, because open() calls
        // addingService right away for any manager that is already registered, and that method
        // uses this field.
        this.bundleContext = bundleContext;

        // Create the service-tracker and wait for the PhilipsHueBridgeManager service to come in.
        phBridgeManagerTracker = new ServiceTracker<>(bundleContext, PhilipsHueBridgeManager.class.getName(), this);
        phBridgeManagerTracker.open();
    }

    /**
     * Stops Philips Hue Pluggable Commands bundle
     * @param bundleContext OSGi framework context
     * @throws Exception if there is an issue
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {

        LOG.debug("[HuePluggableCommandsActivator][stop] Stoping Pluggable Commands Bundle...");

        if( phBridgeManagerTracker != null ) {
            // Closing the tracker calls removedService for every tracked manager, which
            // unregisters the commands service. It must therefore run before the context is
            // cleared below.
            phBridgeManagerTracker.close();
            phBridgeManagerTracker = null;
        }

        this.bundleContext = null;
    }

    /**
     * When PhilipsHue bridge manager service is registered bridge manager PluggableCommands service to be registered
     * @param reference - PhilipsHueBridgeManager ServiceReference
     * @return PhilipsHueBridgeManager Service object
     */
    @Override
    public PhilipsHueBridgeManager addingService(ServiceReference<PhilipsHueBridgeManager> reference) {

        LOG.debug("[HuePluggableCommandsActivator][ServiceTracker][addingService] Registering PhilipsHue PluggableCommands...");

        // This relies on start() having set bundleContext. The tracker only calls this method
        // between open() and close().
        PhilipsHueBridgeManager hueBridgeManager = bundleContext.getService(reference);

        // Create PluggableCommands service implementation
        HuePluggableCommands huePlugCommands = new HuePluggableCommands( hueBridgeManager );

        Hashtable regProps = new Hashtable();
        // The "group" and "description" properties describe this command set to whoever consumes
        // PluggableCommands services.
        regProps.put("group", "hue");
        regProps.put("description", "This group holds console commands to manage Philips Hue devices on driver level.");

        // Register PluggableCommands service implementation to OSGi service registry
        pluggServReg = bundleContext.registerService(PluggableCommands.class, huePlugCommands, regProps);

        // The tracker keeps this object and later passes it to modifiedService and removedService.
        // A null return here would make the tracker ignore the manager, so removedService would
        // never run for it.
        return bundleContext.getService(reference);
    }

    /**
     * PhilipsHueBridgeManager service modifed. Only logged here
     * @param reference - PhilipsHueBridgeManager ServiceReference
     * @param service - PhilipsHueBridgeManager Service object
     */
    @Override
    public void modifiedService(ServiceReference<PhilipsHueBridgeManager> reference, PhilipsHueBridgeManager service) {
        // Property changes on the manager keep the same service object, so the commands already
        // registered stay as they are.
        LOG.debug("[HuePluggableCommandsActivator][ServiceTracker][modifiedService] service: {}", service.getClass().getName());
    }

    /**
     * Unregister PluggableCommands service implementation from OSGi service registry
     * @param reference - PhilipsHueBridgeManager ServiceReference
     * @param service - PhilipsHueBridgeManager Service object
     */
    @Override
    public void removedService(ServiceReference<PhilipsHueBridgeManager> reference, PhilipsHueBridgeManager service) {

        LOG.debug("[HuePluggableCommandsActivator][ServiceTracker][removedService] Unregistering PhilipsHue PluggableCommands...");

        // The null check lets this run safely when no registration is held, for example when it
        // runs a second time.
        if( pluggServReg != null ) {
            pluggServReg.unregister();
            pluggServReg = null;
        }
    }
}
