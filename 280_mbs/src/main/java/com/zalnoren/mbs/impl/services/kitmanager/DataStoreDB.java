package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of { @link DataStore }.
 * Realization of the schema via db service.
 */

class DataStoreDB implements DataStore, ServiceListener {
  
  private BundleContext bc;             //  the bundle context 
  private ServiceReference ref = null;  //  db service 
  private DB db = null;                 //  db instance

  private String[] keyName = new String[2];   //  pairs like {"location", "ids"}
  private static final String CUSTOM_DB_NAME = "KITMAN";
  private static final String[] ROOT = new String[0];

  /**
   * Initialize the data store.
   * 
   * @param bc  the bundle context
   * @throws IOException 
   */
  public void init(BundleContext bc) throws IOException {
    // Kept so that close and serviceChanged can release the service through this context later.
    this.bc = bc;
   
    // register additionally to receive change events 
    try {
      // The listener is added before the lookup below, so a DBManager registered between the two
      // steps still reaches serviceChanged instead of being missed.
      bc.addServiceListener(this, "(objectClass=" + DBManager.class.getName() + ")");
    } catch (InvalidSyntaxException e) {
    }
    
    // Locks on the same monitor as the synchronized serviceChanged, so the lookup and a REGISTERED
    // event cannot both open the database.
    synchronized (this) {
      if (db == null) {
        ServiceReference refs[] = null;
        
        try {
          refs = bc.getServiceReferences(DBManager.class.getName(), null);
        } catch (InvalidSyntaxException e) {
        }

        // With no DBManager yet, db stays null and the listener opens it on a later REGISTERED
        // event; until then loadData returns empty tables and saveData writes nothing.
        if (refs == null || refs.length == 0) {
          // no DBManager is registered 
          return;
        }

        // Only the first reference is used; any other DBManager services are ignored.
        init(refs[0]); //  get db instance from service reference 
      }
    }
  }

  
  /**
   * Closes and releases all used local resources by the data store.
   */
  public void close() {
    // The reference is released before the save, but db is still kept here, so the save below goes
    // through the instance already held.
    if (ref != null) {
      bc.ungetService(ref);
      ref = null;
    }
    
    if (db != null) {
      db.save();
    }
  }
  
  
  /**
   * Load data represented like Hashtable[] array.<br> 
   * The first table contains couples <location, vector>.<br>
   * First vector element contains status of the script. The others contains ids of the associated installed bundles.<br>
   * The second table contains couples <location, vector>. It represents the location of the child script.
   * 
   * @return the data regular structure containing two tables. 
   * The first table contains couples location and vector. 
   * The vector contains as first element the status of the script. 
   * The others elements contains ids of the installed bundles associated with 
   * the script located in the location path. The second table contains couples 
   * location and vector. The vector contains the locations of the child scripts.
   * @throws IOException 
   * 
   */
  public Hashtable[] loadData() throws IOException {
    // Keys are script locations; each value holds the status first and then the Long bundle ids.
    Hashtable scripts = new Hashtable(30);
    Hashtable children = new Hashtable(5);
    
    if (db != null) {
      // Loads installation kit scripts tree                     
      String all[] = db.list(ROOT, (byte) 2);
      
      // The key array is reused for every lookup: slot 0 is the location and slot 1 is the field
      // name, so both are set again before each getValue call.
      if (all.length != 0) {
        for (int t = 0; t < all.length; t++) {
          keyName[0] = all[t];
          
          // The containsKey checks skip a location that list returned twice, so its entry is built
          // only once.
          if (!scripts.containsKey(all[t])) {
            keyName[1] = "status";
            String status = (String) db.getValue(keyName);
            keyName[1] = "ids";
            long ids[] = (long[]) db.getValue(keyName);
            
            // A missing ids value gives a vector that holds only the status, e.g. {"installed"},
            // while ids {4, 7} give {"installed", 4L, 7L}.
            int length = ids == null ? 0 : ids.length;
            Vector one = new Vector(1 + length);
            one.addElement(status);
           
            if (length != 0) {
              for (int k = 0; ids != null && k < ids.length; k++) {
                one.addElement(new Long(ids[k]));
              }
            }

            scripts.put(all[t], one);
          }
          
          //  collect children
          if (!children.containsKey(all[t])) {
            keyName[1] = "children";
            String ch[] = (String[]) db.getValue(keyName);
            
            // A missing children value still maps the location to an empty vector, so every listed
            // location has an entry in both tables.
            int length = ch == null ? 0 : ch.length;
            Vector v = new Vector(length);
            
            for (int i = 0; ch != null && i < ch.length; i++) {
              v.add(ch[i]);
            }
            
            children.put(all[t], v);
          }
        }
      }
    }
    
    // The order is fixed: index 0 is scripts and index 1 is children, the same order saveData
    // takes them in.
    return new Hashtable[]{scripts, children};
  }

  /**
   * Save data represented like Hashtable[] array.<br> 
   * The first table contains couples <location, vector>.<br>
   * First vector element contains status of the script. The others contains ids of the associated installed bundles.<br>
   * The second table contains couples <location, vector>. It represents the location of the child script.
   * 
   * @param scripts  the first table containing couples <location, vector>. 
   * First vector element contains status of the script. The others elements contains 
   * ids of the installed bundles associated with the script located in the location path. 
   * 
   * @param children  the second table containing couples <location, vector>. 
   * The elements of the vector are the locations of the child scripts. 
   * 
   * @throws IOException 
   */
  public void saveData(Hashtable scripts, Hashtable children) throws IOException {
    if (db != null) {
      // The whole tree is cleared first, so locations missing from the tables are dropped from the
      // store instead of staying from an earlier save.
      db.delete(ROOT);
    
      for (Enumeration keys = scripts.keys(); keys.hasMoreElements();) {
        String location = (String) keys.nextElement();
        Vector value = (Vector) scripts.get(location);
        
        // An empty vector has no status slot, so that location is not written; after the delete
        // above it ends up absent from the store.
        if (value.size() > 0) {
          keyName[0] = location;
          keyName[1] = "status";
          db.setValue(keyName, value.elementAt(0), (byte) 2);

          keyName[1] = "ids";
          // Element 0 is the status, so ids gets size minus one; a vector of {status, 4L, 7L}
          // stores ids {4, 7}. Each element after the first must be a Long or the cast throws.
          long ids[] = new long[value.size() - 1];
          for (int t = 1; t < value.size(); t++) {
            ids[t - 1] = ((Long) value.elementAt(t)).longValue();
          }
          db.setValue(keyName, ids, (byte) 8);
        }
      }

      for (Enumeration keys = children.keys(); keys.hasMoreElements();) {
        String location = (String) keys.nextElement();
        Vector value = (Vector) children.get(location);
        
        // Empty child lists are not stored; loadData rebuilds them as empty vectors for any
        // location that has a status.
        if (value.size() > 0) {
          keyName[0] = location;
          keyName[1] = "children";
          
          // Each element must be a String, or the cast throws ClassCastException.
          String allCh[] = new String[value.size()];
          for (int i = 0; i < value.size(); i++) {
            allCh[i] = (String) value.get(i);
          }
          
          for (int i = 0; i < value.size(); i++) {
            db.setValue(keyName, allCh, (byte) 2);
          }
        }
      }
    }
  }

  /**
   * When a  DBManager service is registered, to initialize the db instance.<br>
   * When a  DBManager service is unregistered, to clean (release) the associated references.
   */                                                                                 
  public synchronized void serviceChanged(ServiceEvent se) {
    ServiceReference sr;
    
    switch (se.getType()) {
    // A new DBManager is used only while no database is open; later registrations are ignored.
    case ServiceEvent.REGISTERED :
      sr = se.getServiceReference();

      if (db == null) {
        try {
          init(sr);
        } catch (IOException e) {
          // serviceChanged cannot throw IOException, so the failure is logged and db stays null
          // until another DBManager registers.
          ManagerActivator.log.error("[Kitman] Cannot created custom DB", e);
        }
      }
      return;

    case ServiceEvent.UNREGISTERING :
      break;

    default :
      return;
    }

    // Reacts only when the service being unregistered is the one in use; db is cleared so the
    // other methods fall back to their null paths.
    if (db != null && ref == se.getServiceReference()) {
      bc.ungetService(ref);
      ref = null;
      db = null;
    }
  } //  serviceChanged method
  
  /*
   * Initialize the db instance
   */
  private void init(ServiceReference ref) throws IOException {
    // The flag chooses where the store lives: a file named KITMAN in the bundle's data area, or
    // the manager's own default location.
    db = ManagerActivator.storeDBinDataRootDir
                ? ((DBManager) bc.getService(ref)).getCustomDB(CUSTOM_DB_NAME, bc.getDataFile(CUSTOM_DB_NAME))
                :((DBManager) bc.getService(ref)).getCustomDB(CUSTOM_DB_NAME);
    // The reference is saved only after getCustomDB returns, so if it throws, ref stays unchanged
    // and close does not unget it.
    this.ref = ref;
  }
  
} //  DataStoreDB class
