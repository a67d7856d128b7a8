package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A helper for DB access services.
 */
public class Storage implements ServiceTrackerCustomizer {
  // The database alias
  protected static final String DB_ALIAS = "cameras";
  /**
   * This path array is shared; the second element is set to the camera ID before each access, so
   * it may only be used while holding lock.
   */
  private static String[] path = new String[]{"Cameras", ""};
  
  // The bundle context
  private BundleContext bc;

  // The db manager tracker
  private ServiceTracker tracker;
  
  // The DBManager
  private DBManager dbManager;
  
  // The DB object
  private DB db;
  
  // A lock object
  private Object lock;
  
  /**
   * Constructs and opens a storage. Creates and opens db manager service tracker.
   * 
   * @param bc the bundle context
   */
  Storage(BundleContext bc) {
    this.bc = bc;
    lock = new Object();
    // Create and open db manager service tracker
    tracker = new ServiceTracker(bc, DBManager.class.getName(), this);
    tracker.open();
  }

  /**
   * Close the storage. Close the db manager tracker.
   */
  protected void close() {
    // Close db manager service tracker
    tracker.close();
  }
  
  /**
   * Kick when a db manager service has been registered. 
   * 
   * @param ref service reference
   * 
   * @return the DBManager object
   */
  public Object addingService(ServiceReference ref) {
    DBManager service = (DBManager)bc.getService(ref);
    
    // Holding the lock keeps dbManager and db consistent for the load, save and remove methods.
    synchronized (lock) {
      dbManager = service;
    
      // Create database implemented within the dbManager
      if (dbManager != null) {
        try {
          db = dbManager.getCustomDB(DB_ALIAS);
        } catch (IOException ex) {
          // If opening fails, db stays null and all storage operations do nothing.
          Logger.error("Cameras storage cannot be opened.", ex);
        }
      }
    }
    
    return service;
  }
  
  /**
   * Kick when a db manager service is modified.
   * 
   * @param ref service reference
   * @param service the DBManager object (service) for the modified service
   */
  public void modifiedService(ServiceReference ref, Object service) {
  }
  
  /**
   * Kick when a db manager service has been unregistered. Closes the DB.
   * 
   * @param ref service reference
   * @param service the DBManager object (which is returned by the addingService method)
   */
  public void removedService(ServiceReference ref, Object service) {
    synchronized (lock) {
      if (db != null) {
        try {
          // The DB is given back to the same dbManager it came from before both are cleared.
          dbManager.ungetCustomDB(db);
        } catch (IOException ex) {
          Logger.error("Cameras storage cannot be closed.", ex);
        }
        
        db = null;
      }
      
      this.dbManager = null;
    }
  }
  
  /**
   * Read cameras info from the storage. Analyze properties and add a cameraInfo structure for each configured camera.
   * 
   * @param manager the cameras manager
   */
  public void loadCameras(CamerasManagerImpl manager) {
    synchronized (lock) {
      if (dbManager == null) {
        Logger.warning("The service DBManager is not available", null);
      }
      
      // If no DB available, do not load cameras
      if (db == null) {
        return;
      }
      
      // Get root subdirs
      String rootPath[] = {path[0]};
      
      String cids[];
      try {
        // Each child of the Cameras node is one camera ID.
        cids = db.list(rootPath, (byte) 1);
      } catch (IOException ex) {
        Logger.error("Cameras cannot be loaded from the storage", ex);
        return;
      }
      
      // Load the DBs for all cameras 
      for (int i = 0; i < cids.length; i++) {
        // Load the camera info
        CameraInfoImpl cameraInfo = loadCamera(cids[i]);
        
        if (cameraInfo != null) {
          // Register the camera
          manager.cameraInfoLoaded(cameraInfo);
        }
      }
    }
  }
  
  /**
   * Read camera info from the storage by a given camera id.
   * 
   * @param cid the camera id
   * @return the camera info, or null if an error occurred during the operation 
   */
  private CameraInfoImpl loadCamera(String cid) {
    // Called only from loadCameras while the lock is held, which protects the shared path.
    CameraInfoImpl cameraInfo = new CameraInfoImpl();
    
    // Load entry from db with path Cameras/cid
    path[1] = cid;
    
    try {
      db.getValue(path, cameraInfo);
    } catch (IOException ex) {
      Logger.error("Cannot load camera from the storage with id " + cid, ex);
      return null;
    }
    
    if (Logger.isDebugOn()) {
      Logger.debug("Loaded camera from db: " + cameraInfo, null);
    }
    
    return cameraInfo;
  }
  
  /**
   * Save the given camera info to the storage.
   * 
   * @param cameraInfo the camera info
   */
  protected void saveCamera(CameraInfoImpl cameraInfo) {
    synchronized (lock) {
      if (db == null) {
        return;
      }
      
      if (Logger.isDebugOn()) {
        Logger.debug("Saving camera to db: " + cameraInfo, null);
      }
      
      // Save to db with path Cameras/cid
      path[1] = Long.toString(cameraInfo.getCameraID());
      
      try {
        // The whole camera info object is stored under Cameras/<camera ID>.
        db.setValue(path, cameraInfo, (byte) 20);
      } catch (IOException ex) {
        Logger.error("Cannot save camera in the storage with id " + path[1], ex);
      }
    }
  }
  
  /**
   * Remove an entry from the storage by a given camera id.
   * 
   * @param cid the camera id
   */
  protected void removeCamera(long cid) {
    synchronized (lock) {
      if (db == null) {
        return;
      }
      
      if (Logger.isDebugOn()) {
        Logger.debug("Remove camera from db: " + cid, null);
      }
      
      // Remove from db with path Cameras/cid
      path[1] = Long.toString(cid);
      
      try {
        db.delete(path);
      } catch (IOException ex) {
        Logger.error("Cannot delete camera from the storage with id " + path[1], ex);
      }
    }
  }
}
