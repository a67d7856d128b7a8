/*
 * Waits for both the functional item admin SPI and the timer service through one tracker, then
 * builds and starts a single preset manager with them. addingService records whichever service
 * arrives and starts the manager once both are present. removedService disposes the manager when
 * the SPI goes away, and a later SPI arrival reuses the same manager. Bundle stop disposes the
 * manager before closing the tracker.
 */
package com.welvera.items.impl;

import com.welvera.items.impl.color.HueColorPresetManager;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The Activator for the hueColorPresets items bundle.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
    /**
     * Matches a service registered under either class, so one tracker with this customizer sees
     * both dependencies.
     */
    private static final String FILTER =
        "(|(objectClass=" + FunctionalItemAdminSpi.class.getName() + ")" +
        "(" + Constants.OBJECTCLASS + "=" + Timer.class.getName() + "))";

    private HueColorPresetManager manager;

    private BundleContext context;
    private ServiceTracker tracker;

    private FunctionalItemAdminSpi functionalAdminSpi;
    private Timer timer;

    @Override
    public void start(BundleContext bc) throws Exception {
        context = bc;
        // Services already registered reach addingService as soon as open() runs, so the manager
        // can be started from inside start().
        tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
        tracker.open();
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        if (manager != null) {
            manager.dispose();
        }
        // Closing the tracker calls removedService for each service still tracked, which ungets it
        // and can dispose the manager a second time.
        tracker.close();
    }

    @Override
    public synchronized Object addingService(ServiceReference ref) {
        Object service = context.getService(ref);
        if (service != null) {
            if (service instanceof FunctionalItemAdminSpi) {
                functionalAdminSpi = (FunctionalItemAdminSpi) service;
            } else if (service instanceof Timer) {
                timer = (Timer) service;
            }
            // The manager is built only once both services are known; it is reused on later
            // arrivals with the current SPI and init() does nothing if it has already run.
            if (functionalAdminSpi != null && timer != null) {
                manager = manager == null ? new HueColorPresetManager(context, functionalAdminSpi, timer) : manager;
                manager.setFunctionalItemAdminSpi(functionalAdminSpi);
                manager.init();
            }
        }
        return service;
    }

    @Override
    public void modifiedService(ServiceReference reference, Object service) {
        /* do nothing */
    }

    @Override
    public synchronized void removedService(ServiceReference reference, Object service) {
        // Only loss of the SPI stops the manager; losing the timer only releases the reference,
        // and the timer field keeps its value.
        if (service == functionalAdminSpi) {
            if (manager != null) {
                manager.dispose();
            }
            functionalAdminSpi = null;
        }
        context.ungetService(reference);
    }

}
