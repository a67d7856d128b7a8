/*
 * A Declarative Services component that activates only when configuration exists under the factory
 * PID. Activation builds a BundleFactoryImpl, registers it with the admin SPI and opens a
 * BundleTracker whose customizer receives the factory and context. A configuration change is
 * passed on to the factory's updated method. Deactivation closes the tracker before unregistering
 * the factory. Each entry point runs its work inside AccessController.doPrivileged whenever a
 * security manager was present at class load.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        name = "BundleManagement",
        configurationPid = BundleFactoryConfiguration.PID,
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class BundleManagement {
    private static final Logger LOGGER = LoggerFactory.getLogger(BundleManagement.class);
    /**
     * Read once at class initialization; a security manager installed later is not detected.
     */
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();
    @Reference
    private volatile FunctionalItemAdminSpi adminSpi;
    @Reference
    protected volatile ConfigurationAdmin configurationAdmin;

    private BundleContext bundleContext;
    private BundleTracker<Bundle> bundleTracker;
    protected BundleFactoryImpl bundleFactory;

    @Activate
    public void start(BundleContext context, Map<String, Object> properties) {
        if (SECURITY_MANAGER != null) {
            // Runs with this component's own permissions instead of those of the calling framework
            // code.
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                startSecure(context, properties);
                return null;
            });
        } else {
            startSecure(context, properties);
        }
    }

    private void startSecure(BundleContext context, Map<String, Object> properties) {
        LOGGER.debug("Enabling bundle management...");
        this.bundleContext = context;
        // The factory is created and registered before the tracker opens, so the customizer only
        // ever sees a registered factory.
        this.bundleFactory = new BundleFactoryImpl(context, this.configurationAdmin, properties);
        this.bundleFactory.register(context, this.adminSpi);

        // The mask covers every live state but UNINSTALLED, so the tracker stops tracking a bundle
        // once it is uninstalled.
        int mask = Bundle.INSTALLED | Bundle.RESOLVED | Bundle.STARTING |
                Bundle.STOPPING | Bundle.ACTIVE;
        this.bundleTracker = new BundleTracker(context, mask, new BundleTrackerCustomizerImpl(this.bundleFactory, context));
        // Opening makes the customizer receive the bundles that are already in a tracked state,
        // not only later changes.
        this.bundleTracker.open();
        LOGGER.debug("Bundle management enabled.");
    }

    @Modified
    public void updated(Map<String, Object> properties) throws ConfigurationException {
        if (SECURITY_MANAGER != null) {
            try {
                AccessController.doPrivileged(
                        (PrivilegedExceptionAction<Object>) () -> {
                            // bundleContext was saved in startSecure, so this relies on activation
                            // having run first.
                            this.bundleFactory.updated(this.bundleContext, properties);
                            return null;
                        });
            } catch (PrivilegedActionException pae) {
                // Unwraps the checked exception thrown by the factory so that callers see the same
                // ConfigurationException as they would without a security manager.
                throw (ConfigurationException) pae.getException();
            }

        } else {
            this.bundleFactory.updated(this.bundleContext, properties);
        }
    }

    @Deactivate
    public void stop(BundleContext context) {
        if (SECURITY_MANAGER != null) {
            AccessController
                    .doPrivileged((PrivilegedAction<Object>) () -> {
                        stopSecure(context);
                        return null;
                    });
        } else {
            stopSecure(context);
        }
    }

    private void stopSecure(BundleContext context) {
        LOGGER.debug("Disabling bundle management...");
        if (this.bundleTracker != null) {
            // The tracker is closed first, so any removal callbacks that close triggers still
            // reach a factory that is registered.
            this.bundleTracker.close();
            // Clearing each field turns a second call to stop into a no-op.
            this.bundleTracker = null;
        }

        if (this.bundleFactory != null) {
            this.bundleFactory.unregister();
            this.bundleFactory = null;
        }
        LOGGER.debug("Bundle management disabled.");
    }
}
