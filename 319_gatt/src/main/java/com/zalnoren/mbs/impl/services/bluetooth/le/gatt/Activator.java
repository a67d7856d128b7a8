package com.zalnoren.mbs.impl.services.bluetooth.le.gatt;

import com.zalnoren.mbs.services.btle.GattProviderService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 *  Default Activator class. It is intended for GATT Provider Service
 *  registering and unregistering operations. 
 *  In order to provide additional (and/or to override) profile specific/custom 
 *  services, characteristics or descriptors, you should provide your own 
 *  {@link com.zalnoren.mbs.services.btle.GattProviderService} implementation
 *  classes and register them as a bluetooth services in a service registry. 
 *  Please refer to the 
 *  {@link com.zalnoren.mbs.services.btle.GattProviderService} interface
 *   description for more details.
 */
public class Activator implements BundleActivator {

    /**
      * Provider instance.
      */
    private DefaultServicesProvider provider = null;

    /**
     * Service registration object.
     */
    private ServiceRegistration reg = null;

    /**
    * Default constructor.
    */
    public Activator() {
    }

    /**
     * See {@link BundleActivator#start(BundleContext)} for details.
     */
    public void start(BundleContext context) throws Exception {
        // The Logger constructor only sets its static log; it must run before the provider so
        // errors from the first wrapping attempts are logged.
        new Logger(context);
        provider = new DefaultServicesProvider();
        // Registered with null properties under the GattProviderService class name, so lookups by
        // that interface name find this provider.
        reg = context.registerService(GattProviderService.class.getName(),
                              provider, null);
    }

    /**
     * See {@link BundleActivator#stop(BundleContext)} for details.
     */
    public void stop(BundleContext context) throws Exception {
        // Unregister before closing the log, so no caller can reach the provider once logging is
        // gone.
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
        // Runs even when registration never happened, since close is a no-op on a null log.
        Logger.close();
    }
}
