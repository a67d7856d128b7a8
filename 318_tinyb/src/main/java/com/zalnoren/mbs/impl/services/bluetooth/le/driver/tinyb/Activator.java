/*
 * Starts a Bluetooth LE driver that works through a JSON-RPC server and turns each Bluetooth
 * adapter it reports into a controller. The controllers are kept in step with the GATT provider
 * services currently registered. start registers this object for configuration, opens trackers for
 * the Timer and GattProviderService services, opens the event dispatcher, then hands
 * initialisation to run on a pool thread or a new thread. run starts the server, gets the manager,
 * signals stop through initFinished and initCond, builds a controller per adapter and subscribes
 * to adapter add and remove events. stop waits for that signal before tearing everything down.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothAdapter;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothManager;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor.BluetoothManagerImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor.JSONRPCServerHandler;
import com.zalnoren.mbs.services.btle.GattProviderService;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Activator that is responsible for TinyB implementation of BLE driver.
 * <p>
 * It manages the controllers created for the available adapters.
 */
public class Activator implements BundleActivator, ManagedService, Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    /**
	 * Name of the thread created for TinyB initialisation.
	 */
    private static final String INIT_TH_NAME = "BLE Init Thread";

    /**
     * Registered GATT providers, added and removed by the providers tracker and guarded by
     * PROVIDERS_LOCK; readers copy it under the lock before iterating.
     */
    private static final List<GattProviderService> PROVIDERS = new LinkedList<GattProviderService>();

    private static final Lock PROVIDERS_LOCK = new ReentrantLock();

    /**
     * Latest Timer handed in by the tracker; set to null on any removal, so getTimer may return
     * null.
     */
    private static Timer timer;

    /**
     * Set at the start of start and cleared at the end of stop.
     */
    static BundleContext bc;

    static BtleDriverConfiguration driverConfig;

    static BtleEventDispatcher eventDispatcher;

    /**
     * Captured only when a security manager is installed; otherwise it keeps its previous value.
     */
    static AccessControlContext acc;

    /**
     * Stays null until run obtains it; stop checks it to decide whether controllers exist.
     */
    BluetoothManager manager;

    /**
     * Guarded by controllersLock; stop sets it to null, and every other user treats null as
     * "bundle stopped".
     */
    List<BtleControllerImpl> controllers = new LinkedList<BtleControllerImpl>();

    Lock controllersLock = new ReentrantLock();

    ServiceRegistration<ManagedService> driverConfigurationReg;

    ServiceTracker<Timer, Timer> timerTracker;

    ServiceTracker<GattProviderService, GattProviderService> providersTracker;

    /**
     * Set to true in run's finally block whether startup succeeded or threw, which is what
     * releases stop.
     */
    boolean initFinished = false;
    Lock initLock = new ReentrantLock();
	Condition initCond = initLock.newCondition();

    private JSONRPCServerHandler jsonServer;


    @Override
	public void start(final BundleContext bc) throws Exception {
        Activator.bc = bc;
        // Reset so that stop waits for the initialisation started by this start call.
        initFinished = false;

        if (System.getSecurityManager() != null) {
            acc = AccessController.getContext();
        }
        // Begins with no properties; values arrive later through updated.
        driverConfig = Configurable
                .createConfigurable(BtleDriverConfiguration.class, (Map) null);

        Dictionary<String, Object> props = new Hashtable<String, Object>();
        // PID under which configuration is delivered to updated.
        props.put("service.pid", "tinyb.driver.configuration.pid");
        this.driverConfigurationReg = bc.registerService(ManagedService.class, this, props);
        this.timerTracker = new ServiceTracker<Timer, Timer>(bc, Timer.class,
                new ServiceTrackerCustomizer<Timer, Timer>() {
                    @Override
                    public Timer addingService(ServiceReference<Timer> reference) {
                        timer = bc.getService(reference);
                        return timer;
                    }

                    @Override
                    public void modifiedService(ServiceReference<Timer> reference, Timer service) {
                    }

                    @Override
                    public void removedService(ServiceReference<Timer> reference, Timer service) {
                        timer = null;
                    }
                });
        this.timerTracker.open();
        this.providersTracker = new ServiceTracker<GattProviderService, GattProviderService>(bc, GattProviderService.class,
                new ServiceTrackerCustomizer<GattProviderService, GattProviderService>() {
                    @Override
                    public GattProviderService addingService(ServiceReference<GattProviderService> reference) {
                        GattProviderService service = bc.getService(reference);
                        // Only non-null services are recorded; existing controllers are then
                        // refreshed so they can pick up the new provider.
                        if (service != null) {
                            PROVIDERS_LOCK.lock();
                            try {
                                PROVIDERS.add(service);
                            } finally {
                                PROVIDERS_LOCK.unlock();
                            }
                            updateServices();
                        }
                        return service;
                    }

                    @Override
                    public void modifiedService(ServiceReference<GattProviderService> reference, GattProviderService service) {
                    }

                    @Override
                    public void removedService(ServiceReference<GattProviderService> reference, GattProviderService service) {
                        PROVIDERS_LOCK.lock();
                        try {
                            PROVIDERS.remove(service);
                        } finally {
                            PROVIDERS_LOCK.unlock();
                        }
                        // Refresh controllers after the list lock is released, so provider calls
                        // don't run under PROVIDERS_LOCK.
                        updateServices();
                    }
                });
        this.providersTracker.open();
        eventDispatcher = new BtleEventDispatcher(bc);
        eventDispatcher.open();
        // The result of mkdir is ignored; the directory may already exist from an earlier start.
        File workDir = bc.getDataFile("workdir");
        workDir.mkdir();
        String osName = PropertyUtils.getProperty(bc, "os.name", "windows");
        // Matching is case-insensitive on the substring "win": for example "Linux" becomes
        // "linux", which has no match, so startup continues. The "windows" default means a missing
        // property refuses to start.
        boolean isWin = (osName.toLowerCase().indexOf("win") >= 0);
        if (isWin) {
            throw new BundleException("Ble Driver implementation is not available for Windows OS!");
        } else {
            jsonServer = new JSONRPCServerHandler(workDir, driverConfig);
            // search for an available ThreadPoolService
            ThreadPoolManager thPool = null;
            ServiceReference<ThreadPoolManager> thPoolRef = bc.getServiceReference(ThreadPoolManager.class);
            if (thPoolRef != null) {
                thPool = bc.getService(thPoolRef);
            }
            if (thPool != null) {
                // Initialisation runs asynchronously, so start returns without waiting for the
                // JSON-RPC server.
                thPool.execute(this, INIT_TH_NAME);
            } else {
                ThreadUtils.createThread(null, this, INIT_TH_NAME).start();
            }
        }
    }

    @Override
	public void run() {
        try {
            try {
                jsonServer.startServer();
                if (!JSONRPCServerHandler.getJSONRPCProcessor().isRunning()) {
                    throw new BluetoothException("JSONProcessor is not running!");
                }
                // Reached only if the processor is running; otherwise the exception skips this
                // line, manager stays null, and the outer catch logs it.
                manager = BluetoothManagerImpl.getInstance(JSONRPCServerHandler.getJSONRPCProcessor());
            } finally {
                // Notify stop()
                initLock.lock();
                try {
                	initFinished = true;
                	initCond.signalAll();
                } finally {
                	initLock.unlock();
                }
            }

            // Reached only after a successful startup, because any exception above propagates past
            // this point.
            List<BluetoothAdapter> adapters = manager.getAdapters();
            if (adapters != null) {
                for (BluetoothAdapter adapter : adapters) {
                    newAdapter(adapter);
                }
            }
            // Events are subscribed after the initial adapters are enumerated; adapters reported
            // by both paths are handled by newAdapter each time.
            manager.enableNotifications(new ManagerNotification());
        } catch (BluetoothException | UnsatisfiedLinkError exc) {
            LOG.error("Error initializing BLE Driver", exc);
        } catch (Exception e) {
            LOG.error("Error while starting json server and client!", e);
        }
    }

    @Override
	public void stop(final BundleContext bc) throws Exception {
        LOG.debug("Stopping Tinyb Driver Bundle ...");

        // Wait the initialization if in progress
        initLock.lock();
        try {
        	while (!initFinished) initCond.await();
        } finally {
        	initLock.unlock();
        }
        LOG.debug("After init condition");

        // Controllers are created only after manager is set, so a null manager means there is
        // nothing to close.
        if (manager != null) {
            controllersLock.lock();
            try {
                for (BtleControllerImpl controller : controllers) {
                    controller.close(false);
                }
                // Nulling the list under the lock makes later adapter events, provider updates and
                // newAdapter calls return without acting.
                controllers = null;
            } finally {
                controllersLock.unlock();
            }
            LOG.debug("controllers closed");
        }

        // Called even when startup failed and manager is null.
        BluetoothManagerImpl.close();

        if (eventDispatcher != null) {
            eventDispatcher.close();
            LOG.debug("dispatcher closed");
        }
        LOG.debug("Will stop json server {}", jsonServer);
        if (jsonServer != null) {
            jsonServer.stopServer(false);
        }

        this.timerTracker.close();
        this.providersTracker.close();

        if (this.driverConfigurationReg != null) {
            this.driverConfigurationReg.unregister();
            this.driverConfigurationReg = null;
        }
        // Cleared last so teardown steps above can still use the static context.
        Activator.bc = null;
    }

    protected static Timer getTimer() {
        return timer;
    }

    protected static BtleEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * The provider list is copied under the lock and then scanned without it. The first provider
     * that supports the full UUID, or failing that its shortened form, supplies the instance. If
     * none matches, the given service is returned unchanged.
     */
    protected static GattService getServiceInstance(GattService service) {
        List<GattProviderService> providers = null;
        PROVIDERS_LOCK.lock();
        try {
            providers = new LinkedList<GattProviderService>(PROVIDERS);
        } finally {
            PROVIDERS_LOCK.unlock();
        }
        for (GattProviderService provider : providers) {
            String uuid = service.getUuid();
            if (provider.isServiceSupported(uuid)) {
                return provider.getServiceInstance(service);
            } else {
                // The shortened form is tried for each provider only after its full-UUID check
                // fails.
                String shortID = BtleGattService.shortenUUID(uuid);
                if (provider.isServiceSupported(shortID)) {
                    return provider.getServiceInstance(service);
                }
            }
        }
        return service;
    }

    /**
     * Creates a BtleControllerImpl from <code>adapter</code>, adds it to the known
     * controllers and initialises it.
     * 
     * @param adapter the adapter to create the controller for
     */
    private void newAdapter(BluetoothAdapter adapter) {
        // Created outside the lock; if the bundle has stopped, it is discarded without being added
        // or initialised.
        BtleControllerImpl controller = new BtleControllerImpl(bc, adapter);
        controllersLock.lock();
        try {
        	if (controllers == null) return;	// Bundle stopped
            controllers.add(controller);
            // Posted under the lock so the added event cannot be overtaken by a removed event for
            // the same controller.
            eventDispatcher.postControllerAddedEvent(controller);
        } finally {
            controllersLock.unlock();
        }
        // init runs outside the lock. If it fails, the controller stays in the list with its added
        // event posted, but no connected event follows.
        try {
            controller.init();
            eventDispatcher.postControllerConnectedEvent(controller, true);
        } catch (com.zalnoren.mbs.services.btle.BluetoothException e) {
            LOG.error("Error initializing adapter {}", adapter.getAddress(), e);
        }
    }

    private void updateServices() {
        List<BtleControllerImpl> controllers = null;
        controllersLock.lock();
        try {
            // After stop there is nothing to refresh.
            if (this.controllers == null) return;
            // Snapshot taken so controller.updateServices runs without holding controllersLock.
            controllers = new LinkedList<BtleControllerImpl>(this.controllers);
        } finally {
            controllersLock.unlock();
        }
        for (BtleControllerImpl controller : controllers) {
            controller.updateServices();
        }
    }


    @Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        // Forwards properties delivered under the PID registered in start.
        driverConfig.updated(properties);
    }


    /**
     * Handles manager events: type 0 adds a controller, type 1 closes and removes one, and other
     * types are ignored.
     */
    class ManagerNotification implements BluetoothNotification<BluetoothEvent<Object>> {
        @Override
        public void run(BluetoothEvent<Object> event) {
            switch (event.getType()) {
                case 0: { // adapter added
                    BluetoothManager manager = Activator.this.manager;
                    if (manager != null) {
                        BluetoothAdapter eventAdapter = (BluetoothAdapter) event.getValue();
                        // The adapter is looked up again by address instead of using the event's
                        // value directly.
                        BluetoothAdapter adapter = manager.getAdapter(eventAdapter.getAddress());
                        if (adapter != null) {
                            newAdapter(adapter);
                        } else {
                            LOG.warn("Can't find new adapter with address {}", eventAdapter.getAddress());
                        }
                    }
                } break;

                case 1: { // adapter removed
                    controllersLock.lock();
                    try {
                        // Returning inside try still runs finally, so the lock is released.
                        if (controllers == null)
                            return;
                        String removedAddress = (String) event.getValue();
                        Iterator<BtleControllerImpl> controllersIter = controllers.iterator();
                        while (controllersIter.hasNext()) {
                            BtleControllerImpl controller = controllersIter.next();
                            // Only the first controller with a matching address is handled. It is
                            // closed, reported as disconnected, removed from the list and then
                            // reported as removed.
                            if (controller.getAddress().equals(removedAddress)) {
                                controller.close(true);
                                eventDispatcher.postControllerConnectedEvent(controller, false);
                                controllersIter.remove();
                                eventDispatcher.postControllerRemovedEvent(controller);

                                return;
                            }
                        }
                        // Reached only when no controller matched the removed address.
                        LOG.warn("Can't find removed adapter with address {}", removedAddress);
                    } finally {
                        controllersLock.unlock();
                    }
                } break;
            }
        }
    }
}
