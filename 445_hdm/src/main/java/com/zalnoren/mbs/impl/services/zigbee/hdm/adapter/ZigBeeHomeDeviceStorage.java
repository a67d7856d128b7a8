/*
 * Keeps the stored state of ZigBee home devices in a hierarchical DB under the root node
 * "devices", keyed by each device's IEEE address string, and upgrades older layouts of that tree
 * in place. The static convert routine reads the stored structure version at devices/dbversion and
 * runs the version-2 and version-3 steps in turn, with the static dbVersion carrying the current
 * level between them. Instances serve one device: named properties go to devices/<ieee>/properties
 * or to a per-home-device node whose UID contains '#', and cluster attributes go to
 * devices/<ieee>/endpoints/<ep>/<cluster>/<attribute>. Instance accessors fetch the DB from the
 * adapter on every call; when it is missing they log and return, except the presence check, which
 * throws.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Provides property access for a specific HomeDevice.
 */
public class ZigBeeHomeDeviceStorage implements HomeDeviceStorage {
  
  public static final String DB_ALIAS = "zigbee.key.configurations";
  
  public static final String DB_ROOT = "devices";
  public static final String DB_ENDPOINTS = "endpoints";
  public static final String DB_PROPERTIES = "properties";
  
  /**
   * Path of the integer that records the layout version of the whole tree; it sits directly under
   * the root, beside the device nodes.
   */
  public static final String[] DB_STRUCTURE_VERSION = new String[] {
    DB_ROOT, "dbversion" 
  };
  
  public static final int DB_VERSION_1 = 1;
  public static final int DB_VERSION_2 = 2;
  public static final int DB_VERSION_3 = 3;  
  
  public static final int CURRENT_VERSION = DB_VERSION_3;
  
  public static final String DB_VENDOR = "vendor";
  public static final String DB_MODEL = "model";
  public static final String DB_VERSION = "version";
  
  /**
   * Name prefixes matched by the version-3 step: entries starting with "attributeReporting" or
   * "binding" are moved unchanged, "reporting" entries are renamed to the "attributeReporting"
   * prefix, and an entry named exactly "hasConfigureReporting" becomes one fixed
   * attribute-reporting name.
   */
  private static final String V2_TO_V3_ATTRIBUTE_REPORTING = "attributeReporting";
  private static final String V2_TO_V3_REPORTING = "reporting";
  private static final String V2_TO_V3_BINDING = "binding";
  private static final String V2_TO_V3_HAS_CONFIGURE_REPORTING = "hasConfigureReporting";  
  
  public static final String DB_EP_KEY_CONF_TEMPLATE = "epKeyConfTemplate";  
  
  /**
   * Shared by convert and both upgrade steps; each step runs only when this value says the tree is
   * below its level, so convert resets it at the start of every call.
   */
  private static int dbVersion = 0;
  
  /**
   * Brings the stored tree to version 3; an IOException from the DB is logged and ends the
   * conversion, leaving any step that already finished in place.
   */
  public static void convert(DB db, Log log) {
    dbVersion = 0;   
    
    try {
      // A missing root and a root without children are both treated as a fresh store: version 3 is
      // recorded so later starts skip conversion.
      if (!db.isPresent(new String[] { DB_ROOT })) {
        //the DB is empty. Mark it as of the latest version
        dbVersion = DB_VERSION_3;
        db.setValue(DB_STRUCTURE_VERSION, DB_VERSION_3);
        
        if (log.getDebug())
          log.debug("[ZigBeeHomeDeviceStorage] The database is empty, set database version to: " + dbVersion, null);
        
        return;
      }
      if (isEmpty(db, new String[] { DB_ROOT })) {
        //the DB is empty. Mark it as of the latest version
        dbVersion = DB_VERSION_3;
        db.setValue(DB_STRUCTURE_VERSION, DB_VERSION_3);
        
        if (log.getDebug())
          log.debug("[ZigBeeHomeDeviceStorage] No devices present in DB. Nothing to convert.", null);
        
        return;
      }

      // With no version entry, dbVersion stays 0 and the tree is treated as version 1; a stored 1
      // or 2 also falls through to the upgrade steps.
      if (db.isPresent(DB_STRUCTURE_VERSION)) {
        dbVersion = db.getIntValue(DB_STRUCTURE_VERSION);
        
        if (dbVersion == DB_VERSION_3) {
          //the DB has already been properly converted
          
          if (log.getDebug())
            log.debug("[ZigBeeHomeDeviceStorage] The database is with latest version. Nothing to convert.", null);
          
          return;
        }
      }
      
      // Order matters: toVersion2 sets dbVersion to 2, so after a 1-to-2 conversion the
      // version-3 step runs as well, bringing the database to the current version.
      toVersion2(db, log);
      toVersion3(db, log);      
    } catch (IOException ioe) {
      log.error("[ZigBeeHomeDeviceStorage] Could not convert zigbee hdm adapter database!", ioe);
    }
  }
  
  /**
   * Receives each element during dbEnumerate; the path array passed in is reused and overwritten
   * by the walk, so an implementation must copy it if it keeps it after returning.
   */
  public static interface DatabaseCallback {
    public void dbElementFound(DB db, String[] path, boolean isNode) throws IOException;
  }
  
  private final Log log;
  
  /**
   * IEEE address as rendered by DeviceClassUtils.bytesToString; it is the second segment of every
   * path this instance builds.
   */
  private final String deviceIEEE;
  private final ZigBeeHomeProtocolAdapter adapter;
  /**
   * Set only by the third constructor; while it is null, the property methods without a UID use
   * the device-level properties node.
   */
  private ZigBeeHomeDeviceSpi zbHomeDeviceSpi;
  /**
   * Stays -1 unless a simple descriptor was available at construction; while it is -1, the
   * attribute methods without an endpoint throw IllegalStateException.
   */
  private int ep = -1;
  
  public ZigBeeHomeDeviceStorage(ZigBeeHomeProtocolAdapter adapter, Log log, String deviceIEEE) {
    this.adapter = adapter;
    this.log = log;
    this.deviceIEEE = deviceIEEE;    
  }
  
  /**
   * Takes only the device's IEEE address; no SPI or endpoint is attached.
   */
  public ZigBeeHomeDeviceStorage(ZigBeeHomeProtocolAdapter adapter, Log log, ZigBeeDevice zbDevice) {
    this.adapter = adapter;
    this.log = log;
    this.deviceIEEE = DeviceClassUtils.bytesToString(zbDevice.getIEEEAddress());    
  }
  
  public ZigBeeHomeDeviceStorage(ZigBeeHomeProtocolAdapter adapter, Log log, ZigBeeHomeDeviceSpi zbHomeDeviceSpi) {
    this.adapter = adapter;
    this.log = log;
    this.deviceIEEE = DeviceClassUtils.bytesToString(zbHomeDeviceSpi.getZigBeeDevice().getIEEEAddress());
    this.zbHomeDeviceSpi = zbHomeDeviceSpi;
    // A device without a simple descriptor keeps ep at -1, so only the endpoint-taking attribute
    // methods work for it.
    if(zbHomeDeviceSpi.getSimpleDescriptor() != null)
      this.ep = zbHomeDeviceSpi.getSimpleDescriptor().getEndpoint();
  }
  
  /**
   * Walks the subtree below parent in post-order: leaf entries first (isNode false), then each
   * child node recursively, and finally parent itself as a node. Because parent comes last, a
   * callback can delete a node after its children have been moved out.
   */
  private static void dbEnumerate(DB db, String[] parent, DatabaseCallback callback) throws IOException {
    int ln = parent.length;
    // One extra slot holds the current child name; the same array goes to the callback and to the
    // recursive call, which copies it into its own longer array.
    String[] current = new String[ln + 1];

    System.arraycopy(parent, 0, current, 0, parent.length);
    
    // Entries listed with mode 1 are reported as leaves and those listed with mode 0 are walked
    // into; a null listing is treated as none.
    String[] keys = db.list(parent, (byte) 1);

    if (keys != null) {
      for (int i = 0; i < keys.length; i++) {
        current[ln] = keys[i];

        callback.dbElementFound(db, current, false);
      }
    }

    String[] nodes = db.list(parent, (byte) 0);

    if (nodes != null) {
      for (int i = 0; i < nodes.length; i++) {
        current[ln] = nodes[i];

        dbEnumerate(db, current, callback);
      }
    }
    
    callback.dbElementFound(db, parent, true);
  }
  
  /**
   * Upgrades from version 1 to version 2. Looks for all clusters and
   * move their properties into 'endpoints' subtree.
   */
  private static void toVersion2(DB db, Log log) throws IOException {
    // Only a tree below version 2 is touched. Each home-device node under devices/<ieee> is
    // emptied: a child that isCluster accepts moves to devices/<ieee>/endpoints/<ep> when the node
    // name yields an endpoint, and every other child moves into that node's own properties
    // subnode. Example: devices/A/lamp#1/6 with numeric children goes to devices/A/endpoints/1/6,
    // while devices/A/lamp#1/name goes to devices/A/lamp#1/properties/name.
    if (dbVersion < DB_VERSION_2) {
      String[] ieeeAddresses = db.list(new String[] { DB_ROOT }, (byte) 2);

      String[] ieeePath = new String[2];
      ieeePath[0] = DB_ROOT;

      for (int i = 0; i < ieeeAddresses.length; i++) {
        //process devices:
        ieeePath[1] = ieeeAddresses[i];

        String[] homeDeviceChildren = db.list(ieeePath, (byte) 2);

        String[] hdmDeviceChildPath = new String[3];
        hdmDeviceChildPath[0] = DB_ROOT;
        hdmDeviceChildPath[1] = ieeeAddresses[i];

        for (int j = 0; j < homeDeviceChildren.length; j++) {
          hdmDeviceChildPath[2] = homeDeviceChildren[j];

          String[] hdmDevicePropNames = db.list(hdmDeviceChildPath, (byte) 2);

          String[] homeDevicePropPath = new String[4];
          homeDevicePropPath[0] = DB_ROOT;
          homeDevicePropPath[1] = ieeeAddresses[i];
          homeDevicePropPath[2] = homeDeviceChildren[j];
          
          // When the node name gives no endpoint number this is -1, and then even cluster-like
          // children stay with the home device under properties.
          int ep = guessEndpoint(homeDeviceChildren[j], log);

          for (int k = 0; k < hdmDevicePropNames.length; k++) {
            homeDevicePropPath[3] = hdmDevicePropNames[k];
            
            boolean isCluster = isCluster(db, homeDevicePropPath);
            
            // This condition and the one below are complements, so each child is moved exactly
            // once.
            if (isCluster && ep > -1) {
              String[] newParent = new String[4];
              newParent[0] = DB_ROOT;
              newParent[1] = ieeeAddresses[i];              
              newParent[2] = DB_ENDPOINTS;
              newParent[3] = "" + ep;
              
              // The endpoint node is created with no value the first time a cluster lands there.
              if (!db.isPresent(newParent))
                db.setValue(newParent, null, (byte) 0);
              
              if (log.getDebug())
                log.debug("[ZigBeeHomeDeviceStorage] Moving node " + pathToString(homeDevicePropPath) + " to new parent " + pathToString(newParent), null);              
              
              db.move(homeDevicePropPath, newParent);
            }
            
            if (!isCluster || (ep == -1)) {
              String[] newParent = new String[4];
              newParent[0] = DB_ROOT;
              newParent[1] = ieeeAddresses[i];
              newParent[2] = homeDeviceChildren[j];
              newParent[3] = DB_PROPERTIES;
              
              if (!db.isPresent(newParent))
                db.setValue(newParent, null, (byte) 0);
              
              db.move(homeDevicePropPath, newParent);

              if (log.getDebug())
                log.debug("[ZigBeeHomeDeviceStorage] Moving node " + pathToString(homeDevicePropPath) + " to new parent " + pathToString(newParent), null);
            }
          }
          
          // Listed again after the moves; the node is deleted only when nothing is left, which
          // happens when every child went to an endpoint, since otherwise a properties subnode
          // remains.
          hdmDevicePropNames = db.list(hdmDeviceChildPath, (byte) 2);
          if ((hdmDevicePropNames == null) || (hdmDevicePropNames.length == 0))
            db.delete(hdmDeviceChildPath);
        }
      }

      // Recorded both in the DB and in dbVersion, so toVersion3 runs next in the same convert
      // call.
      db.setValue(DB_STRUCTURE_VERSION, DB_VERSION_2);
      dbVersion = DB_VERSION_2;
    }
  }
  
  /**
   * Upgrades from version 2 to version 3. Perform the following operations:
   * 
   * - move all 'attributeReporting' and 'binding' properties under device: devices/<ieee>/properties;
   * - convert attribute reporting properties from Boolean to Integer type.
   */
  private static void toVersion3(DB db, final Log log) throws IOException {
    // Runs only from version 2 and rewrites the tree in one post-order walk from the root, moving
    // or converting each matching entry as it is reported.
    if (dbVersion == DB_VERSION_2) {
      dbEnumerate(db, new String[] { DB_ROOT }, new DatabaseCallback() {
        public void dbElementFound(DB db, String[] path, boolean isNode) throws IOException {
          // Paths shorter than three (the root and device nodes) and anything under the
          // device-level properties node are left alone, so entries already moved there are not
          // processed again.
          if (path.length < 3 || (path.length >= 3 && DB_PROPERTIES.equals(path[2]))) //it's not a property or it's on device level
            return;

          String name = path[path.length - 1];
          
          // Because nodes are reported after their children, a home-device node whose name has '#'
          // after its first character is deleted here once its entries have gone, e.g.
          // devices/A/lamp#1 after its last binding entry moved to devices/A/properties.
          if (isNode && (name.indexOf('#') > 0) && isEmpty(db, path)) {
            db.delete(path);
            return;            
          } else if (name.startsWith(V2_TO_V3_ATTRIBUTE_REPORTING) || name.startsWith(V2_TO_V3_BINDING)) {
            String[] newPath = new String[4];
            newPath[0] = DB_ROOT;
            newPath[1] = path[1];
            newPath[2] = DB_PROPERTIES;
            newPath[3] = name;

            if (log.getDebug())
              log.debug("[ZigBeeHomeDeviceStorage] Moving node " + pathToString(path) + " to " + pathToString(newPath), null);
            
            Object value = db.getValue(path);
            db.setValue(newPath, value, getDBType(value));

            db.delete(path);
          } else if (name.startsWith(V2_TO_V3_REPORTING)) {
            // Example: "reportingEP1CL6" becomes "attributeReportingEP1CL6".
            String newName = V2_TO_V3_ATTRIBUTE_REPORTING + name.substring(V2_TO_V3_REPORTING.length());

            convertBooleanToInt(db, newName, path, log);
          } else if (name.equals(V2_TO_V3_HAS_CONFIGURE_REPORTING)) {
            // Example: under devices/A/lamp#2 the entry becomes
            // devices/A/properties/attributeReportingEP2CL1280AID2.
            String newName = V2_TO_V3_ATTRIBUTE_REPORTING + "EP" + 
              guessEndpoint(path[2], log) + "CL1280AID2";
            
            convertBooleanToInt(db, newName, path, log);
          }          
        }
        
        // Rewrites a Boolean entry as an Integer under devices/<ieee>/properties/newName, true
        // giving 1 and false giving 0, written with code 4 (the code getDBType gives an Integer),
        // then deletes the old entry.
        private void convertBooleanToInt(DB db, String newName, String[] oldPath, Log log) throws IOException {
          String[] newPath = new String[4];
          newPath[0] = DB_ROOT;
          newPath[1] = oldPath[1];
          newPath[2] = DB_PROPERTIES;
          newPath[3] = newName;
          
          if (log.getDebug())
            log.debug("[ZigBeeHomeDeviceStorage] Convert property " + pathToString(oldPath) + " to new property " + pathToString(newPath), null);
          
          Boolean value = (Boolean) db.getValue(oldPath);
          Integer newValue = new Integer(value != null && value.booleanValue() ? 1 : 0); //defaults to 0 if no value is set
          db.setValue(newPath, newValue, (byte) 4);          
          db.delete(oldPath);
        }
      });
      
      // Written only after the walk finishes, so a failure during the walk leaves version 2
      // recorded and the step runs again on the next convert.
      db.setValue(DB_STRUCTURE_VERSION, DB_VERSION_3);
    }
  }

  /**
   * Accepts what Integer.parseInt accepts, so signed values such as "-1" count as numbers, while
   * an empty string or a value beyond int range does not.
   */
  private static boolean isNumber(String s) {
    try {
      Integer.parseInt(s);
      
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }
  
  /**
   * A null listing counts as empty, the same as a zero-length one.
   */
  private static boolean isEmpty(DB db, String[] nodePath) throws IOException {
    String[] content = db.list(nodePath, (byte) 2);
    
    return (content == null) || (content.length == 0);
  }

  /**
   * A child counts as a cluster when its name is numeric, it holds no value, and every child of it
   * has a numeric name; e.g. "6" with children "0" and "1" is a cluster, while "6" holding a value
   * is not. A numeric node with no children also counts.
   */
  private static boolean isCluster(DB db, String[] propPath) throws IOException {
    if (!isNumber(propPath[propPath.length - 1]))
      return false;

    Object o = db.getValue(propPath);

    if (o != null) //clusters don't have values
      return false;
    
    String[] attributes = db.list(propPath, (byte) 2);
    
    if ((attributes != null) && (attributes.length != 0)) {
      //check if all children are numbers
      for (int i = 0; i < attributes.length; i++) {
        if (!isNumber(attributes[i]))
          return false;
      }
    }    
    
    return true;
  }

  /**
   * Takes the text after the first '#' up to the next '#' and parses it: "lamp#3#x" and "lamp#3"
   * both give 3. A name ending in '#' gives -1 without logging; a name without '#' is parsed
   * whole, and text that is not a number is logged as an error and gives -1.
   */
  private static int guessEndpoint(String name, Log log) {
    int startOffset = name.indexOf('#');

    if (startOffset < (name.length() - 1)) {
      String ep = name.substring(startOffset + 1);

      int end = ep.indexOf('#');
      if (end > 0)
        ep = ep.substring(0, end);

      try {
        return Integer.parseInt(ep);
      } catch (NumberFormatException nfe) {
        log.error("[ZigBeeHomeDeviceStorage] Error while deciding for an ep on " + name, nfe);
      }
    }

    return -1;
  }
  
  /**
   * A UID containing '#' selects that home device's own node, and any other UID, null included,
   * selects the device-level node; e.g. ("lamp#1","name") gives devices/<ieee>/lamp#1/name and
   * (null,"name") gives devices/<ieee>/properties/name.
   */
  private String[] getPropertyPath(String uid, String propName) {
    String[] path = null;
    if (uid != null && uid.indexOf('#') != -1) {
      path = new String[] {DB_ROOT, this.deviceIEEE, uid, propName};
    }
    else {
      path = new String[] {DB_ROOT, this.deviceIEEE, DB_PROPERTIES, propName};        
    }
    
    return path;
  }

  public void storeProperty(String uid, String propName, Object value) {
    storeValue(getPropertyPath(uid, propName), value);
  }
  /**
   * The UID comes from the attached home-device SPI when there is one; instances built without it
   * pass null, so the overloads without a UID use the device-level node.
   */
  public void storeProperty(String propName, Object value) {
    String uid = zbHomeDeviceSpi != null ? zbHomeDeviceSpi.getUID() : null;
    storeValue(getPropertyPath(uid, propName), value);
  }

  public Object readStoredProperty(String uid, String propName) {
    return readValue(getPropertyPath(uid, propName));
  }

  public Object readStoredProperty(String propName) {
    String uid = zbHomeDeviceSpi != null ? zbHomeDeviceSpi.getUID() : null;
    return readValue(getPropertyPath(uid, propName));
  }

  public void deleteProperty(String uid, String propName) {
    deleteNode(getPropertyPath(uid, propName));
  }

  public void deleteProperty(String propName) {
    String uid = zbHomeDeviceSpi != null ? zbHomeDeviceSpi.getUID() : null;
    deleteNode(getPropertyPath(uid, propName));    
  }
  
  /**
   * e.g. endpoint 1, cluster 6, attribute 0 gives devices/<ieee>/endpoints/1/6/0, the layout
   * toVersion2 produces.
   */
  private String[] getAttributePath(String deviceIEEE, int ep, int clusterId, int attributeId) {
    return new String[] { DB_ROOT, deviceIEEE, DB_ENDPOINTS, String.valueOf(ep), String.valueOf(clusterId), String.valueOf(attributeId) };    
  }
  
  public void storeAttribute(int ep, int clusterId, int attributeId, Object value) {
    storeValue(getAttributePath(deviceIEEE, ep, clusterId, attributeId), value);
  }
  
  /**
   * Uses the endpoint taken from the simple descriptor at construction; without one, the call
   * fails instead of picking an endpoint.
   */
  public void storeAttribute(int clusterId, int attributeId, Object value) {
    if (ep == -1)
      throw new IllegalStateException("No HomeDeviceAccessSpi associated! Use storeAttribute(int ep, int clusterId, int attributeId, Object value) instead!");
    
    storeAttribute(ep, clusterId, attributeId, value);
  }
  
  public boolean hasStoredAttribute(int ep, int clusterId, int attributeId) { 
    return hasStoredValue(getAttributePath(deviceIEEE, ep, clusterId, attributeId));    
  }
  
  public boolean hasStoredAttribute(int clusterId, int attributeId) {
    if (ep == -1)
      throw new IllegalStateException("No HomeDeviceAccessSpi associated! Use hasStoredAttribute(int ep, int clusterId, int attributeId, Object value) instead!");
    
    return hasStoredAttribute(ep, clusterId, attributeId);
  }  
  
  public Object readStoredAttribute(int ep, int clusterId, int attributeId) {
    return readValue(getAttributePath(deviceIEEE, ep, clusterId, attributeId));
  }

  public Object readStoredAttribute(int clusterId, int attributeId) {
    if (ep == -1)
      throw new IllegalStateException("No HomeDeviceAccessSpi associated! Use readStoredAttribute(int ep, int clusterId, int attributeId) instead!");
    
    return readStoredAttribute(ep, clusterId, attributeId);
  }
  
  public void deleteAttribute(int ep, int clusterId, int attributeId) {
    deleteNode(getAttributePath(deviceIEEE, ep, clusterId, attributeId));
  }
  
  public void deleteAttribute(int clusterId, int attributeId) {
    if (ep == -1)
      throw new IllegalStateException("No HomeDeviceAccessSpi associated! Use  deleteAttribute(int ep, int clusterId, int attributeId) instead!");
    
    deleteAttribute(ep, clusterId, attributeId);
  }  

  /**
   * A UID containing '#' deletes just that home device's node; any other UID, null included,
   * deletes the whole devices/<ieee> subtree with its endpoints and device-level properties.
   * Failures are logged, not thrown, naming the IEEE address when no UID was given.
   */
  public synchronized void removeDevice(String uid) {
    if (log.getDebug()) {
      log.debug("[ZigBeeHomeDeviceStorage] Removing home device with UID " + uid, null);
    }
    
    DB _db = adapter.getDataBase();
    
    if (_db == null) {
      log.warning("[ZigBeeHomeDeviceStorage] DB service is missing!", null);
      return;
    }
    
    try {
      if (uid != null && uid.indexOf('#') != -1) {
        String[] path = new String[] { DB_ROOT, deviceIEEE, uid };
        String pathS = null;
        
        pathS = pathToString(path);
        
        if (log.getDebug())
          log.debug("[ZigBeeHomeDeviceStorage] Will delete " + pathS, null);
        
        _db.delete(path);        
      }
      else {
        String[] path = new String[] { DB_ROOT, deviceIEEE };
        String pathS = null;
        
        pathS = pathToString(path);
        
        if (log.getDebug())
          log.debug("[ZigBeeHomeDeviceStorage] Will delete " + pathS, null);
        
        _db.delete(path);        
      }
    } catch (Exception e) {
      if (uid == null)
        uid = deviceIEEE;
      
      log.warning("[ZigBeeHomeDeviceStorage] Error while removing home device with UID " + uid, e);
    }    
  }
  
  /**
   * Returns null when the DB is missing or the read fails; both cases are logged, not thrown.
   */
  private synchronized Object readValue(String[] path) {
    String pathS = null;
    pathS = pathToString(path);
    
    if (log.getDebug()) {
      pathS = pathToString(path);
      
      log.debug("[ZigBeeHomeDeviceStorage] Loading property " + pathS + " for device with IEEE " + deviceIEEE, null);
    }
    
    DB _db = adapter.getDataBase();
    
    if (_db == null) {
      log.warning("[ZigBeeHomeDeviceStorage] DB service is missing!", null);
      return null;
    }    
    
    Object value = null;
    try {
      value = _db.getValue(path);
    } catch (Exception e) {
      log.warning("[ZigBeeHomeDeviceStorage] Error while loading property " + pathS + " for device with IEEE " + deviceIEEE, e);
    }
    
    if (value != null) {
      if (log.getDebug())
        log.debug("[ZigBeeHomeDeviceStorage] Loaded property (" + pathS + "="
            + value + ") for device with IEEE " + deviceIEEE, null);
    }
    
    return value; 
  }
  
  private synchronized void storeValue (String[] path, Object value) {
    // Writes are dropped with a warning once the attached home device has started removal, so
    // nothing is stored for it from then on.
    if (this.zbHomeDeviceSpi != null && this.zbHomeDeviceSpi.isRemovingStarted()) {
      log.warning("[ZigBeeHomeDeviceStorage] Storing values for deleted devices is not permited! " +
					"Home device with IEEE " + deviceIEEE + " was deleted.",
				null);
			return;
		}
    
    String pathS = null;
    pathS = pathToString(path);
    
    if (log.getDebug()) {
      pathS = pathToString(path);
      
      log.debug("[ZigBeeHomeDeviceStorage] Storing property (" + pathS + "="
          + value + ") for device with IEEE " + deviceIEEE, null);
    }
    
    DB _db = adapter.getDataBase();
    
    if (_db == null) {
      log.warning("[ZigBeeHomeDeviceStorage] DB service is missing!", null);
      return;
    }
        
    try {
      // getDBType runs inside the try, so an unsupported value type is logged like a DB failure
      // rather than thrown to the caller.
      _db.setValue(path, value, getDBType(value));
    } catch (Exception e) {
      log.warning("[ZigBeeHomeDeviceStorage] Error while storing db node " + pathS + " for home device with IEEE " + deviceIEEE, e);
    }    
  }
  
  /**
   * Unlike the other accessors, this throws IllegalStateException for a device being removed, a
   * missing DB or a failed lookup.
   */
  private synchronized boolean hasStoredValue(String[] path) {
    if (this.zbHomeDeviceSpi != null && this.zbHomeDeviceSpi.isRemovingStarted()) {
			throw new IllegalStateException(
          "Checking for stored values for deleted devices is not permited! " +
					"Device with IEEE " + deviceIEEE + " was deleted.");
		}
    
    String pathS = null;
    pathS = pathToString(path);
    
    if (log.getDebug()) {
      pathS = pathToString(path);
      
      log.debug("[ZigBeeHomeDeviceStorage] Is value stored (" + pathS
          + ") for device with IEEE " + deviceIEEE, null);
    }
    
    DB _db = adapter.getDataBase();
    
    if (_db == null) {
      throw new IllegalStateException("DB service is missing!");
    }    
    
    try {
      return _db.isPresent(path);
    } catch (Exception e) {
      throw new IllegalStateException("Error while checking for stored db node " + pathS + " for device with IEEE " + deviceIEEE);
    }
  }
  
  /**
   * There is no removal check here, so deletes still go through during removal; a missing DB or a
   * failed delete is only logged.
   */
  private synchronized void deleteNode(String[] path) {
    String pathS = null;
    pathS = pathToString(path);
    
    if (log.getDebug()) {
      pathS = pathToString(path);
      
      log.debug("[ZigBeeHomeDeviceStorage] Deleting property (" + pathS
          + ") for device with IEEE " + deviceIEEE, null);
    }
    
    DB _db = adapter.getDataBase();
    
    if (_db == null) {
      log.warning("[ZigBeeHomeDeviceStorage] DB service is missing!", null);
      return;
    }
        
    try {
      _db.delete(path);      
    } catch (Exception e) {
      log.warning("[ZigBeeHomeDeviceStorage] Error while deleting db node " + pathS + " for device with IEEE " + deviceIEEE, e);
    }    
  }
  
  /**
   * Puts a slash before each segment: {"devices","A"} gives "/devices/A", and an empty path gives
   * "".
   */
  private static String pathToString(String[] path) {
    StringBuilder pathB = new StringBuilder();
    
    for (int i = 0; i < path.length; i++) {
      pathB.append("/");
      pathB.append(path[i]);
    }
    
    return pathB.toString();
  }
  
  /**
   * Maps a value, or an array of the same element type, to the byte type code handed to
   * DB.setValue; null gives 0 and any other type throws IllegalArgumentException. The tested types
   * are disjoint, so the order of the checks does not change the result.
   */
  private static byte getDBType(Object value) {
    if (value == null)
      return 0;

    if ((value instanceof String) || (value instanceof String[]))
      return 2;

    if ((value instanceof Boolean) || (value instanceof boolean[]))
      return 10;
    
    if ((value instanceof Integer) || (value instanceof int[]))
      return 4;
    
    if ((value instanceof Long) || (value instanceof long[]))
      return 8;
    
    if ((value instanceof Byte) || (value instanceof byte[]))
      return 12;
    
    if ((value instanceof Short) || (value instanceof short[]))
      return 6;
    
    if ((value instanceof Character) || (value instanceof char[]))
      return 14;
    
    if ((value instanceof Double) || (value instanceof double[]))
      return 18;
    
    if ((value instanceof Float) || (value instanceof float[]))
      return 16;
    
    if ((value instanceof Externalizable) || (value instanceof Externalizable[]))
      return 20;
    
    throw new IllegalArgumentException("Unsupported Object type: " + value + "!");
  }
}
