package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter protocol bundle activator.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer<NetatmoConnect, NetatmoConnect> {

    /* A service tracker for available NetatmoConnect driver instances.*/
    private static ServiceTracker<NetatmoConnect, NetatmoConnect> driverTracker = null;

    /* The bundle context.*/
    private BundleContext context;

    /* Protocol adapter HDM registration.*/
    private ServiceRegistration<?> adapterReg;

    /* Protocol adapter hdm instance.*/
    private AdapterImpl hdmAdapter;

    private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class.getName());
    private static final String MODULE = "[NetatmoAdapter.Activator] ";

    /**
     * Netatmo adapter start handler.
     *
     * @inheritdoc
     */
    @Override
    public void start(BundleContext bc) throws Exception {
        // The context is kept because the tracker callbacks below need it to get services and
        // register the adapter.
        context = bc;

        // This instance is the customizer, so each NetatmoConnect driver service passes through
        // addingService, modifiedService and removedService.
        driverTracker = new ServiceTracker<NetatmoConnect,NetatmoConnect> (bc, NetatmoConnect.class, this);
        driverTracker.open();

        LOGGER.info(MODULE + "[start] Netatmo Adapter is started.");
    }


    /**
     * Netatmo adapter stop handler.
     *
     * @inheritdoc
     */
    @Override public void stop(BundleContext bc) throws Exception {
        // The tracker is closed before the adapter is unregistered; closing it calls
        // removedService for each tracked driver, which may already unregister the adapter and
        // clear adapterReg.
        if (driverTracker != null) {
            driverTracker.close();
            driverTracker = null;
        }

        if (adapterReg != null) {
            adapterReg.unregister();
        }
        // Dropping the adapter lets a later start build a fresh one when the first driver appears.
        hdmAdapter = null;

        LOGGER.info(MODULE + "[stop] Netatmo Adapter is stopped.");
    }


    /**
     * NetatmoConnect driver service added handler for the service tracker.
     */
    @Override
    public NetatmoConnect addingService(ServiceReference<NetatmoConnect> reference) {
        NetatmoConnect service = context.getService(reference);

        // Only the first driver creates and registers the adapter; later drivers join the existing
        // one, so exactly one HomeProtocolAdapter is registered while any driver is tracked.
        if (hdmAdapter == null) {
            /* Create the adapter and register it as HDM service.*/
            hdmAdapter = new AdapterImpl(context, service);
            adapterReg = context.registerService(HomeProtocolAdapter.class.getName(), hdmAdapter, null);
            LOGGER.info(MODULE + "[addingService] Netatmo HomeProtocolAdapter is registered.");
        } else {
          /* Add the newly created NetatmoConnect service to the
           * adapter and force it to get devices.*/
            LOGGER.debug(MODULE + "[addingService] NetatmoConnect service is added. Will poll for devices.");
            hdmAdapter.addNetatmoConnect(service);
            // Polling is forced so the new driver's devices are fetched at once rather than after
            // the poll period.
            hdmAdapter.forcePoll(true);
        }

        // Returning the service makes the tracker keep tracking it and hand it back to the
        // modified and removed callbacks.
        return service;
    }


    /**
     * Service modified handler for the service tracker.
     */
    @Override
    public void modifiedService(ServiceReference<NetatmoConnect> reference, NetatmoConnect service) {
        // Read once so the logged, propagated and poll decisions all use the same login state.
        boolean loggedIn = service.isLoggedIn();
        LOGGER.debug(MODULE + "[modifiedService] NetatmoConnect driver service is modified. Forcing poll" +
                " to update values or statuses...IsLoggedIn: " + loggedIn);
        /* Notify adapter for the logged in property changes and forcefully poll the devices
        * and update values/statuses.*/
        hdmAdapter.propertyChanged(service.getClientId(), "loggedIn", loggedIn);
        // A device refresh is forced only when the driver is logged in; the poll itself always
        // runs.
        hdmAdapter.forcePoll(loggedIn);
    }


    /**
     * Service removed handler for the service tracker.
     */
    @Override
    public void removedService(ServiceReference<NetatmoConnect> reference, NetatmoConnect service) {
        // True only when the last driver has been removed; the adapter is then disposed and
        // unregistered, so the next added driver creates a new one.
        if (hdmAdapter.removeNetatmoConnect(service)) {
            LOGGER.debug(MODULE + "[modifiedService] Remove last NetatmoConnect driver" +
                    " service. Unregistering Netatmo protocol adapter.");
            hdmAdapter.dispose();
            // The registration is read into a local so the null check and unregister act on the
            // same reference.
            ServiceRegistration<?> localAdapterReg = adapterReg;
            if (localAdapterReg != null) {
                    localAdapterReg.unregister();
                adapterReg = null;
                hdmAdapter = null;
            }
        }
    }
}
