/*
 * Runs the agent as a Declarative Services component that starts only when its configuration
 * exists, and builds the ThingAdminImpl once a configuration with a gatewayId is available. On
 * activation it turns the properties into a ThingAdminConfiguration and then either starts at once
 * or hands control to an activation semaphore chosen by activateOption. In self-config mode
 * start() creates its own Config and waits for updated(); otherwise it tracks Config services with
 * a matching id property. Deactivation, or the system bundle stopping, tears down the listener,
 * semaphore, admin and config source in that order. The bc(), config() and threadPoolManager()
 * accessors serve the rest of the package.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.things.agent.config.Config;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * service = {} publishes no service, and the REQUIRE policy keeps the component inactive until a
 * configuration for this PID exists.
 */
@Component(
        immediate = true,
        service = {},
        configurationPid = "com.zalnoren.mbs.services.thing.agent.pid",
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class Activator implements SynchronousBundleListener {

    // Read once when the class loads; when it is null, start and stop call their secure variants
    // directly without doPrivileged.
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

    // Non-null only while an admin is live; each creating path first checks for null, and each
    // teardown destroys it and sets it back to null.
    private volatile ThingAdminImpl thingAdmin;
    private volatile BundleContext bc;

    // Filled by Declarative Services before activation; threadPoolManager() still checks it for
    // null.
    @Reference
    private volatile ThreadPoolManager threadPoolService;
    private volatile ServiceTracker<Config, Config> configTracker;
    // Holds either the self-created Config or the tracked service object; it stays null until one
    // of them appears, and config() returns it unchecked.
    private volatile Config config;
    // Written in startSecure before anything reads it, since getActivatorSemaphore and start()
    // both depend on it.
    private ThingAdminConfiguration adminConfiguration;

    // Set only when a semaphore's start succeeded, so stopSecure calls stop only on a semaphore
    // that actually started.
    private volatile BundleActivator startSemaphore;

    @Activate
    public void start(final BundleContext bc, final Map<String, Object> properties) {
        if (SECURITY_MANAGER != null) {
            // Runs the activation with this bundle's own permissions, whatever code is on the
            // caller's stack.
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                startSecure(bc, properties);

                return null;
            });
        } else {
            startSecure(bc, properties);
        }
    }

    private void startSecure(final BundleContext bc, final Map<String, Object> properties) {
        adminConfiguration = Configurable
                .createConfigurable(ThingAdminConfiguration.class, properties);
        LOGGER.info("[{}] Activating with configuration {}.", this, adminConfiguration);
        // The context is stored before any semaphore is built or started, so bc() no longer throws
        // from here on.
        this.bc = bc;

        // A null result covers an unknown option, a missing option and a semaphore that failed to
        // construct; all three start directly.
        BundleActivator startSemaphore = getActivatorSemaphore();
        if (startSemaphore == null) {
            LOGGER.info("Start without activation semaphore.");

            start();
        } else {
            LOGGER.info("{} initialized.", startSemaphore.getClass().getSimpleName());

            this.startSemaphore = startSemaphore;
            try {
                startSemaphore.start(bc);
                LOGGER.info("{} started", startSemaphore.getClass().getSimpleName());
            } catch (Throwable t) {
                LOGGER.warn("Failed to start activation semaphore! Start without activation semaphore!", t);

                this.startSemaphore = null;
                start();
            }
        }
    }

    // Chooses between two configuration sources through selfConfig(); the bundle listener is added
    // only after either one is set up.
    void start() {
        if (adminConfiguration.selfConfig()) {
            config = new Config("mbs.things.agent") {
                // Configuration Admin hands the configuration over after start returns, so the
                // ids are read when it comes.
                @Override
                protected void updated() {
                    selfConfigured();
                }
            };
            config.start(bc);
        } else {
            // Only a service whose "id" property matches is fetched and kept; returning null from
            // addingService tells the tracker to ignore every other Config.
            configTracker = new ServiceTracker<>(bc, Config.class,
                    new ServiceTrackerCustomizer<Config, Config>() {
                        @Override
                        public Config addingService(ServiceReference<Config>
                                reference) {
                            Object id = reference.getProperty("id");
                            if ("mbs.things.agent".equals(id)) {
                                Config config = bc.getService(reference);
                                Activator.this.config = config;

                                // Only the first matching Config creates the admin; a later match
                                // just replaces the config field, and the gatewayId check reads
                                // the field that was just set.
                                if (thingAdmin == null) {
                                    if (config().get("gatewayId") == null) {
                                        LOGGER.error("GatewayId cannot be null.");
                                    } else {
                                        thingAdmin = new ThingAdminImpl(Activator.this, adminConfiguration);
                                    }
                                }

                                return config;
                            }

                            return null;
                        }

                        // Property changes on a tracked Config are ignored, so the admin is not
                        // rebuilt.
                        @Override
                        public void modifiedService(ServiceReference<Config>
                                                            reference, Config service) {
                        }

                        @Override
                        public void removedService(ServiceReference<Config>
                                                           reference, Config service) {
                            // Losing any tracked Config destroys the admin; because the field
                            // returns to null, the next matching service creates a new one.
                            if (thingAdmin != null) {
                                thingAdmin.destroy();
                                thingAdmin = null;
                            }
                            // Balances the getService call made in addingService for this
                            // reference.
                            bc.ungetService(reference);
                        }
                    });
            configTracker.open();
        }

        // Listens for bundle events so that bundleChanged can shut the agent down when the
        // framework stops.
        bc.addBundleListener(this);
    }

    // Synchronized so that overlapping updated() callbacks cannot both create an admin; once one
    // exists, further updates do nothing.
    private synchronized void selfConfigured() {
        if (thingAdmin != null) {
            return;
        }
            try {
                if (config().get("gatewayId") == null) {
                    LOGGER.error("GatewayId cannot be null.");
                    // Without a gatewayId the self-managed Config is stopped, and the same happens
                    // when creating the admin throws.
                    config.stop(bc);
                } else {
                    thingAdmin = new ThingAdminImpl(this, adminConfiguration);
                }
            } catch (Exception e) {
                LOGGER.warn("Could not create ThingAdmin service!", e);
                config.stop(bc);
            }
    }

    @Deactivate
    public void stop(final BundleContext bc) {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                stopSecure(bc);

                return null;
            });
        } else {
            stopSecure(bc);
        }
    }

    private void stopSecure(final BundleContext bc) {
        // Removing the listener first keeps later bundle events from reaching bundleChanged while
        // teardown runs.
        bc.removeBundleListener(this);

        if (startSemaphore != null) {
            try {
                startSemaphore.stop(bc);
                LOGGER.info("Activation semaphore stopped.");
            } catch (Exception e) {
                LOGGER.error("Failed to stop activation semaphore!", e);
            }
        }

        // The admin is destroyed before the config source is closed.
        if (thingAdmin != null) {
            thingAdmin.destroy();
            thingAdmin = null;
        }

        // In tracker mode, closing the tracker calls removedService for each tracked service,
        // which ungets it. In self-config mode the own Config is stopped instead.
        if (configTracker != null) {
            configTracker.close();
            configTracker = null;
        } else {
            if (config != null) {
                config.stop(bc);
            }
        }
    }

    BundleContext bc() {
        // Copies the volatile field once, so the null check and the returned value refer to the
        // same read.
        BundleContext bc = this.bc;
        if (bc == null) {
            throw new IllegalStateException("BundleContext is unavailable!");
        }

        return bc;
    }

    Config config() {
        return config;
    }

    ThreadPoolManager threadPoolManager() {
        // Same single-read pattern as bc(); it throws IllegalStateException rather than return
        // null.
        ThreadPoolManager tpm = threadPoolService;
        if (tpm == null) {
            throw new IllegalStateException("ThreadPoolManager service is unavailable!");
        }

        return tpm;
    }

    public void bundleChanged(BundleEvent event) {
        // Bundle id 0 is the system bundle, and its STOPPING event means the whole framework is
        // shutting down, so the full stop runs early.
        if (event.getBundle().getBundleId() == 0
                && event.getType() == BundleEvent.STOPPING) {
            LOGGER.info("Framework is stopping! Stopping FIM agent ...");

            stop(bc);

            LOGGER.info("FIM agent stopped.");
        }
    }

    private BundleActivator getActivatorSemaphore() {
        // Compares with the constant on the left, so a null option falls through to the last
        // branch and returns null.
        String activationOption = adminConfiguration.activateOption();

        if ("PLATFORM_STATE_ACTIVE".equals(activationOption)) {
            try {
                // The class is found by name in this package and built through a constructor that
                // takes an Activator; any reflection failure is logged and yields null.
                String activationSemaphoreClass = Activator.class
                        .getPackage().getName() + ".PlatformStateStartSemaphore";

                return (BundleActivator) Class.forName(activationSemaphoreClass)
                        .getDeclaredConstructor(Activator.class)
                        .newInstance(this);
            } catch (Exception e) {
                LOGGER.warn("Activation semaphore error occurred", e);

                return null;
            }
        } else if ("FRAMEWORK_STARTED".equals(activationOption)) {
            try {
                return new SystemBundleStartSemaphore(this);
            } catch (Exception e) {
                LOGGER.warn("Activation semaphore error occurred", e);

                return null;
            }
        } else {
            return null;
        }
    }
}
