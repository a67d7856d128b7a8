package com.zalnoren.mbs.impl.services.configtree.resman.db;

import com.zalnoren.mbs.impl.services.configtree.resman.Log;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.hash.HashLongObjNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides operation to store and reload bundle
 * ConfigTree resources to/from DB. 
 */
public class ConfigResourcesDBStorage {
  
  public static final String ALIAS = "ConfigTreeResources";
  public static final int VERSION = 1;
  public static final String VERSION_TEXT = Integer.toString(VERSION);

  private static final String BUNDLES = "ResourceBundles";
  private final DBManager dbManager;
  /**
   * Reusable path arrays, filled in place before each DB call; they are shared, so calls on one
   * instance are serialized only by db.lock().
   */
  private final String[] bidPath;
  private final String[] typePath;
  private final String[] resourcePath;
  private final DB db;
  
  /**
   * Get database for using.
   */
  public ConfigResourcesDBStorage(DBManager dbManager) throws IOException {
    this.dbManager = dbManager;
    db = dbManager.getCustomDB(ALIAS);
    // Layout: ResourceBundles / bid / type / index, and each level is filled from the one above.
    bidPath = new String[]{
        BUNDLES,
        null};
    typePath = new String[]{
        BUNDLES,
        null, //bid
        null // type
    };
    resourcePath = new String[] {
        BUNDLES,
        null, // bid
        null, // type
        null  // number in order
    };
  }
  
  /**
   * Close database.
   */
  public void close() throws IOException {
    dbManager.ungetCustomDB(db);
  }
  
  /**
   * Load ConfigTree resources stored in DB to storage.
   * @return storage contains the loaded ConfigTree resources
   * @throws IOException in case an IO error occurs during execution
   */
  public HashLongObjNS load() throws IOException {
    if (Log.isDebugOn(3)) {
      Log.debug(3, "Loading resources from the DB...");
    }
    
    db.lock();
    try {
      // 1. if doesn't exist the default list-values - create it
      String[] bundlePath = new String[] {
          BUNDLES
      };
      if (!db.isPresent(bundlePath)) {
        // Creates the root node on first use; an empty storage is returned.
        db.setValue(bundlePath, 1);
        return new HashLongObjNS(8);
      }

      // 2. load all bundle ids
      String[] bid = db.list(bundlePath, (byte) 2);
      if (bid.length == 0) {
        return new HashLongObjNS(8);
      }
       
      // 3. load configuration types for all bid
      HashLongObjNS bundleConfigs = new HashLongObjNS(bid.length, 1.0);
      for (int i = 0; i < bid.length; i++) { 
        bidPath[1] = bid[i];
        String[] bidTypes = db.list(bidPath, (byte) 2);
        // Bundles with no types are skipped and do not appear in the result.
        if (bidTypes.length == 0) { 
          continue;
        }
        
         // 4. load resources for each type for current bid
        BundleResources bundleResources = new BundleResources(bidTypes.length);
        typePath[1] = bidPath[1];
        resourcePath[1] = bidPath[1];
      
        for (int j = 0; j < bidTypes.length; j++) {
          typePath[2] = bidTypes[j];
          resourcePath[2] = typePath[2];
        
          String[] configs = db.list(typePath, (byte) 2);
          // Types with no stored resources are skipped, so the bundle's entry may hold fewer types
          // than listed.
          if (configs.length == 0) {
            continue;
          }
        
          TypeResources typeResources = new TypeResources(bidTypes[j], true);
          List loadedResources = new ArrayList(configs.length); 
        
          // 5. load all resources of the current type
          for (int k = 0; k < configs.length; k++) {
            resourcePath[3] = configs[k];
          
            ConfigurationResource resource = new ConfigurationResource();
            db.getValue(resourcePath, resource);
            loadedResources.add(resource);
            
            if (Log.isDebugOn(3)) {
              Log.debug(3, "Loaded resource from DB " + getLogInfo(resource));
            }
          }
          
          typeResources.setConfigResources(loadedResources);
          bundleResources.add(typeResources);
        }
        // Node names are bundle ids as decimal strings; a non-numeric name throws
        // NumberFormatException, which is not caught here.
        bundleConfigs.put(Long.parseLong(bid[i]), bundleResources);
      }
      if (Log.isDebugOn(3)) {
        Log.debug(3, "Resources loaded successfully from the DB");
      }
      return bundleConfigs;
    } catch (IOException ex) {
      Log.error(3, "Error on DB loading of bundle resources ", ex);
      // Logged and rethrown, unlike store and delete, which only log.
      throw ex;
    } finally {
      db.unlock();
    }
  }
  
  /**
   * Stores all the resources for a bundle to the persistent storage.
   * @param bid id of the bundle to which the resources are attached
   * @param bundleResources storage holding all resources stored for a bundle
   * @see BundleResources
   *
   * @see #bidPath
   * @see #typePath
   * @see #resourcePath
   */
  public void store(long bid, BundleResources bundleResources) {
    db.lock();
    try {
      bidPath[1] = String.valueOf(bid);
      HashMap typeResources = bundleResources.getBundleResources();
      
      // 1. delete stored resources for this bid, if any
      db.delete(bidPath);
    
      if (typeResources.size() == 0) {
        return;
      }
    
      typePath[1] = bidPath[1];
      resourcePath[1] = typePath[1];
    
      // 2. for each configuration type stored for this bid
      Set typesSet = typeResources.entrySet();
      for (Iterator iterator = typesSet.iterator(); iterator.hasNext();) {
        Map.Entry typeEntry = (Map.Entry) iterator.next();
      
        typePath[2] = (String)typeEntry.getKey();
        TypeResources typeRes = (TypeResources)typeEntry.getValue();
        resourcePath[2] = typePath[2];
      
        int size = typeRes.size();
        // 3. store all resources to the persistent storage
        for(int i = 0; i < size; i++) {
          // The index becomes the node name, so list order is what load() sees on the next read.
          resourcePath[3] = String.valueOf(i);
          db.setValue(resourcePath, typeRes.get(i), (byte) 20);
        
          if (isDebugOn()) {
            logDebug("Stored resource in DB " + getLogInfo(typeRes.get(i)));
          }
        }
      }
    } catch (IOException ex) {
      Log.error(3, "Error on DB storing of bundle " +
          "ConfigTree resources for bid " + bid, ex);
    } finally {
      db.unlock();
    }
  }

  /**
   * Stores all resources with type 'type' attached to the bundle with
   * id 'bid' to a persistent storage.
   * @param bid id of the bundle to which the resources are attached
   * @param typeResources storage holding all resources with type typeResources
   * attached to the bundle with bid 'bid' 
   * @see BundleResources
   *
   * @see #bidPath
   * @see #typePath
   * @see #resourcePath
   */
  public void store(long bid, TypeResources typeResources) {
    db.lock();
    try {
      typePath[1] = String.valueOf(bid);
      typePath[2] = typeResources.getConfigType();
      int size = typeResources.size();
    
      // 1. delete stored resources of this type for this bid, if any
      db.delete(typePath);
    
      if (size == 0) {
        return;
      }
    
      resourcePath[1] = typePath[1];
      resourcePath[2] = typePath[2];
    
      // 2. store all resources to the persistent storage
      for(int i = 0; i < size; i++) {
        resourcePath[3] = String.valueOf(i);
        db.setValue(resourcePath, typeResources.get(i), (byte) 20);
        
        if (isDebugOn()) {
          logDebug("Stored resource in DB " + getLogInfo(typeResources.get(i)));
        }
      }
    } catch (IOException ex) {
      Log.error(3, "Error on DB storing of bundle " +
          "ConfigTree resources for bid " + bid + 
          " and configuration type '" + typePath[2] + '\'', ex);
    } finally {
      db.unlock();
    }
  }
  
  /**
   * Removes all resources bound to bundle.
   * @param bid bundle id
   */
  public void delete(long bid) {
    db.lock();
    try {
      bidPath[1] = String.valueOf(bid);
      db.delete(bidPath);
    } catch (IOException ex) {
      Log.error(3, ex.getMessage(), ex);
    } finally {
      db.unlock();
    }
  }
  
  /**
   * Removes all resources bound to the bundle for specified configuration type.
   * @param bid bundle id
   * @param configType configuration type of the resources to be deleted
   */
  public void delete(long bid, String configType) {
    db.lock();
    try {
      // bidPath is filled in as well, although only typePath is used here.
      bidPath[1] = String.valueOf(bid);
      typePath[1] = bidPath[1];
      typePath[2] = configType;

      db.delete(typePath);
    } catch (IOException ex) {
      Log.error(3, ex.getMessage(), ex);
    } finally {
      db.unlock();
    }
  }
  
  /**
   * Checks whether debugging information should be printed.
   * @return true if debugging information should be printed, false otherwise
   */
  public boolean isDebugOn() {
    return Log.isDebugOn(3);
  }
  
  /**
   * Logs message containing logging information.
   * @param message a message containing debugging information
   */
  public void logDebug(String message) {
    Log.debug(3, message);
  }
  
  private static String getLogInfo(ConfigurationResource resource) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[bid,xml]: "); //$NON-NLS-1$
    buffer.append(resource.getType());
    buffer.append('[');
    buffer.append(resource.getBundleID());
    buffer.append(',');
    buffer.append(resource.getXML());
    buffer.append(",v."); //$NON-NLS-1$
    buffer.append(resource.getVersion());
    buffer.append(']');
    return buffer.toString();
  }
}
