package com.zalnoren.mbs.impl.services.fim.db;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.util.FunctionalItemHelperImpl;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;

public class DBStorage implements SynchronousBundleListener, BackupProvider {
  /** 
   * The version of the storage supported by this class.
   */
  public static final int VERSION = 1;
  
  /**
   * The version in a text form.
   */
  public static final String VERSION_TEXT;
  
  static {
    VERSION_TEXT = String.valueOf(VERSION);
  }
  
  /**
   * The alias under which the FIM DB must be located in the system DB manager. 
   */
  public static final String DB_ALIAS = "fim";
  
  /**
   * The root path in the storage.
   */
  public static final String ROOT = "FIM";

  /**
   * Returned by the {@link #getDBVersion()} method if the storage could not be used.
   */
  private static final int DB_ERROR = -1;
  
  /**
   * The DB manager through which the DB is obtained.
   */
  private DBManager dbManager;
  
  /**
   * The DB in which the FI properties values are stored.
   */
  private DB db;
  
  /**
   * Registered back-up provider.
   */
  private ServiceRegistration backupReg;
  
  /** 
   * The path in the DB to the bundle IDs mapping.
   */
  private String[] pathFIBundleIds;
  
  /** 
   * The path in the DB to the values of all FI properties.
   */
  private String[] pathFI;
  
  /** 
   * The path in the DB to the value of a FI property.
   */
  private String[] pathFIProperty;

  /**
   * Used for reading and writing property values.
   */
  private ExternalizablePropertyValue extFIPropertyValue;
  
  /**
   * Bundle ids.
   */
  private ExternalizableBundleIds bundleIds;
  
  /**
   * The lock by the storage and this class functionalities.
   */
  private final Object lock = new Object();
  
  private final BundleContext bc;
  private static boolean hasSecurity = System.getSecurityManager() != null;
  
  /**
   * Constructs new {@code DBStorage} from the arguments.
   * 
   * @param bc the bundle context
   */
  public DBStorage(final BundleContext bc) {
    this.bc = bc;
    init();
  }
  
  /**
   * Sets the DB manager for getting the storage.
   * 
   * @param dbManager the new DB manager
   * @param bc new database bundle context
   * @throws IOException if an error occurs
   */
  public void setDBManager(final DBManager dbManager, final BundleContext bc) throws IOException {
    // Any previously opened DB and its backup registration are released first, so switching
    // managers never leaves two DBs or two providers registered; a null manager leaves the storage
    // closed.
    close();
    
    this.dbManager = dbManager;
    if (dbManager != null) {
      open(bc);
    }
  }
  
  /**
   * Backups the current state of this storage functionality into the given output stream.
   * 
   * @param out not closed output stream where to be stored the current state
   * @throws IOException if an error occurs
   */
  public void backup(final OutputStream out) throws IOException {
    if (Log.getDebugStorage()) {
      Log.debugStorage("[FIM Backup Provider] Backup of fim was started");
    }
    
    synchronized (lock) {
      if (db == null) {
        throw new IOException("The FIM storage is not available");
      }
      
      db.backup(out);
    }
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("[FIM Backup Provider] Backup of fim was completed successfully");
    }
  }
  
  /**
   * Restores the current state of this storage to this of the data in the given not closed input stream.
   * 
   * @param in input stream where to be read the new state
   * @param dataVersion the version of the data read from the stream. The the dataVersion value is the same 
   * as the value returned by the {@link #getDataVersion()} method
   * @return whether the state has been restored, i.e. the data corresponds to the dataVersion
   * @throws IOException if an error occurs during opening the stream
   */
  public boolean restore(final InputStream in, final String dataVersion) throws IOException {
    // A non-numeric dataVersion makes parseInt throw NumberFormatException rather than return
    // false.
    if (!isDataVersionSupported(Integer.parseInt(dataVersion))) {
      return false;
    }
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("[FIM Backup Provider] Restore of fim was started");
    }
    
    boolean unregistered = false;
    // The availability check is repeated inside the second lock because the DB may be closed while
    // the helper is being unregistered outside the lock.
    synchronized (lock) {
      if (db == null) {
        throw new IOException("The FIM storage is not available");
      }
    }
    
    try {
      // The helper is unregistered during restore, and registered again in the finally block only
      // if this call did the unregistering, so a failed restore never leaves it registered twice
      // or left missing.
      unregistered = Activator.unregisterFIHelper();
      
      synchronized (lock) {
        if (db == null) {
          throw new IOException("The FIM storage is not available");
        }
        
        db.restore(in);
        loadBundleIds(bc);
      }
    } finally {
      if (unregistered) {
        Activator.registerFIHelper(bc);
      }
    }
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("[FIM Backup Provider] Restore of fim was completed successfully");
    }
    
    return true;
  }
  
  public String getDataVersion() {
    return VERSION_TEXT;
  }
  
  /**
   * Opens the storage.
   * 
   * @param bc database bundle context
   * @throws IOException if an error occurs
   */
  public void open(final BundleContext bc) throws IOException {
    int version;
    synchronized (lock) {
      db = dbManager.getCustomDB(DB_ALIAS);
      
      // The version result is only logged; a DB_ERROR value does not stop the bundle IDs from
      // loading or the backup provider from being registered.
      version = getDBVersion();
      
      loadBundleIds(bc);
      
      if (db != null) {
        backupReg = bc.registerService(BackupProvider.class.getName(), this, null);
        
        if (Activator.cleanOnUninstall()) {
          bc.addBundleListener(this);
        }
      }
    }

    if (Log.getDebugStorage()) {
      Log.debugStorage("FIM storage with version '" + version + "' is opened");
    }
  }
  
  /**
   * Closes the storage if it has not already been closed.
   */
  public void close() {
    // The listener is removed outside the lock, matching open, which adds it only when
    // cleanOnUninstall is set.
    if (Activator.cleanOnUninstall()) {
      bc.removeBundleListener(this);
    }
    
    synchronized (lock) {
      if (backupReg != null) {
        backupReg.unregister();
        backupReg = null;
      }
      
      if (db == null) {
        return;
      }
      
      try {
        dbManager.ungetCustomDB(db);
      } catch (Throwable t) {
        Log.errorStorage("Error occurred during FIM storage closing", t);
      }
      
      db = null;
      if (bundleIds != null) {
        bundleIds = null;
      }
    }
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("FIM storage is closed");
    }
  }

  /**
   * Gets the version of the opened DB.
   * If version does not exists it is set to the value of the {@link #VERSION}.
   * 
   * @return the version of the opened DB
   */
  private int getDBVersion() {
    // The root node doubles as the version number holder: an absent root means a fresh DB, which
    // is stamped with VERSION; any other stored number yields DB_ERROR.
    String[] rootPath = new String[] {ROOT};
    
    boolean hasRoot;
    try {
      hasRoot = db.isPresent(rootPath);
    } catch (Throwable t) {
      Log.errorStorage("The storage version cannot be read", t);
      return DB_ERROR;
    }
    
    if (hasRoot) {
      int version;
      try {
        version = db.getIntValue(rootPath);
      } catch (Throwable t) {
        Log.errorStorage("The storage version cannot be read", t);
        return DB_ERROR;
      }
      
      if (version == VERSION) {
        Log.infoStorage("The storage working version is " + VERSION);
        return version;
      } else {
        Log.errorStorage("The storage version is " + version + " but FIM works with version " + VERSION, null);
        return DB_ERROR;
      }
    }
    
    Log.infoStorage("The storage is empty and FIM will set version " + VERSION);
    
    try {
      db.setValue(rootPath, VERSION);
    } catch (Throwable t) {
      Log.errorStorage("The storage version " + VERSION + " cannot be stored", t);
      return DB_ERROR;
    }
    
    return VERSION;
  }

  private void init() {
    pathFIBundleIds = new String[] {ROOT, "FunctionalItems", "bundle.ids"};
    // The empty elements are placeholders filled with the UID and property name before each use,
    // giving paths such as FIM/FunctionalItems/uid/property.
    pathFI = new String[] {ROOT, "FunctionalItems", ""};
    pathFIProperty = new String[] {ROOT, "FunctionalItems", "", ""};
    
    extFIPropertyValue = new ExternalizablePropertyValue();
  }
  
  private static boolean isDataVersionSupported(final int dataVersion) {
    return dataVersion == VERSION;
  }
  
  /**
   * Loads the bundle IDs mapping from the DB and cleans the data of uninstalled bundles.
   * 
   * @param bc bundle context used to check the bundles. 
   * @return whether the data is successfully loaded.
   * Could be {@code false} if db is not opened
   */
  public boolean loadBundleIds(final BundleContext bc) {
    if (db == null) {
      Log.warningStorage("The FIM storage is not available. The functional items data is not be loaded");
      return false;
    }
    
    // A fresh mapping replaces any previous one, so an absent node yields an empty mapping rather
    // than stale data.
    bundleIds = new ExternalizableBundleIds();
    try {
      if (db.isPresent(pathFIBundleIds)) {
        db.getValue(pathFIBundleIds, bundleIds);
      }
      
      cleanFunctionalItemNodes(bc);
      
      return true;
    } catch (Throwable t) {
      Log.errorStorage("Cannot load the functional items propeties values", t);
      return false;
    }
  }
  
  /**
   * Stores internally the updated bundles-functional item UIDs mapping.
   * 
   * @return whether the data is successfully stored
   */
  private boolean storeBundleIdsInternal() {
    try {
      db.setValue(pathFIBundleIds, bundleIds, (byte) 20);
      return true;
    } catch (Throwable t) {
      Log.errorStorage("Cannot store functional item bundle IDs", t);
      return false;
    }
  }

  /**
   * Cleans all Functional Items data in the Database for the uninstalled bundles.
   * 
   * @param bc bundle context used to check the bundles availability. 
   */
  private void cleanFunctionalItemNodes(final BundleContext bc) {
    if (db == null) {
      return;
    }

    Map<String, List<String>> storedBundles = bundleIds.getBundleIds();
    if (storedBundles == null || storedBundles.isEmpty()) {
      return;
    }
    
    db.lock();
    try {
      Set<Map.Entry<String, List<String>>> entries = storedBundles.entrySet();
      for (Iterator<Map.Entry<String, List<String>>> iterator = entries.iterator(); iterator.hasNext();) {
        Map.Entry<String, List<String>> entry = iterator.next();
        String id = entry.getKey();
        // Bundle IDs are stored as strings; an entry whose bundle still exists is kept, while a
        // null or missing bundle ID causes its items to be deleted. A non-numeric key throws and
        // aborts the whole load.
        if (id != null && (bc.getBundle(Integer.valueOf(id)) != null)) {
          continue;
        }
        
        List<String> items = entry.getValue();
        if (items == null) {
          continue;
        }
        
        try {
          for (String item : items) {
            cleanFunctionalItemNode(item);
          }
        } catch (Throwable t) {
          // A failure for one bundle is logged and its entry is still dropped, so the mapping
          // never keeps pointing at partly deleted data.
          Log.errorStorage("Cannot clean functional items data from the FIM storage for uninstalled bundle'" + id + '\'', t);
        }
        
        iterator.remove();
      }
      
      // The pruned mapping is written back even when nothing was removed.
      storeBundleIdsInternal();
    } finally {
      db.unlock();
    }
  }
  
  /**
   * Loads the property value from the DB to the memory.
   * 
   * @param uid the uid of the Functional Item whose property must be read
   * @param propertyName the name of the property that must be read
   * @param loader the class loader for the values creating
   * @param helper the service for creation of Functional Items
   * @return the property value. Could be {@code null}
   * @throws IOException if an error occurs
   */
  public Object loadProperty(final String uid, final String propertyName, 
              final ClassLoader loader, final FunctionalItemHelperImpl helper) throws IOException {
    
    synchronized (lock) {
      if (db == null) {
        throw new IOException("The FIM storage is not available");
      }
      
      try {
        // The shared path arrays are mutated in place, so every access to them must hold the lock;
        // two threads filling pathFIProperty at once would read or write the wrong node.
        pathFIProperty[2] = uid;
        pathFIProperty[3] = propertyName;
        if (!db.isPresent(pathFIProperty)) {
          return null;
        }
        
        try {
          extFIPropertyValue.setClassLoader(loader);
          extFIPropertyValue.setHelper(helper);
          // The caller's access context is captured only when a security manager was present at
          // class load, so the read later runs with the caller's permissions instead of this
          // bundle's.
          extFIPropertyValue.setAccessContext(hasSecurity ? AccessController.getContext() : null);
          
          db.getValue(pathFIProperty, extFIPropertyValue);
          Object result = extFIPropertyValue.getValue();
          // The loaded value is cleared so the reusable wrapper keeps no reference to it after the
          // call returns.
          extFIPropertyValue.setValue(null);
          
          if (Log.getDebugStorage()) {
            Log.debugStorage("The value of property '" + propertyName + "' of functional item with UID '" + uid + "' is loaded: " + result);
          }
                    
          return result;
        } finally {
          extFIPropertyValue.setClassLoader(null);
          extFIPropertyValue.setHelper(null);
          extFIPropertyValue.setClass(null);
          extFIPropertyValue.setAccessContext(null);
        }
      } catch (Throwable t) {
        throwIOException("Cannot load value of '" + propertyName + "' key for functional item with UID '" + uid + '\'', t);
        return null; // never - but needed for correct compile
      }
    }
  }
  
  /**
   * Stores the updated property new value to the DB.
   * 
   * @param bundleId the id of the bundle registering the functional item or <code>null</code> it does not matter
   * @param fi the affected Functional Item 
   * @param propertyName the name of the property that must be stored
   * @param propertyValue the new property value 
   * @param helper the service for creation of Functional Items
   * @throws IOException if an error occurs
   */
  public void storeProperty(final String bundleId, final FunctionalItem fi, final String propertyName, 
                                final Object propertyValue, final FunctionalItemHelperImpl helper) throws IOException {
    synchronized (lock) {
      if (db == null) {
        throw new IOException("The FIM storage is not available");
      }
      
      String uid = fi.getUID();
      pathFIProperty[2] = uid;
      pathFIProperty[3] = propertyName;
      db.lock();
      try {
        // Storing null deletes the property instead of writing a value.
        if (propertyValue == null) {
          deletePropertyInternal(uid, propertyName);
          return;
        }
        
        try {
          extFIPropertyValue.setValue(propertyValue);
          extFIPropertyValue.setHelper(helper);
          extFIPropertyValue.setAccessContext(hasSecurity ? AccessController.getContext() : null);

          Class<?> clazz = null;
          ItemMetadata itemMetadata;
          PropertyMetadata propMetadata; 
          // Bean properties record the last class from the metadata type chain, so the value is
          // written as that bean class; every other type is written untyped.
          if ((itemMetadata = fi.getItemMetadata()) != null &&
              (propMetadata = itemMetadata.getProperties().get(propertyName)) != null &&
              propMetadata.getType() == TypeMetadata.Type.BEAN) {
            List<Class<?>> classes = MetadataUtil.getTypeClasses(propMetadata);
            clazz = classes.get(classes.size() - 1);
          }
          extFIPropertyValue.setClass(clazz);
          
          db.setValue(pathFIProperty, extFIPropertyValue, (byte) 20);
        } finally {
          extFIPropertyValue.setValue(null);
          extFIPropertyValue.setHelper(null);
          extFIPropertyValue.setClass(null);
          extFIPropertyValue.setAccessContext(null);
        }
       
        // without a bundle id the item cannot be mapped to a bundle
        if (bundleId != null && bundleIds.addFunctionalItem(bundleId, uid)) {
          storeBundleIdsInternal();
        }
        
        if (Log.getDebugStorage()) {
          Log.debugStorage("The value '" + propertyValue + "' of property '" + propertyName + "' of the functional item with UID '" + fi + "' is stored");
        }
      } catch (Throwable t) {
        throwIOException("Cannot store key '" + propertyName + "' value '" + propertyValue + "' for functional item '" + fi + '\'', t);
      } finally {
        db.unlock();
      }
    }
  }
  
  /**
   * Deletes a property value from the DB.
   * 
   * @param uid the uid of the Functional Item whose property must be deleted
   * @param propertyName the name of the deleted property
   * @throws IOException if an error occurs
   */
  public void deleteProperty(final String uid, final String propertyName) throws IOException {
    synchronized (lock) {
      if (db == null) {
        throw new IOException("The FIM storage is not available");
      }
      
      pathFIProperty[2] = uid;
      pathFIProperty[3] = propertyName;
      try {
        deletePropertyInternal(uid, propertyName);
        return;
      } catch (Throwable t) {
        throwIOException("Cannot delete db value of key '" + propertyName + "' for functional item '" + uid + '\'', t);
      }
    }
  }
    
  /**
   * Tries to remove the property storage for a functional item.
   * 
   * @param uid the FunctionalItem UID for which the internal event occurred. 
   * @param propertyName the property name
   * @throws IOException if an error occurs
   */
  private void deletePropertyInternal(final String uid, final String propertyName) throws IOException {
    db.delete(pathFIProperty);
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("The db value of '" + propertyName + "' for the functional item with UID '" + uid + "' is removed. Value is 'null'.");
    }

    pathFI[2] = uid;
    
    // When the item node has no children left, the node itself is removed so empty item nodes do
    // not pile up.
    String[] nodes = db.list(pathFI, (byte) 2);
    if (nodes.length == 0) {
      cleanFunctionalItemNode(uid);
    }
  }

  /**
   * Removes all property values for a functional item.
   * 
   * @param uid the UID of the Functional Item to remove
   * @throws IOException if an error occurs
   */
  public void cleanFunctionalItemData(final String uid) throws IOException {
    synchronized (lock) {
      if (db == null) {
        throw new IOException("The FIM storage is not available");
      }
      
      db.lock();
      try {
        cleanFunctionalItemNode(uid);
       
        // A null bundle ID makes the mapping search every bundle for the UID.
        if (bundleIds.removeFunctionalItem(null, uid)) {
          storeBundleIdsInternal();
        }
      } finally {
        db.unlock();
      }
    }
  }
  
  /**
   * Removes all property values for a functional item.
   * 
   * @param uid the UID of the Functional Item to remove
   * @throws IOException if an error occurs
   */
  private void cleanFunctionalItemNode(final String uid) throws IOException {
    pathFI[2] = uid;
    try {
      db.delete(pathFI);
      
      if (Log.getDebugStorage()) {
        Log.debugStorage("The functional item '" + uid + "' data is removed from the FIM storage");
      }
    } catch (Throwable t) {
      throwIOException("Cannot delete functional item from the FIM storage with UID '" + uid + '\'', t);
    }
  }
  
  //---------------------------------------------------------------------------
  // BundleListener
  //---------------------------------------------------------------------------
  
  /**
   * Manages the internal storage when a bundle is uninstalled.
   */
  public void bundleChanged(final BundleEvent event) {    
    if (event.getType() == BundleEvent.UNINSTALLED) {
      Bundle bundle = event.getBundle();
    
      synchronized (lock) {
        if (bundleIds == null) {
          return;
        }
        
        long id = bundle.getBundleId();
        // Taking the bundle's items from the mapping before deleting means that if deletion fails,
        // the bundle is already gone from the in-memory mapping and the mapping is not stored.
        List<String> items = bundleIds.removeBundle(id);
        if (items == null) {
          return;
        }
        
        if (db != null) {
          db.lock();
          try {
            for (int i = 0; i < items.size(); i++) {
              cleanFunctionalItemNode(items.get(i));
            }

            storeBundleIdsInternal();

            if (Log.getDebugStorage()) {
              Log.debugStorage("The functional items data for uninstalled bundle'" + bundle.getBundleId() + "' is removed from the FIM storage.");
            }
          } catch (Throwable t) {
            Log.errorStorage("Cannot clean functional items data from the FIM storage for uninstalled bundle'" + id + '\'', t);
          } finally {
            db.unlock();
          }
        } else {
          Log.warningStorage("The FIM storage is not available");
        }
      }
    }
  }

  /**
   * Wraps any throwable as an IOException with the original set as its cause, so callers only
   * handle IOException.
   */
  private static void throwIOException(final String message, final Throwable t) throws IOException {
    IOException ex = new IOException(message);
    ex.initCause(t);
    
    throw ex;
  }
}
