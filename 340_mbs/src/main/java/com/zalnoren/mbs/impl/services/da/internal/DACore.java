/*
 * Runs the device access layer's lifecycle: the constructor reads configuration into static
 * fields, and run, started on its own thread by initializeAsync, builds the API and SPI managers,
 * storage, device manager and events manager, then opens them, registers services and starts event
 * delivery. close tears everything down again. One shared lock guards the isInitializing,
 * isInitialized and isClosed flags. A close that overlaps initialization only unregisters
 * services, and the finally block of run then performs closeAll. Getters return null until
 * createManagers has run, and events from the rest of the component reach the EventsManager
 * through sendEvent or sendDirectEvent.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.common.fihelper.FunctionalItemHelperWrapper;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiManager;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceStorage;
import com.zalnoren.mbs.impl.services.da.internal.devices.OpenProtocolAdaptersThread;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;
import com.zalnoren.mbs.impl.services.da.internal.multicast.MulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Runnable so that activator.executeThread can run the initialization in run; run's guard lets
 * only the first invocation do any work.
 */
public class DACore implements Runnable {
    
    /**
     * Each setting below has an hdm.* key and a da.* key: getProperty reads the da.* key first,
     * then the hdm.* key, and the DEFAULT_* constant applies when neither is set.
     */
    private static final String PROPERTY_HDM_SEND_ALL_EVENTS = "hdm.send.all.events";
    private static final String PROPERTY_DA_SEND_ALL_EVENTS = "da.send.all.events";
    private static final boolean DEFAULT_SEND_ALL_EVENTS = false;
    
    private static final String PROPERTY_HDM_CREATE_ALL_EVENTS_INITIALLY = "hdm.create.all.events.initially";
    private static final String PROPERTY_DA_CREATE_ALL_EVENTS_INITIALLY = "da.create.all.events.initially";
    private static final boolean DEFAULT_CREATE_ALL_EVENTS_INITIALLY = false;
    
    private static final String PROPERTY_HDM_MINIMAL_RECONFIGURING_INTERVAL = "hdm.minimal.device.reconfiguring.interval";
    private static final String PROPERTY_DA_MINIMAL_RECONFIGURING_INTERVAL = "da.minimal.device.reconfiguring.interval";
    private static final long DEFAULT_MINIMAL_RECONFIGURING_INTERVAL = 10000; // 10sec

    /**
     * This setting has only an hdm.* key and is stored in asyncInvokeMethod.
     */
    private static final String PROPERTY_HDM_PROCESS_ZONE_DEVICES_SIMULTANEOUSLY = "hdm.process.zone.devices.simultaneously";
    private static final boolean DEFAULT_PROCESS_ZONE_DEVICES_SIMULTANEOUSLY = true;
    
    private static final String PROPERTY_HDM_THREAD_WAIT_TIMEOUT = "hdm.thread.wait.timeout";
    private static final String PROPERTY_DA_THREAD_WAIT_TIMEOUT = "da.thread.wait.timeout";
    private static final long DEFAULT_THREAD_WAIT_TIMEOUT = 10000; // 10sec

    private static final String PROPERTY_HDM_INIT_TIMEOUT = "hdm.init.timeout";
    private static final String PROPERTY_DA_INIT_TIMEOUT = "da.init.timeout";
    private static final long DEFAULT_INIT_TIMEOUT = 120000; // 2min
    
    private static final String PROPERTY_HDM_SECURITY_ENABLE = "hdm.security.permission.enable";
    private static final String PROPERTY_DA_SECURITY_ENABLE = "da.security.permission.enable";
    private static final boolean DEFAULT_SECURITY_ENABLE = true;
    
    /**
     * The device item settings from here on have only da.* keys.
     */
    private static final String PROPERTY_DA_DEVICE_ITEM_STRICT = "da.device.item.strict";
    private static final boolean DEFAULT_DEVICE_ITEM_STRICT = true;
    
    private static final String PROPERTY_DA_DEVICE_ITEM_STRICT_ALL_METADATA = "da.device.item.strict.all.metadata";
    private static final boolean DEFAULT_DEVICE_ITEM_STRICT_ALL_METADATA = false;
    
    private static final String PROPERTY_DA_HDM_ADAPTER_ADDITIONAL_METADATA = "da.hdm.adapter.additional.metadata";
    private static final boolean DEFAULT_HDM_ADAPTER_ADDITIONAL_METADATA = false;
    
    /**
     * Subtracted, together with the time already spent in run, from daInitTimeout to get the
     * budget handed to OpenProtocolAdaptersThread.open.
     */
    private static final long REGISTERING_SERVICES_TIMEOUT = 1000; // 1sec
    
    /**
     * Static, so every DACore constructor overwrites these values for all readers; they hold the
     * configuration read in readSystemProperties.
     */
    public static boolean hasToSendAllEvents;
    public static boolean hasToCreateAllEventsInitially;
    public static long minimalDeviceReconfiguringInterval;
    public static boolean asyncInvokeMethod;
    public static long daThreadWaitTimeout;
    public static long daInitTimeout;
    public static boolean isSecurityEnabled;
    public static boolean isDeviceItemStrict;
    public static boolean isDeviceItemStrictAllMetadata;
    public static boolean hasHDMAdapterAdditionalMetadata;
    
    private Activator activator;

    private ThreadPoolManager threadPoolManager;
    
    private Timer timer;
    
    private ArrayList<ApiManager> apiManagers;
    private ArrayList<SpiManager> spiManagers;
    
    private FunctionalItemHelperWrapper fiHelper;
    
    private PlatformStateManager platformStateManager;
    
    private DAPropertyManager propertyManager;
    private DeviceManager deviceManager;
    
    private EventsManager eventsManager;
    
    private StorageManager storageManager;
    private DBManager dbManager;
    
    private DeviceClassDataManagerCore dcDataManager;
    
    private CorePoolManager poolManager;
    
    /**
     * Set in run's finally block whether initialization succeeded, failed or stopped early, so it
     * means the attempt has finished, not that it succeeded.
     */
    private boolean isInitialized;

    /**
     * True only while run is between its guard and its finally block; close reads it to decide
     * whether it calls closeAll itself or leaves that to run.
     */
    private boolean isInitializing;
    
    private boolean isHDMApiEnabled;
    private boolean isDAApiEnabled;
    
    /**
     * Set by close and checked by run at several points to stop early, and by createManagers to
     * build nothing.
     */
    private boolean isClosed;
    /* Synchronization lock */
    private Object lock;
    
    /**
     * Only stores the collaborators and reads configuration; nothing is built until run. The lock
     * is shared with every manager created in createManagers.
     */
    public DACore(Activator activator, BundleContext bc, DBManager dbManager, ThreadPoolManager threadPoolManager, Timer timer, FunctionalItemHelper fiHelper, Object lock) {
        this.activator = activator;
        this.dbManager = dbManager;
        this.fiHelper = new FunctionalItemHelperWrapper(fiHelper);
        this.threadPoolManager = threadPoolManager;
        this.timer = timer;
        this.lock = lock;
        
        this.isInitialized = false;
        this.isInitializing = false;        
        this.isClosed = false;
        
        this.deviceManager = null;
        this.eventsManager = null;
        
        this.storageManager = null;

        readSystemProperties(bc);
    }

    private void readSystemProperties(BundleContext bc) {
        hasToSendAllEvents = getBooleanValue(bc, PROPERTY_HDM_SEND_ALL_EVENTS, PROPERTY_DA_SEND_ALL_EVENTS, DEFAULT_SEND_ALL_EVENTS);
        hasToCreateAllEventsInitially = getBooleanValue(bc, PROPERTY_HDM_CREATE_ALL_EVENTS_INITIALLY, PROPERTY_DA_CREATE_ALL_EVENTS_INITIALLY, DEFAULT_CREATE_ALL_EVENTS_INITIALLY);
        minimalDeviceReconfiguringInterval = getLongValue(bc, PROPERTY_HDM_MINIMAL_RECONFIGURING_INTERVAL, PROPERTY_DA_MINIMAL_RECONFIGURING_INTERVAL, DEFAULT_MINIMAL_RECONFIGURING_INTERVAL, LogInternal.DEVICE_CONFIG);
        asyncInvokeMethod = getBooleanValue(bc, PROPERTY_HDM_PROCESS_ZONE_DEVICES_SIMULTANEOUSLY, null, DEFAULT_PROCESS_ZONE_DEVICES_SIMULTANEOUSLY);
        daThreadWaitTimeout = getLongValue(bc, PROPERTY_HDM_THREAD_WAIT_TIMEOUT, PROPERTY_DA_THREAD_WAIT_TIMEOUT, DEFAULT_THREAD_WAIT_TIMEOUT, LogInternal.DEVICES);
        daInitTimeout = getLongValue(bc, PROPERTY_HDM_INIT_TIMEOUT, PROPERTY_DA_INIT_TIMEOUT, DEFAULT_INIT_TIMEOUT, LogInternal.DEVICES);
        isSecurityEnabled = getBooleanValue(bc, PROPERTY_HDM_SECURITY_ENABLE, PROPERTY_DA_SECURITY_ENABLE, DEFAULT_SECURITY_ENABLE);
        isDeviceItemStrict = getBooleanValue(bc, null, PROPERTY_DA_DEVICE_ITEM_STRICT, DEFAULT_DEVICE_ITEM_STRICT);
        isDeviceItemStrictAllMetadata = getBooleanValue(bc, null, PROPERTY_DA_DEVICE_ITEM_STRICT_ALL_METADATA, DEFAULT_DEVICE_ITEM_STRICT_ALL_METADATA);
        hasHDMAdapterAdditionalMetadata = getBooleanValue(bc, null, PROPERTY_DA_HDM_ADAPTER_ADDITIONAL_METADATA, DEFAULT_HDM_ADAPTER_ADDITIONAL_METADATA);
    }

    /**
     * Either key may be null to skip that lookup. Example: if da.send.all.events is unset and
     * hdm.send.all.events is "true", the result is "true"; if both are unset the result is null
     * and the caller's default applies.
     */
    private static String getProperty(BundleContext bc, String hdmProperty, String daProperty) {
        if (daProperty != null) {
            String result = PropertyUtils.getProperty(bc, daProperty, null);
            if (result != null) {
                return result;
            }
        }
        return (hdmProperty == null) ? null : PropertyUtils.getProperty(bc, hdmProperty, null);
    }

    private static boolean getBooleanValue(BundleContext bc, String hdmProperty, String daProperty, boolean defaultValue) {
        String value = getProperty(bc, hdmProperty, daProperty);
        // Any value other than a case-insensitive "true", such as "yes" or "1", yields false
        // rather than the default.
        return (value == null) ? defaultValue : value.equalsIgnoreCase("true");
    }

    private static long getLongValue(BundleContext bc, String hdmProperty, String daProperty, long defaultValue, ManagedLogObject logObject) {
        String value = getProperty(bc, hdmProperty, daProperty);
        if (value == null) {
            return defaultValue;
        }
        long longValue;
        try {
            // Long.decode also accepts hex such as "0x2710" or "#2710" (both 10000) and octal with
            // a leading zero, so "010" gives 8, not 10.
            longValue = Long.decode(value);
        } catch (NumberFormatException x) {
            // When both keys exist, the message names them together as da'/'hdm inside the quotes,
            // since either one could have supplied the value.
            String property = (hdmProperty == null) ?
                    daProperty : ((daProperty == null) ? hdmProperty : daProperty + "'/'" + hdmProperty);
            LogInternal.warning(logObject, "The system property '" + property + "' value '" + value +
                    "' is not number and the default value '" + defaultValue + "' will be used", x);
            return defaultValue;
        }
        // Negative values fall back to the default while zero is accepted. Example: "-5" for
        // da.init.timeout logs a warning and yields 120000.
        if (longValue < 0) {
            String property = (hdmProperty == null) ?
                    daProperty : ((daProperty == null) ? hdmProperty : daProperty + "'/'" + hdmProperty);
            String message = "The system property '" + property +
                    "' has invalid value " + longValue + " and the default value '" + defaultValue + "' will be used";
            LogInternal.warning(logObject, message, null);
            return defaultValue;
        }
        return longValue;
    }

    /**
     * Returns at once; run executes on a thread supplied by the activator.
     */
    public void initializeAsync() {
        activator.executeThread(this, "Device Access Initialization");
    }

    public boolean isInitialized() {
        return isInitialized;
    }
    
    public boolean isInitializing() {
        return isInitializing;
    }

    /**
     * Initialization in order: create managers, init them, open and load storage, open managers
     * and mapping, start the protocol adapter thread, then, after the try, register services and
     * start events. Every early return inside the try still passes through the finally block.
     */
    public void run() {
        // Taken before the guard, so the budget computed later also counts any time spent waiting
        // for the lock.
        long initTime = Time.getTick();
        synchronized (lock) {
            // A second call, whether concurrent or later, returns here, because isInitialized is
            // never reset.
            if (isInitialized || isInitializing) {
                return;
            }
            isInitializing = true;
        }

        long[] time = null;
        
        if (LogInternal.hasMeasurements) {
            // Measurement ticks: time[2] keeps the starting tick and is copied into time[1] just
            // before the final measurement.
            time = new long[] {0, Time.getTick(), 0};
            time[2] = time[1];        
            LogInternal.logMeasureInit("[BEGIN - Device Access initialization]");
        }
        
        BundleContext bc = activator.getBundleContext();
        try {
            // Does nothing when no PlatformStateManager has been set.
            removePlatformStateListener();
            
            if (LogInternal.hasMeasurements) {
                LogInternal.measureInit(time, "Unregistering Device Access PlatformStateListener took: ");
            }

            // Decides which of the two API families createManagers builds.
            ApisConfiguration apisConfiguration = new ApisConfiguration(bc, time);
            isHDMApiEnabled = apisConfiguration.isHDMApiEnabled();
            isDAApiEnabled = apisConfiguration.isDAApiEnabled();

            createManagers(bc);

            // Managers are initialized from the end of each list to the start. With both APIs
            // enabled, apiManagers is [DA, HDM] and spiManagers is [HDM, DA], so the HDM API and
            // the DA SPI go first.
            int i = apiManagers.size();
            while (i-- > 0) {
                apiManagers.get(i).init();
            }
            i = spiManagers.size();
            while (i-- > 0) {
                spiManagers.get(i).init();
            }

            // A close during manager creation or init stops here; the finally block then closes
            // whatever was built.
            if (isClosed) {
                return;
            }

            storageManager.open();
            
            if (LogInternal.hasMeasurements) {
                LogInternal.measureInit(time, "Create custom Device Access DB took: ");
            }

            // A true result from load ends initialization without opening the managers; the
            // finally block still marks it as done.
            if (storageManager.load(deviceManager, propertyManager)) {
                return;
            }
            
            if (LogInternal.hasMeasurements) {
                LogInternal.measureInit(time, "Device Access DB load took: ");
            }
            
            // open api and spi managers
            i = apiManagers.size();
            // Opened only after the storage is loaded, again in reverse list order.
            while (i-- > 0) {
                apiManagers.get(i).open(bc, time);
            }
            i = spiManagers.size();
            while (i-- > 0) {
                spiManagers.get(i).open(bc, time);
            }

            deviceManager.openMappingManager(bc);
            
            if (LogInternal.hasMeasurements) {
                LogInternal.measureInit(time, "Open mapping manager took: ");
            }
            
            // Worked budget: with the default 120000 ms timeout and 5000 ms already spent, 120000
            // - 5000 - 1000 = 114000 ms goes to the adapter thread, leaving one second for service
            // registration.
            long elapsedTime = Time.getTick() - initTime;
            initTime = daInitTimeout - elapsedTime - REGISTERING_SERVICES_TIMEOUT;
            // TODO timeouts? when to terminate devices?
            OpenProtocolAdaptersThread.open(activator, this, deviceManager, initTime);

            if (LogInternal.hasMeasurements) {
                LogInternal.measureInit(time, "Open trackers on HomeProtocolAdapter took: ");
            }
        } catch (IllegalStateException x) {
            return;
        } catch (Throwable x) {
            // Failures after close are not logged; otherwise the message goes to
            // LogInternal.errorStorage.
            synchronized (lock) {
                if (isClosed) {
                    return;
                }
            }

            LogInternal.errorStorage(x.getMessage(), x);
            return;
        } finally {
            // isInitialized is set even after a failure, so later run calls do nothing. Because
            // close and this block both use the lock, for a close that overlaps initialization
            // exactly one of them calls closeAll.
            boolean closeNow;
            synchronized (lock) {
                this.isInitialized = true;
                this.isInitializing = false;
                closeNow = isClosed;
            }
            if (closeNow) {
                closeAll(bc);
            }
        }
        
        // Reached only after the try completed normally. If close came after the finally block, it
        // handles the teardown itself, so nothing is registered.
        if (isClosed) {
            return;
        }
        
        // Services are registered only after every manager and the protocol adapter thread have
        // been opened.
        int i = apiManagers.size();
        while (i-- > 0) {
            apiManagers.get(i).registerServices(bc, time);
        }

        // Null when its construction threw IllegalStateException; sendEvent then drops events.
        if (this.eventsManager != null) {
            eventsManager.start();
            
            if (LogInternal.hasMeasurements) {
                LogInternal.measureInit(time, "Start Device Access Events Thread took: ");
            }
        }
        
        if (LogInternal.hasMeasurements) {
            time[1] = time[2];
            LogInternal.measureInit(time, "[END - Device Access initialization] took: ");
        }
    }

    /**
     * The field is read under the lock, but removeListener is called outside it, so the lock is
     * not held during the call.
     */
    private void removePlatformStateListener() {
        PlatformStateManager platformStateManager;
        synchronized (lock) {
            platformStateManager = this.platformStateManager;
            if (platformStateManager == null) {
                return;
            }
        }
        
        platformStateManager.removeListener();
    }
    
    /**
     * Same pattern as removePlatformStateListener; closeAll calls this first, so it runs even when
     * nothing else was built.
     */
    private void closePlatformStateManager(BundleContext bc) {
        PlatformStateManager platformStateManager;
        synchronized (lock) {
            platformStateManager = this.platformStateManager;
            if (platformStateManager == null) {
                return;
            }
        }
        
        platformStateManager.close(bc);
    }

    /**
     * Nothing is built if close() already happened before the thread started. If close() happens
     * afterwards, the closeAll in run's finally releases what was just created.
     */
    private void createManagers(BundleContext bc) {
        // Everything is built inside the lock, so close cannot fall between the check and the
        // assignments. If close came first, the fields stay null and run ends in its Throwable
        // handler, which returns quietly because isClosed is set.
        synchronized (lock) {
            // skipped when already closed before this is started in the thread
            if (!isClosed) {
                apiManagers = new ArrayList<>(2);
                spiManagers = new ArrayList<>(2);

                poolManager = new CorePoolManager();
                
                dcDataManager = new DeviceClassDataManagerCore(this, bc, lock, activator.getDeviceClassProvider());
                dcDataManager.addBundleListener(bc);
                
                propertyManager = new DAPropertyManager();
        
                ArrayList<Log> logs = new ArrayList<>(3);
                ArrayList<Storage> storages = new ArrayList<>(3);
        
                // The HDM SPI manager is always created and is always the first SPI entry; the
                // remaining managers depend on the API flags.
                HDMSpiManager hdmSpiManager = new HDMSpiManager(activator, bc, threadPoolManager, timer, this, lock);
                spiManagers.add(hdmSpiManager);
                logs.add(hdmSpiManager.getLog());
                Storage hdmSpiStorage = hdmSpiManager.getStorage();
                storages.add(hdmSpiStorage);
                
                // TODO order chosen at will and it should depend on something!
                MappingManager mappingManager = null;
                // mappingManager stays null unless the DA API is enabled, and multicastManager
                // stays null unless the HDM API is enabled; in that case they are passed on as
                // null.
                MulticastManager multicastManager = null;
                DASpiManager daSpiManager = null;
        
                if (isDAApiEnabled) {
                    DAApiManager daApiManager = new DAApiManager(activator, bc, this, propertyManager, lock);
                    apiManagers.add(daApiManager);
                    logs.add(daApiManager.getLog());
                    storages.add(daApiManager.getStorage());
                    daSpiManager = new DASpiManager(activator, this, lock);
                    spiManagers.add(daSpiManager);
                    logs.add(daSpiManager.getLog());
                    // Created after daSpiManager was added, so it receives the list holding both
                    // SPI managers.
                    mappingManager = new MappingManager(this, spiManagers, lock);
                }

                if (isHDMApiEnabled) {
                    multicastManager = new MulticastManager();
                    
                    HDMApiManager hdmApiManager = new HDMApiManager(activator, bc, this, multicastManager, poolManager, lock);
                    apiManagers.add(hdmApiManager);
                    logs.add(hdmApiManager.getLog());
                    storages.add(hdmApiManager.getStorage());
                }
                
                // Must follow both API branches, so it gets the final mappingManager and
                // spiManagers; the SPI mapping it yields is shared with the DA SPI manager and
                // DeviceManager.
                hdmSpiManager.initHDMSpiMappingManager(mappingManager, spiManagers);
                hdmSpiManager.setMulticastManager(this, activator, multicastManager);
                SpiMappingManagerInternal spiMappingManagerInternal = hdmSpiManager.getSpiMappingManagerInternal();
                
                if (daSpiManager != null) {
                    daSpiManager.initMapping(spiMappingManagerInternal);
                }

                dcDataManager.addApiLoaders(apiManagers);

                // The DA SPI adds a log but no storage, so with both APIs enabled there are four
                // logs and three storages.
                LogInternal.setLogs(logs);
        
                // One DeviceStorage instance is given to both DeviceManager and StorageManager.
                DeviceStorage deviceStorage = new DeviceStorage(this, propertyManager, lock);
                deviceManager = new DeviceManager(activator, this, apiManagers, spiManagers, mappingManager, spiMappingManagerInternal, deviceStorage, lock);

                storageManager = new StorageManager(this, dbManager, deviceStorage, storages, lock);
                
                try {
                    // Created last; its constructor opens a ServiceTracker, which throws
                    // IllegalStateException when the bundle context is no longer valid.
                    eventsManager = new EventsManager(bc, apiManagers);
                } catch (IllegalStateException x) {
                    // eventsManager stays null
                }
            }
        }
    }

    /**
     * Until this is called, removing the listener and closing do nothing, and isPlatformStopping
     * returns false.
     */
    public void setPlatformStateManager(PlatformStateManager platformStateManager) {
        this.platformStateManager = platformStateManager;
    }
    
    public boolean isPlatformStopping() {
        // Read once into a local, so the null check and the call use the same reference.
        PlatformStateManager platformStateManager = this.platformStateManager;
        return (platformStateManager == null) ? false : platformStateManager.isPlatformStopping();
    }

    public CorePoolManager getPoolManager() {
        return poolManager;
    }
    
	public DAPropertyManager getDAPropertyManager() {
		return propertyManager;
	}
	
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public boolean isClosed() {
        return isClosed;
    }
    
    /**
     * Marks the core closed and unregisters API services right away. The rest of the teardown runs
     * here only if run is not mid-initialization; otherwise run's finally block does it.
     */
    public void close(BundleContext bc) {
        boolean initializing;
        synchronized (lock) {
            isClosed = true;
            initializing = isInitializing;
        }

        // Null when close comes before createManagers, in which case nothing is unregistered.
        ArrayList<ApiManager> apiManagers = this.apiManagers;
        if (apiManagers != null) {

            int i = apiManagers.size();
            while (i-- > 0) {
                apiManagers.get(i).unregisterServices();
            }
        }
        if (!initializing) {
            closeAll(bc);
        }
    }
    
    /**
     * Fixed order: platform state first, even when nothing else was built; then the bundle
     * listener, API managers and SPI managers in reverse list order, the device manager, events
     * and storage, and the device class data manager last.
     */
    private void closeAll(BundleContext bc) {
        closePlatformStateManager(bc);
        
        if (deviceManager == null) {
            // was not fully initialized so nothing to be closed
            return;
        }

        dcDataManager.removeBundleListener(bc);

        int i = apiManagers.size();
        while (i-- > 0) {
            apiManagers.get(i).close();
        }
        i = spiManagers.size();
        while (i-- > 0) {
            spiManagers.get(i).close();
        }

        deviceManager.close();
        if (eventsManager != null) {
            eventsManager.close();
        }
        storageManager.close();
        
        dcDataManager.close(bc);
    }

    public ArrayList<ApiManager> getApiManagers() {
        return apiManagers;
    }

    public FunctionalItemHelperWrapper getFIHelper() {
        return fiHelper;
    }

    /**
     * Requires createManagers to have run, since dcDataManager is null before that.
     */
    public DeviceClassLoader getDeviceClassLoader() {
        return dcDataManager.getDeviceClassLoader();
    }

    public DeviceClassDataManagerCore getDeviceClassDataManager() {
        return dcDataManager;
    }
    
    /**
     * Queued for the events thread. The event is dropped, with an optional debug message, before
     * createManagers has built an EventsManager or when building it failed.
     */
    public void sendEvent(Event event) {
        if (eventsManager == null) {
            if (LogInternal.getDebugEvents()) {
                LogInternal.debugEvents("The Device Access is not initialized and the event is not send to EventAdmin");
            }
            return;
        }
        
        eventsManager.postEvent(event);
    }

    /**
     * Unlike sendEvent, delivery happens on the caller's thread and bypasses the queue.
     */
    public void sendDirectEvent(Event event) {
        if (eventsManager == null) {
            if (LogInternal.getDebugEvents()) {
                LogInternal.debugEvents("The Device Access is not initialized and the event is not send to EventAdmin");
            }
            return;
        }
        
        eventsManager.postDirectEvent(event);
    }
}
