package com.zalnoren.mbs.impl.services.hdm.util.spi;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.util.spi.ExternalizableHomeDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-adapter view of one custom DB named "hdm.util." plus the adapter name, for example
 * "hdm.util.zwave". Devices live under devices/<uid> and properties under properties/<key...>. All
 * DB access is serialized on lock.
 */
public class PersistentProtocolAdapterDB {
    private static final String     PROPERTIES          = "properties";
    private static final String     DEVICES             = "devices";
    private static final String[]   PATH_DEVICES        = { DEVICES };

    private static final String     DB_ALIAS_PREFIX     = "hdm.util.";

    private DBManager               dbManager;
    private DB                      db;
    private Object                  lock                = new Object();
    private String                  dbAlias;
    
    /**
     * Creates a new instance of <code>PersistentProtocolAdapterDB</code> for the given protocol adapter name.
     * 
     * @param dbAlias The name of the protocol adapter associated with the created
     * storage. The name, prefixed, will be used as custom DB alias. No underlying custom
     * DB is obtained at the creation of the storage, only on first access.
     */
    public PersistentProtocolAdapterDB(String dbAlias) {
        this.dbAlias = DB_ALIAS_PREFIX + dbAlias;
    }
    
    /**
     * Sets the DB manager.
     * 
     * When <code>null</code> is passed, the underlying custom DB is released if it was obtained.
     * 
     * @param dbManager The DB manager or null.
     */
    void setDBManager(DBManager dbManager) {
        synchronized (lock) {
            // The DB is released only if it was obtained from the current manager; switching
            // directly to another non-null manager keeps the old db handle.
            if (dbManager == null && this.dbManager != null && db != null) {
                try {
                    this.dbManager.ungetCustomDB(dbAlias);
                } catch (Throwable t) {
                    Log.errorPersistent(getMessage("Cannot unget persistent home device DB"), t);
                }

                db = null;
            }
            
            this.dbManager = dbManager;
        }
    }

    /**
     * Opens or initializes the underlying DB.
     * Does nothing if DB service is unavailable or the DB is already opened
     * 
     * @throws RuntimeException If any error occurred while opening/initializing.
     */
    private void open() {
        // The DB is obtained lazily, at most once per manager, and is kept until
        // setDBManager(null).
        if (dbManager != null && db == null) {
            try {
                db = dbManager.getCustomDB(dbAlias);
            } catch (Throwable t) {
                Activator.throwRuntimeException(getMessage("Cannot get persistent home device DB"), t, "persistent.adapter");
            }
        }
    }
    
    /**
     * When no manager is set, open() leaves db null and this throws, so every store and load fails
     * fast.
     */
    private void checkIfDBAvailable() {
        if (db == null)
            Activator.throwRuntimeException(getMessage("DB unavailable"), "persistent.adapter");
    }

    /**
     * Initializes the underlying DB and loades the stored devices.
     * 
     * @return The list of stored devices or <code>null</code> if no devices found.
     */
    List load() {
        // Unlike the store methods, errors here are logged and null is returned, so a missing DB
        // just means no devices were loaded.
        synchronized (lock) {
            try {
                open();
                checkIfDBAvailable();

                return loadDevices();
            } catch (Throwable t) {
                Log.errorPersistent(t.getMessage(), t);
            }
            return null;
        }
    }
    
    /**
     * Loads and returns the stored home devices.
     * Note that this method must be called only when we are sure that the DB is available
     * (e.g. immediatly after <code>open()</code>.
     * 
     * @return The list of loaded home devices or <code>null</code>.
     */
    private List loadDevices() {
        try {
            DBNode devices = db.getNode(PATH_DEVICES);
            if (devices == null || !devices.isValid()) {
                if (Log.getDebugPersistent())
                    Log.debugPersistent(getMessage("No stored home devices found"));
                return null;
            }
                
            DBNode device = devices.firstChild();
            List result = null;
            // A null or invalid child ends the walk. result stays null when there are no devices,
            // so callers see null rather than an empty list.
            for (; device != null && device.isValid(); device = device.next()) {
                if (result == null)
                    result = new ArrayList();
                // Any read error aborts the whole load, which then returns null, not a partial
                // list.
                result.add(getStoredHomeDevice(device));
            }
        
            return result;
        } catch (Throwable e) {
            Log.errorPersistent(getMessage("DB error"), e);
        } finally {
            if (Log.getDebugPersistent())
                Log.debugPersistent(getMessage("Finished loading home devices"));
        }
        
        return null;
    }

    /**
     * Creates, initializes and returns an externalizable home device from the given node.
     * 
     * @param dbNode The node from where the home device should be initialized.
     * @return The loaded externalizable home device.
     * 
     * @throws IOException If any error occurred while reading the home device from the node.
     */
    private static ExternalizableHomeDevice getStoredHomeDevice(DBNode dbNode) throws IOException {
        ExternalizableHomeDevice externHomeDevice = new ExternalizableHomeDevice();
        dbNode.getValue(externHomeDevice);
        // The UID comes from the node name, the same uid used as the key when storing.
        externHomeDevice.setUID(dbNode.getName());
        return externHomeDevice;
     }

    /**
     * Stores the state of given device into the DB.
     * 
     * @param device Stateful <code>HomeDeviceSpi</code> to be saved in the DB.
     */
    void storeHomeDevice(HomeDeviceSpi device, int mask) {
        String uid = device.getUID();
        
        if (Log.getDebugPersistent())
            Log.debugPersistent(getMessage("Storing home device " + uid));

        synchronized (lock) {
            open();
            checkIfDBAvailable();
            
            try {
                // initialize externalizable home device for saving
                ExternalizableHomeDevice externHomeDevice = new ExternalizableHomeDevice();
                externHomeDevice.init(device, mask);
                
                // save the home device to the DB
                db.setValue(new String[] {DEVICES, uid}, externHomeDevice, (byte) 20);
            } catch (Throwable e) {
                // Failures are rethrown as runtime exceptions, so callers see write errors.
                Activator.throwRuntimeException(getMessage("Cannot write externalizable home device " + uid), e, "persistent.adapter");
            }
        }
    }

    void deleteHomeDevice(HomeDeviceSpi device) {
        String uid = device.getUID();

        if (Log.getDebugPersistent())
            Log.debugPersistent(getMessage("Removing from storage home device " + uid));

        synchronized (lock) {
            open();
            checkIfDBAvailable();
            
            try {
                db.delete(new String[] {DEVICES, uid});
            } catch (Throwable e) {
                Activator.throwRuntimeException(getMessage("Cannot delete home device " + uid), e, "persistent.adapter");
            }
        }
    }

    /**
     * Saves the specified property to the DB.
     * If value is <code>null</code>, will delete the stored value for the given key if any.  
     * 
     * @param key The key of the property.
     * @param value A plain String value to be associated with the given key.
     */
    void storeProperty(String[] key, String value) {
        String[] dbPath = getPropertyPath(key);

        if (Log.getDebugPersistent())
            Log.debugPersistent(getMessage("Storing property " + getPathStr(dbPath) + " with value " + value));

        synchronized (lock) {
            open();
            checkIfDBAvailable();
            
            try {
                // A null value deletes the key instead of storing it.
                if (value != null)
                    db.setValue(dbPath, value, (byte) 2);
                else
                    db.delete(dbPath);
            } catch (Throwable e) {
                Activator.throwRuntimeException(getMessage("Cannot write property " + getPathStr(dbPath) + " with value " + value), e, "persistent.adapter");
            }
        }
    }

    /**
     * Returns the stored String value for the given key.
     * The value is the plain String passed to <code>storeProperty()</code>.
     * 
     * @param key The key whose value to be retrieved.
     * @return The value associated with the specified key.
     */
    String loadProperty(String[] key) {
        String[] dbPath = getPropertyPath(key);

        if (Log.getDebugPersistent())
            Log.debugPersistent(getMessage("Loading property " + getPathStr(dbPath)));

        synchronized (lock) {
            open();
            checkIfDBAvailable();
            
            try {
                return (String) db.getValue(dbPath);
            } catch (Throwable e) {
                Activator.throwRuntimeException(getMessage("Cannot load property " + getPathStr(dbPath)), e, "persistent.adapter");
            }
        }

        // Reached only if throwRuntimeException returns without throwing.
        return null;
    }

    /**
     * Converts the given key to an DB path.
     * 
     * @param key The key to be converted.
     * @return The converted key, which can be stored in the DB.
     */
    private static String[] getPropertyPath(String[] key) {
        // The key is prefixed with "properties", for example {"a","b"} becomes
        // {"properties","a","b"}, so properties never collide with devices. An empty key maps to
        // the properties node itself.
        String[] dbPath = new String[key.length + 1];
        dbPath[0] = PROPERTIES;
        System.arraycopy(key, 0, dbPath, 1, key.length);
        return dbPath;
    }

    /**
     * Returns a human-readable representation of the given DB path for logging purposes.
     */
    private static String getPathStr(String[] dbPath) {
        if (dbPath == null || dbPath.length == 0)
            return "NO_KEY";
        
        StringBuffer sb = new StringBuffer();
        // Segments are joined with a backslash for logs, for example "properties\a\b".
        sb.append(dbPath[0]);
        for (int i = 1; i < dbPath.length; i++)
            sb.append('\\').append(dbPath[i]);
            
        return sb.toString();
    }

    private String getMessage(String msg) {
        return "[DB " + dbAlias + "] " + msg;
    }

}
