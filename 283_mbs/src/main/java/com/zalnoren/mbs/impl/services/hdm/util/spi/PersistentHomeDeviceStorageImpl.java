/*
 * Keeps one PersistentProtocolAdapterDB per protocol adapter and forwards each load, store and
 * delete call to it, creating the entry on first use. It also tracks the DBManager service through
 * a ServiceTracker and hands that manager to every per-adapter DB. When a manager appears, the
 * devices of each registered adapter are loaded and pushed back through addDevicesFromStorage.
 * When the manager goes away, every DB is detached from it. The protocolAdapters map holds this
 * state and is also the monitor that guards it.
 */
package com.zalnoren.mbs.impl.services.hdm.util.spi;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.hdm.util.spi.PersistentHomeDevice;
import com.zalnoren.mbs.services.hdm.util.spi.PersistentHomeDeviceStorage;
import com.zalnoren.mbs.services.hdm.util.spi.PersistentProtocolAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PersistentHomeDeviceStorageImpl implements PersistentHomeDeviceStorage, ServiceTrackerCustomizer {
    public final static boolean MEASUREMENT = false;
    private BundleContext                   bc;
    private ServiceReference                dbManagerRef;
    private DBManager                       dbManager;
    private ServiceTracker                  dbTracker;
    /**
     * Keys are protocol adapters and values are their PersistentProtocolAdapterDB. The map is
     * locked by start, unload, getProtocolAdapterDB, addingService and removedService.
     */
    private Map                             protocolAdapters = null;

    public PersistentHomeDeviceStorageImpl() {
        protocolAdapters = new HashMap(3);
    }

    public void start() {
        synchronized (protocolAdapters) {
            // With no adapters registered, opening waits until the first getProtocolAdapterDB
            // call, which calls open itself.
            if (!protocolAdapters.isEmpty())
                open();
        }
    }
    private void open() {
        // A non-null bc makes open a no-op until close resets it. While Activator.bc is still null
        // nothing happens, so later calls try again.
        if ((bc == null) && (Activator.bc != null)) { // once
            this.bc = Activator.bc;

            if (Log.getDebugPersistent())
                Log.debugPersistent("Opening persistent home device storage...");
            
            try {
                // The DBManager class is loaded once and cached in the static field. The tracker
                // matches services by that class name and uses this object as its customizer, so
                // addingService and removedService run when a manager comes and goes.
                dbTracker = new ServiceTracker(bc, (dbManagerClass == null ? dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager") : dbManagerClass).getName(), this);
                dbTracker.open();
            } catch (Throwable t) {
                Log.errorPersistent(t.getMessage(), t);
                // Clears bc so a later open call can try again.
                close();
            }
        }
    }

    public void close() {
        if (Log.getDebugPersistent())
            Log.debugPersistent("Closing persistent home device storage...");

        if (dbTracker != null) {
            dbTracker.close();
            dbTracker = null;
        }
        bc = null;
    }

    public void unload(PersistentProtocolAdapter adapter) {
        synchronized (protocolAdapters) {
            // Setting the manager to null makes the DB release any custom DB it obtained.
            PersistentProtocolAdapterDB db = (PersistentProtocolAdapterDB) protocolAdapters.remove(adapter);
            if (db != null)
                db.setDBManager(null);
        }
    }

    public List load(PersistentProtocolAdapter protocolAdapter) {
        return getProtocolAdapterDB(protocolAdapter).load();
    }
    
    public void storeHomeDevice(PersistentProtocolAdapter protocolAdapter, PersistentHomeDevice device, int mask) {
        getProtocolAdapterDB(protocolAdapter).storeHomeDevice(device, mask);
    }
    
    public void storeProperty(PersistentProtocolAdapter protocolAdapter, String[] key, String value) {
        getProtocolAdapterDB(protocolAdapter).storeProperty(key, value);
    }

    public String loadProperty(PersistentProtocolAdapter protocolAdapter, String[] key) {
        return getProtocolAdapterDB(protocolAdapter).loadProperty(key);
    }

    public void deleteHomeDevice(PersistentProtocolAdapter protocolAdapter, HomeDeviceSpi device) {
        getProtocolAdapterDB(protocolAdapter).deleteHomeDevice(device);
    }

    private PersistentProtocolAdapterDB getProtocolAdapterDB(HomeProtocolAdapter protocolAdapter) {
        PersistentProtocolAdapterDB db = null;
        
        synchronized (protocolAdapters) {
            open(); // just to ensure storage is started
            db = (PersistentProtocolAdapterDB) protocolAdapters.get(protocolAdapter);
            if (db == null) {
                // The new DB gets whatever manager is current, which is null until addingService
                // has run. Its load then returns null, and its other operations throw "DB
                // unavailable".
                db = new PersistentProtocolAdapterDB(protocolAdapter.getInfo().getName());
                db.setDBManager(dbManager);
                protocolAdapters.put(protocolAdapter, db);
            }
        }
        
        return db;
    }

    //search for db manager
    public Object addingService(ServiceReference reference) {
        // Only the first manager is taken. Any others get null here, so the tracker does not track
        // them.
        if (dbManager == null && bc != null) {
            Object service = bc.getService(reference);
            if (service == null)
                return null;
            dbManager = (DBManager) service;
            dbManagerRef = reference;
            PersistentProtocolAdapter[] adapters = null;
            synchronized (protocolAdapters) {
                // The keys are copied while the lock is held, so the device loading below runs
                // without holding the map lock.
                adapters = new PersistentProtocolAdapter[protocolAdapters.size()];
                protocolAdapters.keySet().toArray(adapters);
            }

            // we have db manager - open all tables
            loadProtocolAdapters(dbManager, adapters);

            return service;
        }
        return null;
    }

    private void loadProtocolAdapters(final DBManager dbManager, final PersistentProtocolAdapter[] adapters) {
        for (int i = 0; i < adapters.length; i++)
            try {
                // An adapter unloaded after the snapshot has no entry here and is skipped.
                PersistentProtocolAdapterDB db = (PersistentProtocolAdapterDB) protocolAdapters.get(adapters[i]);
                if (db != null) {
                    db.setDBManager(dbManager);
                    List loadedDevices = db.load();
                    if (loadedDevices != null)
                        adapters[i].addDevicesFromStorage(loadedDevices);
                }
            } catch (Throwable e) {
                // A failure for one adapter is logged, and the loop goes on with the next one.
                Log.errorPersistent(e.getMessage(), e);
            }
    }
    
    public void modifiedService(ServiceReference reference, Object service) {}

    public void removedService(ServiceReference reference, Object service) {
        // Only the manager taken in addingService clears state. Each DB is set to null, which
        // releases its custom DB, and the fields are reset so a later manager can be accepted.
        if (reference == dbManagerRef) {
            synchronized (protocolAdapters) {
                Iterator iterator = protocolAdapters.values().iterator();
                while (iterator.hasNext())
                    ((PersistentProtocolAdapterDB) iterator.next()).setDBManager(null);
            }
            dbManagerRef = null;
            dbManager = null;
        }
        
        // Releases the service obtained by bc.getService in addingService.
        bc.ungetService(reference);
    }

    /**
     * Filled lazily by open through classForName and reused on later opens.
     */
    static Class dbManagerClass;

    /**
     * Performs <code>Class.forName()</code>, converting a <code>ClassNotFoundException</code>
     * to a <code>NoClassDefFoundError</code>.
     * 
     * @param className The name of the requested class.
     * @return The loaded class under the passed name.
     * @throws NoClassDefFoundError If loading of the class is failed.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
