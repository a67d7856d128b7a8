/*
 * Tracks DeviceConfigAdminSpi services with an OSGi ServiceTracker and binds at most one of them
 * at a time to the DA. addingService binds the first service it sees, installs the callback,
 * announces the manager as available and triggers device configuration. removedService reverses
 * this, and addingService waits for any removal in progress before binding. The lock passed in is
 * shared with the DA and guards the bound service and tracker fields together with the DA's closed
 * check, while removingLock only coordinates a removal with a waiting add. setConfigurationManager
 * must run before open.
 */
package com.zalnoren.mbs.impl.services.da.daspi.config;

import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationManager;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class DeviceConfigAdminSpiTracker implements ServiceTrackerCustomizer<DeviceConfigAdminSpi, DeviceConfigAdminSpi> {

    private static final String DEVICE_CONFIG_ADMIN_CLASS = DeviceConfigAdminSpi.class.getName();

    private Activator activator;
    private DACore da;
    private ConfigurationManager configurationManager;
    private DeviceConfigAdminSpi configAdminSpi;
    private DeviceConfigAdminCallbackImpl configCallback;

    private ServiceTracker<DeviceConfigAdminSpi, DeviceConfigAdminSpi> deviceConfigAdminTracker;
    /**
     * Set for the duration of removedService; addingService waits on removingLock while it is
     * true.
     */
    private boolean isRemovingService;
    private Object lock;
    private Object removingLock;

    public DeviceConfigAdminSpiTracker(Activator activator, DACore da, Object lock) {
        this.activator = activator;
        this.da = da;
        this.lock = lock;
        this.removingLock = new Object();
    }

    public void setConfigurationManager(ConfigurationManager configurationManager, DASpiConfigurationSecurityImpl secImpl) {
        this.configurationManager = configurationManager;
        this.configCallback = new DeviceConfigAdminCallbackImpl(configurationManager, secImpl);
    }

    public void open(BundleContext bc) {
        ServiceTracker<DeviceConfigAdminSpi, DeviceConfigAdminSpi> deviceConfigAdminTracker = null;
        try {
            deviceConfigAdminTracker =
                    new ServiceTracker<DeviceConfigAdminSpi, DeviceConfigAdminSpi>(bc, DEVICE_CONFIG_ADMIN_CLASS, this);
            deviceConfigAdminTracker.open();
        } catch (IllegalStateException ex) {
            if (deviceConfigAdminTracker != null) {
                deviceConfigAdminTracker.close();
            }
            return;
        }

        // The tracker is kept only if the DA has not closed in the meantime; otherwise it is
        // closed outside the lock.
        synchronized (this.lock) {
            if (!this.da.isClosed()) {
                this.deviceConfigAdminTracker = deviceConfigAdminTracker;
                return;
            }
        }
        deviceConfigAdminTracker.close();
    }

    public void close() {
        ServiceTracker<DeviceConfigAdminSpi, DeviceConfigAdminSpi> deviceConfigAdminTracker = null;
        // The field is cleared under the lock and the tracker is closed after the lock is
        // released, so removedService callbacks triggered by close do not run with the lock held;
        // a second close finds null and returns.
        synchronized (this.lock) {
            if (this.deviceConfigAdminTracker == null) {
                return;
            }
            deviceConfigAdminTracker = this.deviceConfigAdminTracker;
            this.deviceConfigAdminTracker = null;
        }
        deviceConfigAdminTracker.close();
    }

    public DeviceConfigAdminSpi addingService(ServiceReference<DeviceConfigAdminSpi> reference) {
        BundleContext bc = this.activator.getBundleContext();
        DeviceConfigAdminSpi configAdminSpi;
        try {
            configAdminSpi = bc.getService(reference);
        } catch (IllegalStateException ex) {
            // Thrown when this BundleContext is no longer valid.
            return null;
        }

        if (configAdminSpi == null) {
            return null;
        }

        boolean isClosed = false;
        boolean hasConfigAdminSpi = false;
        synchronized (this.lock) {
            // The DA may already be closed while the BundleContext is still valid.
            if (this.da.isClosed()) {
                isClosed = true;
            } else if (this.configAdminSpi != null) {
                hasConfigAdminSpi = true;
            } else {
                this.configAdminSpi = configAdminSpi;
            }
        }

        if (isClosed) {
            if (DASpiLog.getDebugDeviceConfig()) {
                DASpiLog.debugDeviceConfig("The DA is closed. The DeviceConfigAdminSpi service will not be tracked");
            }

            ungetService(bc, reference);
            return null;
        }

        // A second provider is released and null is returned, so the ServiceTracker does not track
        // it and the already bound service stays.
        if (hasConfigAdminSpi) {
            DASpiLog.errorDeviceConfig("DeviceConfigAdminSpi service is already registered. The new service from bundle " +
                    reference.getBundle().getBundleId() + " is skipped", null);
            ungetService(bc, reference);
            return null;
        }

        // Wait until a concurrent removal of the previous service has finished.
        synchronized (this.removingLock) {
            while (this.isRemovingService) {
                try {
                    // Interrupts are swallowed and the flag is rechecked, so the wait ends only
                    // once isRemovingService is false.
                    this.removingLock.wait();
                } catch (InterruptedException ignored) {}
            }
        }

        // The callback is installed before the manager is announced available and devices are
        // configured; a failure in configureDevices is logged, and the service is still returned
        // and tracked.
        setCallback(configAdminSpi, this.configCallback);
        this.configurationManager.spiConfigurationManagerAvailable(DASpiConfigurationManager.ID);
        try {
            this.configurationManager.getConfigurationThread().configureDevices();
        } catch (Throwable t) {
            DASpiLog.errorDeviceConfig("Unable to configure devices", t);
        }

        return configAdminSpi;
    }

    public void modifiedService(ServiceReference<DeviceConfigAdminSpi> reference, DeviceConfigAdminSpi service) {}

    public void removedService(ServiceReference<DeviceConfigAdminSpi> reference, DeviceConfigAdminSpi service) {
        // Raised first, so a concurrent addingService blocks until the old service is fully
        // unbound.
        this.isRemovingService = true;
        this.configurationManager.spiConfigurationManagerUnavailable(DASpiConfigurationManager.ID);

        DeviceConfigAdminSpi configAdminSpi;
        // The bound service is taken and cleared under the shared lock, so a following
        // addingService sees no bound service and can bind a new one.
        synchronized (this.lock) {
            configAdminSpi = this.configAdminSpi;
            this.configAdminSpi = null;
        }

        ungetService(this.activator.getBundleContext(), reference);
        if (configAdminSpi != null) {
            setCallback(configAdminSpi, null);
        }

        this.isRemovingService = false;
        synchronized (this.removingLock) {
            // notify wakes a single waiter on removingLock.
            this.removingLock.notify();
        }
    }

    /**
     * Errors from the service's setCallback are logged rather than propagated, so binding and
     * unbinding continue.
     */
    private static void setCallback(DeviceConfigAdminSpi configAdminSpi, DeviceConfigAdminCallbackImpl configCallback) {
        try {
            configAdminSpi.setCallback(configCallback);
        } catch (Throwable t) {
            DASpiLog.errorDeviceConfig(t.getMessage(), t);
        }
    }

    /**
     * An IllegalStateException from an invalid bundle context is ignored.
     */
    private static void ungetService(BundleContext bc, ServiceReference<DeviceConfigAdminSpi> reference) {
        try {
            bc.ungetService(reference);
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Null means no service is bound, which the queries in DASpiConfigurationManager report as an
     * unregistered service.
     */
    public DeviceConfigAdminSpi getConfigAdminSpi() {
        return this.configAdminSpi;
    }
}
