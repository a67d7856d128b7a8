/*
 * Registers one InstallerNoAgentImpl with the OSGi framework under both the ElementInfoProvider
 * and DriverInstaller interface names when the bundle starts, and withdraws both registrations
 * when it stops. The bundle context is held in a static field so getContext can serve other
 * classes in the package, and stop clears it to null.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.installer.noagent;

import com.zalnoren.mbs.services.peripheral.spi.DriverInstaller;
import com.zalnoren.mbs.services.peripheral.spi.ElementInfoProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    /**
     * Static so package classes can reach the context without an Activator instance; it is null
     * before start and after stop.
     */
    private static BundleContext context;

    private InstallerNoAgentImpl installer;
    private ServiceRegistration   reg;
    private ServiceRegistration   installerReg;

    static BundleContext getContext() {
        return context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext )
     */

    public void start(BundleContext bundleContext) {

        Activator.context = bundleContext;

        installer = new InstallerNoAgentImpl();

        // The same installer object is passed to both registrations, so both service names resolve
        // to one shared instance.
        reg = getContext().registerService(ElementInfoProvider.class.getName(), installer, null);
        installerReg = getContext().registerService(DriverInstaller.class.getName(), installer, null);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) {
        Activator.context = null;

        // Each unregister is wrapped in its own try so an exception from the first still lets the
        // second registration be withdrawn.
        if (reg != null) {
            try {
                reg.unregister();
            } catch (Exception e) {
            }
            reg = null;
        }
        if (installerReg != null) {
            try {
                installerReg.unregister();
            } catch (Exception e) {
            }
            installerReg = null;
        }
        if (installer != null) {
            installer = null;
        }
    }

}
