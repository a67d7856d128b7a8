package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.SynchronousConfigurationListener;

/**
 * Companion class of <code>MetatypeConfigurationLoader</code> used to hold information which PIDs 
 * are created by it and the data already stored into them. This is done using the <code>DBManager
 * </code> custom DB "mloader", hence the DB dependency.<br>
 * Layout of the storage:
 * <ul>
 * <li>"root"/&lt;pid&gt; - the MetaData version stored for a PID created by the Metatype Loader
 * (<code>NULL_VERSION</code> if there is none);</li>
 * <li>"locationDef"/&lt;pid&gt; - the location of the last bundle used to register the
 * definition for the PID;</li>
 * <li>"fws" - the stored framework state.</li>
 * </ul>
 * The information of a PID is removed when its configuration is deleted.
 */
public class LoaderStorage implements ServiceListener, 
    SynchronousConfigurationListener {

  private Object lock = new Object();

  private ServiceReference<?> dRef;

  private DBManager dbMan;

  private DB db;

  private BundleContext context;

  private Log log;

  private ServiceRegistration<?> listReg;

  private static final String DB_NAME = "mloader";

  private static final String ROOT = "root";

  private static final String[] FW_STATE = new String[] { "fws" };

  /**
   * These path arrays are shared and mutated per call. Every use must stay inside
   * synchronized(lock).
   */
  private String[] target = new String[] { ROOT, null };

  private String[] targetLocation = new String[] { "locationDef", null };

  static final String NULL_VERSION = "NULL_VERSION";

  /**
   * Initializes class fields with the needed references to services.
   * @param context
   *          the <code>BundleContext</code> of the host bundle.
   * @param log
   *          the log used for error reporting.
   */
  LoaderStorage(BundleContext context, Log log) {
    this.context = context;
    this.log = log;

    // The listener is added before the reference is looked up, so a DBManager registered in
    // between is still caught through serviceChanged.
    synchronized(lock) {
      try {
        context.addServiceListener(this, '(' + Constants.OBJECTCLASS + '='
            + DBManager.class.getName() + ')');
      } catch (InvalidSyntaxException is) {
        //we know the syntax of the filter is correct
      }
      this.dRef = context.getServiceReference(DBManager.class.getName());
      initDB();
    }
  }

  /**
   * Registers this <code>LoaderStorage</code> as a synchronous configuration listener
   * so that the stored information of deleted configurations is removed.
   */
  void registerListener() {
    listReg = context.registerService(SynchronousConfigurationListener.class
        .getName(), this, null);
  }

  /**
   * Unregisters all services held by the <code>LoaderStorage</code> and 
   * saves and closes the DB used.
   */
  void stop() {
    if (listReg != null) {
      listReg.unregister();
    }

    context.removeServiceListener(this);
    closeDB();
  }

  /**
   * Acquires the needed services and sets the proper fields used to communicate 
   * with the <code>DBManager</code>.
   */
  private void initDB() {
    if (dRef != null) {
      dbMan = (DBManager) context.getService(dRef);
    }
    try {
      if (dbMan != null) {
        db = dbMan.getCustomDB(DB_NAME);
      }
    } catch (IOException ioe) {
      log.error(Messages.ERROR_STORAGE_INIT, ioe);
      //invalidate the storage so as not to try to use uninitialized values
      dbMan = null;
      dRef = null;
    }
  }

  /**
   * Saves and releases the DB and the <code>DBManager</code> service.
   */
  private void closeDB() {
    try {
      if (db != null) {
        db.save();
      }

      if (dbMan != null) {
        dbMan.ungetCustomDB(DB_NAME);
      }

      if (dRef != null) {
        context.ungetService(dRef);
      }

      dRef = null;
      db = null;
      dbMan = null;

    } catch (IOException ioe) {
      log.error(Messages.ERROR_STORAGE_UNGET, ioe);
    }
  }

  /**
   * Loads the Framework change state from the storage.
   * @return the stored framework state, -2 if no state is stored
   * or -1 if there was an error reading the state from the storage
   */
  int loadFwState() {
    synchronized(lock) {
      if (db == null) {
        return -1;
      }

      try {
        // The DB-level lock is held across the read. The finally block releases it on every return
        // path.
        db.lock();
        // a missing or invalid node means no state has been stored yet
        DBNode node = db.getNode(FW_STATE);
        if (node == null || !node.isValid()) {
          return -2;
        }
        // Type 4 is treated as an integer node; any other type counts as a read error.
        if (node.getType() != 4) { // integer node type
          log.error(Messages.ERROR_LOADING_FW_STATE, null);
          return -1;
        }

        return node.getIntValue();
      } catch (Exception exc) {
        log.error(Messages.ERROR_LOADING_FW_STATE, exc);
        return -1;
      } finally {
        db.unlock();
      }
    }
  }

  /**
   * Stores the given Framework change state to the storage.
   * @param state
   *          the framework state to store
   */
  void storeFwState(int state) {
    synchronized(lock) {
      if (db == null) {
        log.error(Messages.DB_UNAVAILABLE, null);
        return;
      }
      try {
        db.setValue(FW_STATE, state);
        // The state is saved immediately, whereas PID entries are written only in memory and
        // persisted on close.
        db.save();
      } catch (Exception exc) {
        log.error(Messages.ERROR_SAVE_FW_STATE, exc);
      }
    }
  }

  /**
   * Store PID's version into the proper storage.
   * 
   * @param pid
   *          - PID of configuration.
   * @param version
   *          - the version of the MetaData. Use <code>null</code> if there is no basic MetaData 
   *          associated to the <code>pid</code>.
   * @throws IOException if storing the value fails.
   */
  private void storePidVersion(String pid, String version) throws IOException {
    if(version == null) {
      // A null version is stored as NULL_VERSION, so the PID still counts as created by the
      // loader.
      version = NULL_VERSION;
    }

    synchronized(lock) {
      if (db == null) {
        //don't save anything, the process will not store it.
        return;
      }
      target[1] = pid;
      db.setValue(target, version, (byte) 2); // string value type
    }
  }

  /**
   * Stores the location of the last bundle used to register the definition
   * for the given pid.
   * @param pid
   *          the pid to store information about
   * @param location
   *          the location value to be stored
   * @throws IOException
   *          if storing the value fails
   */
  void storeFPidDefinitionLocation(String pid, String location)
      throws IOException {
    synchronized(lock) {
      if (db == null) {
        return;
      }
      targetLocation[1] = pid;
      db.setValue(targetLocation, location, (byte) 2); // string value type
    }
  }

  /**
   * Returns the stored location of the last bundle used to register the 
   * definition for the pid of the configuration.
   * @param pid
   *          the pid whose information should be fetched
   * @return the stored value or <code>null</code> if there is none
   * @throws IOException
   *          if reading the value fails
   */
  String getFPidDefinitionLocation(String pid) throws IOException {
    synchronized(lock) {
      if (db == null) {
        return null;
      }
      targetLocation[1] = pid;
      return (String) db.getValue(targetLocation);
    }
  }

  /**
   * Stores PID's version into the proper storage.
   * 
   * @param config
   *          - the configuration whose pid to store version for.
   * @param version
   *          - the version of the MetaData.
   * @throws IOException if storing the value fails.
   */
  void storePidVersion(Configuration config, String version) throws IOException {
    try {
      storePidVersion(config.getPid(), version);
    } catch(IllegalStateException e) {
      //If a configuration is deleted while the loader processes it, it may throw this exception;
      //ignore it and don't store the configuration's "version".
    }
  }

  /**
   * Gets the version of the MTR's Basic MetaData and Factory MetaData stored for
   * the provided pid.
   * 
   * @param pid
   *          - the configuration's pid whose version will be returned
   * @return - the stored version, or <code>null</code> if nothing is stored in the storage under
   *           the pid.
   * @throws IOException if reading the value fails. 
   */
  String getPidVersion(String pid) throws IOException {
    synchronized(lock) {
      if (db == null) {
        return null;
      }
      target[1] = pid;
      Object val = db.getValue(target);
      // Missing or non-string values are both reported as null.
      if(val instanceof String == false) {
        return null;
      }
      return (String)val;
    }
  }

  /**
   * Used to check whether the pid is running under this metatype loaders
   * responsibility.
   * 
   * @param pid
   *          - pid to be checked
   * @return boolean value true if the pid is tracked or false if it isn't
   * @throws IOException if reading the storage fails.
   */
  boolean isCreatedByMetatypeLoader(String pid) throws IOException {
    synchronized(lock) {
      if (db == null) {
        return false;
      }
      target[1] = pid;
      DBNode node = db.getNode(target);
      // Any valid root node marks the PID as tracked, including one holding NULL_VERSION.
      if (node == null || !node.isValid()) {
        return false;
      }
      return true;
    }
  }

  /**
   * Removes all stored information for the given pid.
   * 
   * @param pid
   *          - the pid to be removed
   * @throws IOException if deleting from the storage fails.
   */
  void removePidInfo(String pid) throws IOException {
    synchronized(lock) {
      if (db == null) {
        return;
      }
      target[1] = pid;
      db.delete(target);

      targetLocation[1] = pid;
      db.delete(targetLocation);
    }
  }

  /**
   * Tracks the <code>DBManager</code> service, opening the storage when it appears
   * and closing it when the used service goes away.
   */
  public void serviceChanged(ServiceEvent evt) {
    synchronized(lock) {
      // Only the first DBManager is bound. Further registrations are ignored until the bound one
      // unregisters.
      if(evt.getType() == ServiceEvent.REGISTERED && dRef == null) {
        dRef = evt.getServiceReference();
        initDB();
      } else if(evt.getType() == ServiceEvent.UNREGISTERING && dRef == evt.getServiceReference()) {
        closeDB();
      }
    }
  }

  /**
   * Removes the stored information for a pid when its configuration is deleted.
   */
  public void configurationEvent(ConfigurationEvent event) {
    // Only deletions matter here; other configuration events are ignored.
    if (event.getType() == ConfigurationEvent.CM_DELETED) {
      try {
        removePidInfo(event.getPid());
      } catch (IOException ioe) {
        log.error(NLS.fmt(Messages.ERROR_REMOVING_PID_INFO, event.getPid()),
            ioe);
      }
    }
  }
}
