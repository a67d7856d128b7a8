/*
 * Activator for the ZigBee home protocol adapter bundle. It tracks the ZCL metadata, database
 * manager and ConfigurationAdmin services, and once all three are present it registers a device
 * class Configurable and registers itself as a ManagedService under the PID
 * zigbee.hdm.adapter.pid. Configuration updates, bundle events and framework events are not
 * handled on the calling thread. They are put on a single worker thread that processes them one at
 * a time in arrival order. That worker scans installed bundles for DeviceClassProvider services,
 * keeps a map of available providers and a set of configured providers still awaited, writes
 * provider list changes back through ConfigurationAdmin, and creates and registers the
 * HomeProtocolAdapter when the wait ends. Losing any tracked service tears down the adapter,
 * ManagedService and Configurable registrations, which are rebuilt when all three services are
 * present again.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config.ZigBeeDeviceConfigurable;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassProvider;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The bundle activator. It will register the ZigBeeHomeProtocolAdapter
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, ManagedService, BundleListener, FrameworkListener {

    /** 
     * Temporary store the BundleContext instance.
     */
    public static BundleContext bc;

    /**
     * Log object
     */
    public static Log log;    

    /**
     * Log Configuration PID
     */
    private static final String LOG_CONFIGURATION_PID = "zigbee.log.hdm.adapter.pid";

    /** Registration of the ManagedService service */
    private ServiceRegistration managedServiceReg;
    
    /** Registration of the HomeProtocolAdapter service */
    private ServiceRegistration zbHomeProtocolAdaptorReg;

    /** Registration of the Backup service */
    private ServiceRegistration backupReg;

    /** Instance of exposed home protocol adapter service */
    public ZigBeeHomeProtocolAdapter zbHomeProtocolAdapter;

    /** Instance of the managed service */
    private ZigBeeHomeProtocolConfiguration managedConfiguration;

    /** Instance of the backup service */
    private ZigBeeHomeDeviceBackupProvider backup;
    
    /** ZigBee ZCLMetaData service */
    private ZCLMetaDataService zclMetadataService;
    
    /** ZigBee Configuration Admin reference */
    private ConfigurationAdmin configAdmin;
    
    /**
     * PSW Framework DataBase(DB) manager
     */
	private DBManager dbManager;
	
    /**
     * PSW Framework DataBase(DB)
     */
	private DB db;
    
    /** Registration of the DeviceClass Configurable service */
    private ServiceRegistration dcConfigurationReg;
    
    /** Instance of the Device Class Configuration service */
    private ZigBeeDeviceConfigurable dcConfiguration;
    
    /**
     * Created in start under LOG_CONFIGURATION_PID; stop unregisters it and drops the reference.
     */
    private ZigBeeLogConfiguration logConfiguration;

    /**
     * Tracks the three required services with this object as customizer. It is opened at the end
     * of start and closed in stop, where closing delivers removedService for every tracked service
     * and so tears down the registrations built from them.
     */
    private ServiceTracker tracker;

    static final String EVENT_HANDLER_PROPERTY_NAME = "mbs.events.handlerPriority";

    /**
     * Framework or system property read by calculateEventHandlerPriority to fill
     * EVENT_HANDLER_PRIORITY.
     */
    static final String EVENT_HANDLER_SYS_PROPERTY_NAME = "zigbee.events.handlerPriority";

    /**
     * Static, so it is computed once per class load and kept across restarts of the same loaded
     * class. It stays null when the property is absent or is not an integer.
     */
    static Integer EVENT_HANDLER_PRIORITY = null;

    /** Symbolic names of the device class providers the adapter is waiting for */
    private final Set waitDeviceClassProvidersList = new HashSet(5);

    /** List of available device class providers */
    private final Hashtable availableDeviceClassProvidersList = new Hashtable();

    /**
     * Worker that serialises configuration, bundle and framework events; created and started in
     * start, and stopped in stop before the tracker closes.
     */
    private DeviceClassProviderQueue queue;

    /**
     * Starts the bundle with handling of services to
     * be registered.
     *
     * @param bc the BundleContext instance of the bundle.
     * 
     * @throws Exception if error occurs in bundle start method
     */
    public void start(BundleContext bc) throws Exception {
        // Assign the BundleContext instance to a static variable
        Activator.bc = bc;

        // Create Log instance
        log = new Log(bc);
        // Create Log Configuration
        logConfiguration = new ZigBeeLogConfiguration(bc, log, LOG_CONFIGURATION_PID, ManagedService.class.getName());

        // Runs after log is assigned because it may log an invalid value or the chosen priority.
        calculateEventHandlerPriority();
        
        //register the backup service
        registerBackupProvider();

        // The queue must exist before the tracker opens, because opening it can register the
        // ManagedService at once, and its updated callback calls queue.addEvent.
        queue = new DeviceClassProviderQueue();
        // One worker thread takes entries in arrival order, one at a time. This means the process
        // methods below never run concurrently with each other.
        new Thread(queue, "Device Class Provider Processing Queue").start();
        // Create the filter
        Filter filter = bc.createFilter("(|(objectClass=" + ZCLMetaDataService.class.getName() + ")(objectClass="
                + DBManager.class.getName() + ")(objectClass=" + ConfigurationAdmin.class.getName() + "))");
        // The filter is an OR of the three objectClass values, so one tracker serves all three
        // services and addingService decides by instance type which field to fill.
        tracker = new ServiceTracker(bc, filter, this);
        // Opening delivers addingService for services that are already registered, so the
        // Configurable and ManagedService may be registered inside this call.
        tracker.open();
    }

    /**
     * Stops the bundle with unregistration of previously made
     * handlers for the different services used from the bundle.
     *
     * @param bc the BundleContext instance for the bundle.
     * 
     * @throws Exception if error occurs in bundle stop method
     */
    public void stop(BundleContext bc) throws Exception {

        //unregister the backup service
        unregisterBackupProvider();

        // Remove framework and bundle listener
        bc.removeBundleListener(this);
        // Listeners are removed before the queue stops so no new bundle or framework events are
        // queued during shutdown. Removing a listener that was never added has no effect.
        bc.removeFrameworkListener(this);
        // Stop queue
        queue.stop();

        // Close the tracker
        if (tracker != null) {
            // Closing calls removedService for each tracked service, which unregisters the
            // adapter, ManagedService and Configurable. Nulling the field keeps a second stop from
            // closing it again.
            tracker.close();
            tracker = null;
        }
        // Unregister the log configuration service.
        logConfiguration.unregister();
        // Discard the log configuration instance
        logConfiguration = null;

    }

    /*
     * Service tracker customizer implementation.
     */
    public Object addingService(ServiceReference sRef) {
        // Get service reference
        Object service = bc.getService(sRef);
        
        // Depending on the service instance assign it to 
        // corresponding variable (@see: field section)
        if (service instanceof ZCLMetaDataService) {
            // Each branch fills only its own field; the combined null check below decides when
            // everything is ready.
            zclMetadataService = (ZCLMetaDataService) service;
        } else if (service instanceof DBManager) {
        	dbManager = (DBManager) service;
		    try {
				// The database is opened under a fixed alias. On IOException the error is logged
				// and db keeps its earlier value.
				db = dbManager.getCustomDB("zigbee.key.configurations");
			} catch (IOException e) {
				log.error("[ZigBeeHomeProtocolAdapter] Error obtaining custom DB with alias : zigbee.key.configurations", null);
			}
			// An adapter that already exists receives the new database here. An adapter created
			// later gets db through its constructor in registerProtocolAdapter.
			if (zbHomeProtocolAdapter != null) {
				zbHomeProtocolAdapter.setDataBase(db);
			}
        } else if (service instanceof ConfigurationAdmin) {
            configAdmin = (ConfigurationAdmin) service;
        }

        // Check if mandatory services has been resolved
        // If so start for Managed and DeviceClass Configurable service registration
        if (zclMetadataService != null && dbManager != null && configAdmin != null) {
            // Both registrations check their own registration field first, so later addingService
            // calls with all three services present do not register twice. The Configurable goes
            // first so dcConfiguration exists before any configuration update can reach
            // registerProtocolAdapter, which calls dcConfiguration.setAdapter.
            registerDeviceClassConfigurable();
            registerManagedService();
        }
        
        // Return the resolved service object
        return service;
    }

    /**
     * Property changes of tracked services need no handling; the stored instances remain valid.
     */
    public void modifiedService(ServiceReference sRef, Object service) {    
    }

    /**
     * Removal of any one tracked service tears down all three dependent registrations, not only
     * those that use that service. addingService rebuilds them once all three services are present
     * again.
     */
    public void removedService(ServiceReference sRef, Object service) {
        // Try to unregister the ManagedService, HomeProtocolAdapter and DeviceClass Configurable services if any
        unregisterManagedService();
        // The adapter is unregistered before the Configurable so dcConfiguration is still non-null
        // when unregisterProtocolAdapter clears its adapter link.
        unregisterProtocolAdapter();
        unregisterDeviceClassConfigurable();

        // Depending on the services instance assign null to the
        // value assigned to the variable in addingService method.
        if (service instanceof ZCLMetaDataService) {
            zclMetadataService = null;
        } else if (service instanceof DBManager) {
        	try {
				// Releases the alias obtained in addingService. A failure is only logged, and the
				// fields are cleared either way.
				dbManager.ungetCustomDB("zigbee.key.configurations");
			} catch (IOException e) {
				log.error("[ZigBeeHomeProtocolAdapter] Error releasing custom DB with alias : zigbee.key.configurations", null);
			}
            dbManager = null;
            db = null;
			// Any adapter still present must stop using the released database.
			if (zbHomeProtocolAdapter != null) {
				zbHomeProtocolAdapter.setDataBase(null);
			}
        } else if (service instanceof ConfigurationAdmin) {
            configAdmin = null;
        }        
    }

    /**
     * Register the ZigBeeHomeProtocolAdapter as a HomeProtocolAdapter
     * service.
     */
    private void registerProtocolAdapter() {
        // Creates at most one adapter, and none while this bundle is stopping, because queued
        // events can still be processed during shutdown. dcConfiguration must be non-null here;
        // addingService registers it before the ManagedService, whose updates lead to this call.
        if (zbHomeProtocolAdapter == null && bc.getBundle().getState() != Bundle.STOPPING) {
            log.info("[ZigBeeHomeProtocolAdapter] Registering HomeProtocolAdapter service");
            
            // Create instance of the actual implementation of services
            zbHomeProtocolAdapter = new ZigBeeHomeProtocolAdapter(managedConfiguration, dcConfiguration, zclMetadataService, db, log, bc);
            
            // Set the DeviceClassConfigurable service
            dcConfiguration.setAdapter(zbHomeProtocolAdapter);
            // Initialize the adapter
            zbHomeProtocolAdapter.init();
            
            // Register the HomeProtocolAdapter service
            zbHomeProtocolAdaptorReg = bc.registerService(HomeProtocolAdapter.class.getName(), zbHomeProtocolAdapter, null);
        }
    }

    /**
     * Does nothing unless the adapter exists, its getHomeDeviceAdminSpi is non-null and this
     * bundle is not stopping. Otherwise it adds an invalidation connections event and then an open
     * connections event to the adapter, in that order.
     */
    private void restartProtocolAdapter() {
        if (zbHomeProtocolAdapter != null && zbHomeProtocolAdapter.getHomeDeviceAdminSpi() != null && bc.getBundle().getState() != Bundle.STOPPING) {
            log.info("[ZigBeeHomeProtocolAdapter] Restarting HomeProtocolAdapter service");
            zbHomeProtocolAdapter.addInvalidationConnectionsEvent();
            zbHomeProtocolAdapter.addOpenConnectionsEvent();
        }
    }

    /**
     * An adapter object whose getHomeDeviceAdminSpi returns null counts as not registered.
     * processBundleChanged and processConfigurationUpdated then treat it like a missing adapter.
     */
    private boolean protocolAdapterRegistered() {
        return zbHomeProtocolAdapter != null && zbHomeProtocolAdapter.getHomeDeviceAdminSpi() != null; 
    }

    /**
     * Register the ZigBeeHomeProtocolConfiguration as a ManagedService
     * service.
     */
    @SuppressWarnings("unchecked")
    private void registerManagedService() {
        // This activator, not managedConfiguration, is the registered ManagedService. Its updated
        // method queues the dictionary, and processConfigurationUpdated passes it to
        // managedConfiguration. The configuration object is created before registering so it
        // exists when the first queued update is processed.
        if (managedServiceReg == null) {
            log.info("[ZigBeeHomeProtocolAdapter] Registering ManagedService service");
            
            // Create instance of the actual implementation
            managedConfiguration = new ZigBeeHomeProtocolConfiguration();
            // Assign Service.PID for the configuration
            Hashtable properties = new Hashtable(1, 1);
            // ConfigurationAdmin delivers configuration under this PID. The same PID is passed to
            // getConfiguration whenever provider lists are written back.
            properties.put(Constants.SERVICE_PID, "zigbee.hdm.adapter.pid");
            // Register the service
            managedServiceReg = bc.registerService(ManagedService.class.getName(), this, properties);
        }
    }

    /**
     * Register DeviceClassConfigurable as a Configurable
     * service.
     */
    @SuppressWarnings("unchecked")
    private void registerDeviceClassConfigurable() {
        if (dcConfigurationReg == null) {
            log.info("[ZigBeeHomeProtocolAdapter] Registering DeviceClass Configurable service");
            
            // Create instance of the actual implementation
            dcConfiguration = new ZigBeeDeviceConfigurable(zbHomeProtocolAdapter, log);

            Hashtable props = new Hashtable();
            // Property that the Configurable service is registered with, alongside its
            // objectClass.
            props.put("configurable_type", "ZigBeeDeviceConfiguration");

            // Register the service
            dcConfigurationReg = bc.registerService(Configurable.class.getName(), dcConfiguration, props);        
        }
    }

    /**
     * Register the ZigBeeHomeDeviceBackupProvider as a
     * BackupProvider service.
     */
    @SuppressWarnings("unchecked")
    private void registerBackupProvider() {
        // Registers only while this bundle is STARTING, which holds when called from start; in any
        // other state no backup provider is created.
        if (bc.getBundle().getState() == Bundle.STARTING) {
            log.info("[ZigBeeHomeProtocolAdapter] Registering BackupProvider service");
            
            // Create instance of the actual implementation
            backup = new ZigBeeHomeDeviceBackupProvider(bc, this, log);

            // Register the BackupProvider service
            Hashtable properties = new Hashtable(2);
            // One property carries both aliases as a String array.
            properties.put("mbs.backupadmin.provider.aliases",
                           new String[] {"com.zalnoren.mbs.zigbee.hdm.adapter", "com.zalnoren.mbs.zigbee.da.hdm.adapter"});
            // The provider is told it is registered only after registerService returns.
            backupReg = bc.registerService(BackupProvider.class.getName(), backup, properties);
            
            // Notify the provider that it is registered
            backup.registered();
        }
    }

    /**
     * Unregister the HomeProtocolAdapter service
     */
    private void unregisterProtocolAdapter() {
        ServiceRegistration tZbHomeProtocolAdaptorReg = null;
        // Taking and nulling the registration under the lock lets only one caller obtain it. A
        // concurrent caller sees null and skips the unregistration.
        synchronized (this) {
            tZbHomeProtocolAdaptorReg = zbHomeProtocolAdaptorReg;
            zbHomeProtocolAdaptorReg = null;
        }
        if (tZbHomeProtocolAdaptorReg != null) {
            log.info("[ZigBeeHomeProtocolAdapter] Unregistering HomeProtocolAdapter service");
            // The Configurable is unlinked first so it stops pointing at the adapter before the
            // service is withdrawn and the adapter is closed.
            if (dcConfiguration != null) {
                dcConfiguration.setAdapter(null);
            }
            // The service is unregistered before close so users of the service are released before
            // the adapter shuts down.
            tZbHomeProtocolAdaptorReg.unregister();

            if (zbHomeProtocolAdapter != null) {
                zbHomeProtocolAdapter.close();
                zbHomeProtocolAdapter = null;
            }
        }
    }

    /**
     * Unregister the ManagedService service
     */
    private void unregisterManagedService() {
        ServiceRegistration tManagedServiceReg = null;
        synchronized (this) {
            // Same take-and-null pattern as unregisterProtocolAdapter, so the registration is
            // unregistered at most once.
            tManagedServiceReg = managedServiceReg;
            managedServiceReg = null;
        }
        if (tManagedServiceReg != null) {
            log.info("[ZigBeeHomeProtocolAdapter] Unregistering ManagedService service");
            tManagedServiceReg.unregister();
            // With managedConfiguration null, queued updates that are processed afterwards are
            // skipped by the null check in processConfigurationUpdated and processBundleChanged.
            managedConfiguration = null;
        }
    }

    /**
     * Unregister DeviceClassConfigurable service
     */
    private void unregisterDeviceClassConfigurable() {
        ServiceRegistration tDcConfigurationReg = null;
        synchronized (this) {
            // Same take-and-null pattern as the other unregister methods.
            tDcConfigurationReg = dcConfigurationReg;
            dcConfigurationReg = null;
        }
        if (tDcConfigurationReg != null) {
            log.info("[ZigBeeHomeProtocolAdapter] Unregistering Device Class Configurable service");
            tDcConfigurationReg.unregister();        
            // The Configurable is disposed only after its service is withdrawn.
            dcConfiguration.dispose();
            dcConfiguration = null;
        }
    }

    /**
     * Unregister the BackupProvider service
     */
    private void unregisterBackupProvider() {

        // Counterpart of registerBackupProvider: it acts only while this bundle is STOPPING, and
        // the null check keeps it from unregistering twice.
        if (bc.getBundle().getState() == Bundle.STOPPING && backupReg != null) {
            log.info("[ZigBeeHomeProtocolAdapter] Unregistering BackupProvider service");
            backupReg.unregister();
            backupReg = null;
        }
    }

    /**
     * Immutable pair of kind and payload. The kind selects the cast applied in run:
     * CONFIGURATION_UPDATED carries a Dictionary, BUNDLE_EVENT a BundleEvent and FRAMEWORK_EVENT a
     * FrameworkEvent. Any other kind matches no case and is dropped.
     */
    private static class DeviceClassProviderQueueEntry {
        public static final int CONFIGURATION_UPDATED = 0;
        public static final int BUNDLE_EVENT = 1;
        public static final int FRAMEWORK_EVENT = 2;

        private final int type;
        private final Object event;

        public DeviceClassProviderQueueEntry(int type, Object event) {
            this.type = type;
            this.event = event;
        }

        public int getType() {
            return type;
        }

        public Object getEvent() {
            return event;
        }
    }

    /**
     * Producer-consumer queue. lockQueueModification guards the list and isRunning and wakes the
     * worker. lockQueueProcessing lets stop wait until the entry in flight is finished.
     */
    private class DeviceClassProviderQueue implements Runnable {

        private final Object lockQueueModification = new Object();
        private final Object lockQueueProcessing = new Object();
        private final List queue = new ArrayList();
        private boolean isRunning = true;
        private boolean isBusy = false;

        public DeviceClassProviderQueue() {
            // nothing to do
        }

        public void run() {
            DeviceClassProviderQueueEntry event = null;

            while(isRunning) {
                synchronized (lockQueueModification) {
                    // The condition is rechecked after every wakeup, so spurious wakeups and
                    // interrupts only lead to waiting again. An interrupt is logged and otherwise
                    // ignored.
                    while (isRunning && queue.isEmpty()) {
                        try {
                            lockQueueModification.wait();
                        } catch (InterruptedException e) {
                            log.warning("[ZigBeeHomeProtocolAdapter] Unexpected InterruptedException in Device Class Provider queue!", e);
                        }
                    }

                    // Check if runnable is about to stop
                    if (!isRunning) {
                        // The worker ends without taking further entries; stop has already cleared
                        // any that remained.
                        return;
                    }

                    // Poll for event
                    if (queue.isEmpty() == false) {
                        // Entries are taken from the head, in arrival order. isBusy marks an entry
                        // as in flight so stop waits for it.
                        event = (DeviceClassProviderQueueEntry) queue.remove(0);
                        isBusy = true;
                    }
                }

                // Process any event if available
                try {
                    // Processing runs outside the modification lock, so producers can keep adding
                    // entries while a slow entry runs.
                    switch (event.getType()) {
                        case DeviceClassProviderQueueEntry.CONFIGURATION_UPDATED :
                            processConfigurationUpdated((Dictionary) event.getEvent());
                            break;
                        case DeviceClassProviderQueueEntry.BUNDLE_EVENT :
                            processBundleChanged((BundleEvent) event.getEvent());
                            break;
                        case DeviceClassProviderQueueEntry.FRAMEWORK_EVENT :
                            processFrameworkEvent((FrameworkEvent) event.getEvent());
                            break;
                    }
                } catch (Exception e) {
                    // An exception from one entry is logged and the loop moves on to the next
                    // entry, so a failing event does not end the worker.
                    log.warning("[ZigBeeHomeProtocolAdapter] Unexpected exception in Device Class Provider queue!", e);
                } finally {
                    synchronized (lockQueueProcessing) {
                        // Clearing isBusy and notifying in finally wakes stop even when the entry
                        // failed.
                        isBusy = false;
                        lockQueueProcessing.notifyAll();
                    }
                }
            }
        }

        /**
         * Once stop has run, new events are dropped silently.
         */
        public void addEvent(DeviceClassProviderQueueEntry event) {
            synchronized (lockQueueModification) {
                if (isRunning) {
                    queue.add(event);
                    lockQueueModification.notifyAll();
                }
            }
        }

        /**
         * Pending entries are cleared first, then stop waits for the entry in flight. Only after
         * that are the provider collections cleared, so a running entry does not see them emptied
         * partway through.
         */
        public void stop() {
            synchronized (lockQueueModification) {
                isRunning = false;
                queue.clear();
                lockQueueModification.notifyAll();                
            }
            // Wait any pending tasks to complete
            synchronized (lockQueueProcessing) {
                while (isBusy) {
                    try {
                        lockQueueProcessing.wait();
                    } catch (InterruptedException e) {
                        log.warning("[ZigBeeHomeProtocolAdapter] Unexpected InterruptedException in Device Class Provider queue!", e);
                    }
                }
            }
            waitDeviceClassProvidersList.clear();
            availableDeviceClassProvidersList.clear();
        }
    }

    public void bundleChanged(BundleEvent event) {
        // Framework callbacks only enqueue. All work happens on the worker thread, in order with
        // configuration updates.
        queue.addEvent(new DeviceClassProviderQueueEntry(DeviceClassProviderQueueEntry.BUNDLE_EVENT, event));        
    }

    public void frameworkEvent(FrameworkEvent event) {
        queue.addEvent(new DeviceClassProviderQueueEntry(DeviceClassProviderQueueEntry.FRAMEWORK_EVENT, event));        
    }

    private void processBundleChanged(BundleEvent event) {
        String oldBundleSymbolicName, newBundleSymbolicName;
        Bundle bundle;

        // The flags postpone registering or restarting until after the switch, so bookkeeping and
        // configuration write-back finish before the adapter is touched.
        boolean registerProtocolAdapter = false;
        boolean restartProtocolAdapter = false;

        switch (event.getType()) {
            case BundleEvent.STOPPED :
                // Bundle 0 is the system bundle. While the framework itself is stopping, stopped
                // providers do not trigger restarts.
                if (bc.getBundle(0).getState() != Bundle.STOPPING) {
                    newBundleSymbolicName = event.getBundle().getSymbolicName();
                    // A restart is requested only for a bundle named in either configured provider
                    // list, and only while the adapter counts as registered.
                    if (newBundleSymbolicName != null &&
                        protocolAdapterRegistered() &&
                        managedConfiguration != null &&
                        (managedConfiguration.getDefaultDeviceClassProvidersList().contains(newBundleSymbolicName) ||
                         managedConfiguration.getExtensionDeviceClassProvidersList().contains(newBundleSymbolicName))) {
                        restartProtocolAdapter = true;
                    }
                }
                break;
            case BundleEvent.UNINSTALLED :
                bundle = event.getBundle();
                // Example: with the wait set {B}, uninstalling B removes it and leaves the set
                // empty, so the adapter is registered without B. If B was not awaited, remove
                // returns false and nothing is registered.
                newBundleSymbolicName = bundle.getSymbolicName();
                if (newBundleSymbolicName != null) {
                    // remove uninstalled bundle from wait list
                    if (waitDeviceClassProvidersList.remove(newBundleSymbolicName)) {
                        // register the Protocol adapter once nothing else is awaited
                        if (waitDeviceClassProvidersList.size() == 0) {
                            registerProtocolAdapter = true;
                        }
                    }
                    // remove from available list
                    availableDeviceClassProvidersList.remove(newBundleSymbolicName);

                    // remove device class provider from the configuration
                    if (managedConfiguration != null && managedConfiguration.removeDeviceClassProvider(newBundleSymbolicName)) {
                        log.info("[ZigBeeHomeProtocolAdapter] Uninstalled DeviceClassProvider with symbolic name " + newBundleSymbolicName);
                        try {
                            // Both lists are replaced with the current ones from
                            // managedConfiguration. ConfigurationAdmin then calls updated again,
                            // which queues another entry for this worker.
                            Configuration config = configAdmin.getConfiguration("zigbee.hdm.adapter.pid");
                            Dictionary properties = config.getProperties();

                            properties.put("defaultDeviceClassProvidersList", managedConfiguration.getDefaultDeviceClassProvidersList());
                            properties.put("extensionDeviceClassProvidersList", managedConfiguration.getExtensionDeviceClassProvidersList());

                            log.info("[ZigBeeHomeProtocolAdapter] Updating configuration with properties : " + properties);
                            config.update(properties);
                        } catch (IOException e) {
                            log.error("[ZigBeeHomeProtocolAdapter] Error while trying to update device class providers list configuration on UNINSTALLED bundle " + newBundleSymbolicName, e);
                        }
                    }
                }
                break;
            case BundleEvent.UPDATED :
                bundle = event.getBundle();
                newBundleSymbolicName = bundle.getSymbolicName();
                // The bundle is found by its id because its symbolic name may have changed with
                // the update.
                oldBundleSymbolicName = mapToOldBundleSymbolicName(bundle);
                // Only a bundle already recorded as a provider whose name changed is handled; an
                // unchanged name leaves everything as it is.
                if (newBundleSymbolicName != null &&
                    oldBundleSymbolicName != null &&
                    !oldBundleSymbolicName.equals(newBundleSymbolicName)) {
                    availableDeviceClassProvidersList.remove(oldBundleSymbolicName);
                    availableDeviceClassProvidersList.put(newBundleSymbolicName, bundle);
                    // The new name is awaited only if the old name was awaited.
                    if (waitDeviceClassProvidersList.remove(oldBundleSymbolicName)) {
                        waitDeviceClassProvidersList.add(newBundleSymbolicName);
                    }
                    if (managedConfiguration != null && managedConfiguration.updateDeviceClassProvider(oldBundleSymbolicName, newBundleSymbolicName)) {
                        try {
                            Configuration config = configAdmin.getConfiguration("zigbee.hdm.adapter.pid");
                            Dictionary properties = config.getProperties();
                            properties.put("defaultDeviceClassProvidersList", managedConfiguration.getDefaultDeviceClassProvidersList());
                            properties.put("extensionDeviceClassProvidersList", managedConfiguration.getExtensionDeviceClassProvidersList());
                            log.info("[ZigBeeHomeProtocolAdapter] Updating configuration with properties : " + properties);
                            config.update(properties);
                        } catch (IOException e) {
                            log.error("[ZigBeeHomeProtocolAdapter] Error while trying to update device class providers list configuration on UPDATED bundle " + newBundleSymbolicName, e);
                        }
                    }
                }
                break;
            case BundleEvent.STARTED :
                Bundle startedBundle = event.getBundle();
                newBundleSymbolicName = startedBundle.getSymbolicName();
                // The state is checked again because events are processed later on the worker, and
                // a bundle that has stopped in the meantime is skipped. The bundle must also
                // currently register a DeviceClassProvider service.
                if (newBundleSymbolicName != null &&
                    startedBundle.getState() == Bundle.ACTIVE &&
                    registersDeviceClassProviderService(startedBundle)) {
                    log.info("[ZigBeeHomeProtocolAdapter] Started DeviceClassProvider with symbolic name " + newBundleSymbolicName);
                    // add to the available list
                    availableDeviceClassProvidersList.put(newBundleSymbolicName, startedBundle);
                    // check if this belongs to the waiting list
                    waitDeviceClassProvidersList.remove(newBundleSymbolicName);
                    // Example: with the wait set {A, B} and no adapter, starting A leaves {B}. The
                    // size is 1, so the restart branch is taken, and restartProtocolAdapter does
                    // nothing because its guard needs an adapter.
                    if (!protocolAdapterRegistered() &&
                        waitDeviceClassProvidersList.size() == 0) {
                        registerProtocolAdapter = true;
                    } else {
                        restartProtocolAdapter = true;
                    }
                    // add the device class provider to the configuration
                    if (managedConfiguration != null && managedConfiguration.addDeviceClassProvider(newBundleSymbolicName)) {
                        try {
                            Configuration config = configAdmin.getConfiguration("zigbee.hdm.adapter.pid");
                            Dictionary properties = config.getProperties();

                            properties.put("extensionDeviceClassProvidersList", managedConfiguration.getExtensionDeviceClassProvidersList());
                            properties.put("defaultDeviceClassProvidersList", managedConfiguration.getDefaultDeviceClassProvidersList());

                            log.info("[ZigBeeHomeProtocolAdapter] Updating configuration with properties : " + properties);
                            config.update(properties);
                        } catch (IOException e) {
                            log.error("[ZigBeeHomeProtocolAdapter] Error while trying to update device class providers list configuration on STARTED bundle " + newBundleSymbolicName, e);
                        }                    
                    }
                }
                break;
        }

        if (registerProtocolAdapter) {
            registerProtocolAdapter();
        }
        if (restartProtocolAdapter) {
            restartProtocolAdapter();
        }
    }

    /**
     * Linear scan of the available map comparing bundle ids. Example: the map holds {old.name ->
     * bundle 42}; an update of bundle 42, now named new.name, returns old.name. A bundle never
     * recorded as a provider gives null.
     */
    private String mapToOldBundleSymbolicName(Bundle bundle) {
        // Try to find the old symbolic name
        for (Enumeration symbolicNames = availableDeviceClassProvidersList.keys(); symbolicNames.hasMoreElements();) {
            String symbolicName = (String) symbolicNames.nextElement();
            if (bundle.getBundleId() == ((Bundle) availableDeviceClassProvidersList.get(symbolicName)).getBundleId()) {
                return symbolicName;
            }
        }
        return null;
    }

    /**
     * The listener is added by processConfigurationUpdated only while the system bundle is
     * STARTING.
     */
    private void processFrameworkEvent(FrameworkEvent event) {
        boolean registerProtocolAdapter = false;
        switch (event.getType()) {
            case FrameworkEvent.STARTED :
                // Removed on the first STARTED event, so this runs once per registration of the
                // listener.
                bc.removeFrameworkListener(this);
                if (waitDeviceClassProvidersList.size() > 0) {
                    // When providers are still awaited after framework startup, the adapter is
                    // registered without them. An empty wait set leads to nothing here.
                    registerProtocolAdapter = true;
                }
                break;
        }
        if (registerProtocolAdapter) {
            registerProtocolAdapter();
        }
    }

    private boolean registersDeviceClassProviderService(Bundle bundle) {
        ServiceReference[] registered;
        try {
            // getRegisteredServices throws IllegalStateException for an uninstalled bundle. That
            // case, and any other exception, counts as no provider.
            registered = bundle.getRegisteredServices();
        } catch (Exception ex) {
            log.warning("Error occured while getting registered services of bundle: " + bundle.getSymbolicName(), ex);
            return false;
        }

        // getRegisteredServices returns null when the bundle registers no services; that case
        // falls through to false.
        if (registered != null && registered.length > 0) {
            for (int i = 0; i < registered.length; i++) {
                if (registered[i] != null) {
                    // Both a single String and a String array value are accepted. The method
                    // returns true as soon as any service of the bundle lists the
                    // DeviceClassProvider interface name.
                    Object objectClass = registered[i].getProperty(Constants.OBJECTCLASS);
                    if(objectClass instanceof String) {
                        if (DeviceClassProvider.class.getName().equals((String ) objectClass)) {
                            return true;
                        }

                    } else {
                        String[] objectClasses = (String[]) objectClass;
                        for (int j = 0; j < objectClasses.length; j++) {
                            if (DeviceClassProvider.class.getName().equals(objectClasses[j])) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void updated(Dictionary properties) throws ConfigurationException {
        // ConfigurationAdmin passes null when no configuration exists for the PID. The dictionary
        // is queued unchanged and interpreted only by managedConfiguration.updated.
        queue.addEvent(new DeviceClassProviderQueueEntry(DeviceClassProviderQueueEntry.CONFIGURATION_UPDATED, properties));
    }

    private void processConfigurationUpdated(Dictionary properties) {
        log.info("[ZigBeeHomeProtocolAdapter] Configuration updated with properties : " + properties);
        // Works only when managedConfiguration exists and its updated returns true. When the
        // adapter already counts as registered, the rescan below is skipped.
        if (managedConfiguration != null && managedConfiguration.updated(properties)) {
            if (!protocolAdapterRegistered()) {
                // Register bundle listener
                bc.addBundleListener(this);
                // Lookup for available device class providers
                Bundle[] bundles = bc.getBundles();
                // validate if starting up is in process
                if (bc.getBundle(0).getState() == Bundle.STARTING) {
                    // While the framework is still starting, framework STARTED ends the wait for
                    // missing providers in processFrameworkEvent.
                    bc.addFrameworkListener(this);                    
                }
                // The bundle listener is added before getBundles, so changes made during the scan
                // are queued rather than missed. Those events run after this entry finishes
                // because the worker is serial.
                boolean update = false;
                Hashtable foundBundles = new Hashtable();
                for (int i = 0; i < bundles.length; i++) {
                    Bundle foundBundle = bundles[i];
                    if (foundBundle.getState() != Bundle.UNINSTALLED) {
                        String foundBundleSymbolicName = foundBundle.getSymbolicName();
                        if (foundBundleSymbolicName != null) {
                            // foundBundles maps symbolic name to bundle for every bundle that is
                            // not uninstalled, inactive ones included, for the list checks below.
                            foundBundles.put(foundBundleSymbolicName, foundBundle);
                            if (foundBundle.getState() == Bundle.ACTIVE && registersDeviceClassProviderService(foundBundle)) {
                                log.info("[ZigBeeHomeProtocolAdapter] Found DeviceClassProvider with symbolic name " + foundBundleSymbolicName);
                                // add to the available list
                                availableDeviceClassProvidersList.put(foundBundleSymbolicName, foundBundle);
                                // add the device class provider to the configuration
                                update |= managedConfiguration.addDeviceClassProvider(foundBundleSymbolicName);
                            }
                        }
                    }
                }

                // verify if all default device class providers are available
                List defaultDeviceClassProvidersList = managedConfiguration.getDefaultDeviceClassProvidersList();
                // A default provider that is not installed or not ACTIVE is awaited. Default
                // entries are never removed from the configuration here.
                if (defaultDeviceClassProvidersList != null && defaultDeviceClassProvidersList.size() > 0) {
                    Bundle bundle;
                    for (Iterator symbolicNames = defaultDeviceClassProvidersList.iterator(); symbolicNames.hasNext();) {
                        String symbolicName = (String) symbolicNames.next();
                        bundle = (Bundle) foundBundles.get(symbolicName);
                        if (bundle == null ||
                            bundle.getState() != Bundle.ACTIVE) {
                            log.info("[ZigBeeHomeProtocolAdapter] Will wait for DeviceClassProvider with symbolic name " + symbolicName);
                            waitDeviceClassProvidersList.add(symbolicName);
                        } else {
                            log.info("[ZigBeeHomeProtocolAdapter] Found DeviceClassProvider with symbolic name " + symbolicName);
                        }
                    }
                }

                // verify if all extension service providers are available
                List extensionDeviceClassProvidersList = managedConfiguration.getExtensionDeviceClassProvidersList();
                // Example: with the extensions [X, Y], where X is not installed and Y is installed
                // but not ACTIVE, X is removed from the configuration and Y joins the wait set.
                if (extensionDeviceClassProvidersList != null && extensionDeviceClassProvidersList.size() > 0) {
                    List extensionDeviceClassProvidersListMissing = new ArrayList(2);
                    Bundle bundle;
                    for (Iterator symbolicNames = extensionDeviceClassProvidersList.iterator(); symbolicNames.hasNext();) {
                        String symbolicName = (String) symbolicNames.next();
                        bundle = (Bundle) foundBundles.get(symbolicName);
                        if (bundle == null) {
                            log.info("[ZigBeeHomeProtocolAdapter] Removed DeviceClassProvider with symbolic name " + symbolicName);
                            // clean-up extension device class providers list
                            extensionDeviceClassProvidersListMissing.add(symbolicName);
                        } else if (bundle.getState() != Bundle.ACTIVE) {
                            log.info("[ZigBeeHomeProtocolAdapter] Will wait for DeviceClassProvider with symbolic name " + symbolicName);
                            waitDeviceClassProvidersList.add(symbolicName);
                        } else {
                            log.info("[ZigBeeHomeProtocolAdapter] Found DeviceClassProvider with symbolic name " + symbolicName);
                        }
                    }
                    // Missing names are collected first and removed after the loop, so the list
                    // being iterated is not changed during iteration.
                    if (extensionDeviceClassProvidersListMissing.size() > 0) {
                        for (Iterator symbolicNamesMissing = extensionDeviceClassProvidersListMissing.iterator(); symbolicNamesMissing.hasNext();) {
                            String symbolicNameMissing = (String) symbolicNamesMissing.next();
                            update |= managedConfiguration.removeDeviceClassProvider(symbolicNameMissing);
                        }
                    }
                }

                // The incoming dictionary is written back with both list properties replaced by
                // the current ones.
                if (update) {
                    try {
                        Configuration config = configAdmin.getConfiguration("zigbee.hdm.adapter.pid");
                        properties.put("extensionDeviceClassProvidersList", managedConfiguration.getExtensionDeviceClassProvidersList());
                        properties.put("defaultDeviceClassProvidersList", managedConfiguration.getDefaultDeviceClassProvidersList());

                        log.info("[ZigBeeHomeProtocolAdapter] Updating configuration with properties : " + properties);
                        config.update(properties);
                    } catch (IOException e) {
                        log.error("[ZigBeeHomeProtocolAdapter] Error while trying to update device class providers list configuration on startup", e);
                    }
                }

                // Register protocol adapter if not waiting for other services. Otherwise the adapter will be registered
                // as soon as all of the requested services are available.
                if (waitDeviceClassProvidersList.size() == 0) {
                    // With nothing awaited, the adapter is registered now. Otherwise a STARTED or
                    // UNINSTALLED bundle event, or framework STARTED, registers it later.
                    registerProtocolAdapter();
                } else {
                    log.info("[ZigBeeHomeProtocolAdapter] Adapter is not registered. Expecting DeviceClassProviders count " + waitDeviceClassProvidersList.size());
                }
            }
        }
    }

    private void calculateEventHandlerPriority() {
        // Only a null value is computed. Example: a property value of 10 gives 10. A value of high
        // logs an error and leaves null, so the next start tries again.
        if (EVENT_HANDLER_PRIORITY == null) {
            String spriority = PropertyUtils.getProperty(bc, EVENT_HANDLER_SYS_PROPERTY_NAME, null);
            if (spriority != null) {
                try {
                    EVENT_HANDLER_PRIORITY = new Integer(spriority);
                } catch (NumberFormatException nfe) {
                    log.error("[ZigBeeHomeProtocolAdapter] Invalid event handler prioroty " + spriority, nfe);
                }
            }
            // The debug line also reports null, which means no priority property took effect.
            if (log.getDebug()) {
                log.debug("[ZigBeeHomeProtocolAdapter] Using event handler prioroty " + EVENT_HANDLER_PRIORITY, null);
            }
        }
    }
}
