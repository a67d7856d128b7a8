/*
 * Stores camera recordings as files on the local file system and keeps their bookkeeping in a DB
 * tree keyed by camera id, then record id, with child entries for the file location, an
 * external-location flag and meta info. The constructor registers the object as a ManagedService
 * so configuration can set the default location and whether the bundle data area is used. open()
 * then opens the DB, restores the record id counter and registers the RecordStorage service, and
 * close() saves the counter before closing the DB. addRecord must run for a record before
 * getOutputStream, getURL or setMetaInfo, since those read the location entry it writes.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.RecordStorage;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * The class is implementation of a local storage service for cameras.
 */
public final class LocalRecordStorage implements RecordStorage, ManagedService {
  
  public static final String MANAGED_SERVICE_PID                =  "com.zalnoren.mbs.services.cameras.storage.local";
  public static final String    USE_INTERLNAL_PROP_KEY              = "intenal.storage";
  public static final String    LOCATION_PROP_KEY                   = "default.location";
  public static final String    LOCATION_DEFAULT_VALUE              = "";
  /**
   * With the default true, records go under the bundle data area until configuration says
   * otherwise.
   */
  public static final boolean   USE_INTERLNAL_DEFAULT_VALUE         = true;
  
  /** The PID for the record storage. */
  public static final String PID = "local.storage";
  
  /** The type for the record storage. */
  public static final String TYPE = "local";

  /** The description for the record storage. */
  public static final String DESCRIPTION = "The storage persists the records to the local file system.";

  /** The DB alias */
  private static final String DB_ALIAS = "mbs.cameras.localRecordStorage";

  /** Record location DB identifier */
  private static final String DB_RECORD_LOCATION = "loc";

  /** Record meta info DB identifier */
  private static final String DB_RECORD_META_INFO = "meta";

  /** Record location type DB identifier */
  private static final String DB_RECORD_IS_EXTERNAL_LOC = "isExtLoc";

  /**
   * Used for both service registrations and, in generateRecordFilePath, for the bundle data area.
   */
  private BundleContext bc;

  private DBWrapper dbWrapper;
  
  /**
   * Both registrations are kept so close() can unregister them, and are nulled afterwards so a
   * second close() does not unregister twice.
   */
  private ServiceRegistration localStorageSReg;
  private ServiceRegistration localManagedSReg;
  /**
   * Written by updated() and read by addRecord and generateRecordFilePath to choose where a record
   * without its own location goes.
   */
  private boolean useIntrnalBundleStorage;
  private String defaultLocation;
  /** Generator of unique identifiers of records */
  private long nextId;
  /** Synchronization lock used for record identifiers generation */
  private Object lock = new Object();
  /**
   * DB path of the persisted counter, a top-level key beside the decimal camera-id keys.
   */
  private String[] idCachePath = new String[]{"idCache"};
	
  /**
   * Constructor.
   * 
   * @param bc the bundle context
   */
  public LocalRecordStorage(BundleContext bc) {
    this.bc = bc;
    dbWrapper = new DBWrapper(bc, DB_ALIAS);
    this.useIntrnalBundleStorage = USE_INTERLNAL_DEFAULT_VALUE;
    this.defaultLocation = LOCATION_DEFAULT_VALUE;
    Hashtable managedProps = new Hashtable();
    managedProps.put(Constants.SERVICE_PID, MANAGED_SERVICE_PID);
    
    // Registered at once, so updated() may be called before open(); updated() only touches fields,
    // never the DB.
    localManagedSReg = bc.registerService(ManagedService.class
        .getName(), this, managedProps);
  }

  public void updated(Dictionary properties) throws ConfigurationException {
    // A null dictionary means no configuration exists yet, so the current values are kept.
    if(properties == null){
    	return;
    }
    if(Logger.isDebugOn()){
    	Logger.debug("Local record configuration updated: " + properties, null);
    }
    // Missing keys fall back to the defaults; the internal flag may be a Boolean or a string.
    Object location = properties.get(LOCATION_PROP_KEY);
    this.defaultLocation = location != null ? location.toString() : LOCATION_DEFAULT_VALUE;
    Object useInternal = properties.get(USE_INTERLNAL_PROP_KEY);
    // Boolean.valueOf accepts only "true" in any case: "TRUE" gives true, while "yes" or "1" give
    // false.
    this.useIntrnalBundleStorage = useInternal == null ? USE_INTERLNAL_DEFAULT_VALUE
        : Boolean.valueOf(useInternal.toString()).booleanValue();
  }

  /**
   * Performs all needed operations to start the LocalRecordStorage instance.
   */
  protected void open() {
	// The DB must be open first because loadNextId reads the counter from it.
	dbWrapper.open();
	this.nextId = loadNextId();
	Dictionary storageRegProps = new Hashtable(3, 1.0f);
	storageRegProps.put(Constants.SERVICE_PID, PID);
	storageRegProps.put("type", TYPE);
	storageRegProps.put("description", DESCRIPTION);
	// Registered last, so clients only see the service once the DB and counter are ready.
	localStorageSReg = bc.registerService(RecordStorage.class
        .getName(), LocalRecordStorage.this, storageRegProps);
  }

  /**
   * Performs all needed operations to close the LocalRecordStorage instance.
   */
  protected void close() {
	// Saved before dbWrapper.close(); after closing, the write would fail.
	saveNextId(this.nextId);
    if (localStorageSReg != null) {
    	localStorageSReg.unregister();
    	localStorageSReg = null;
    }
    dbWrapper.close();
    if (localManagedSReg != null) {
    	localManagedSReg.unregister();
    	localManagedSReg = null;
    }
  }

  /**
   * Handles a removed camera.
   * 
   * @param cameraId the removed camera identifier
   */
  protected void handleCameraRemoved(long cameraId) {
	// DB keys for cameras are the decimal camera ids, as built in addRecord.
	String removedCameraId = cameraId + "";
    try {
      String[] cameraRecordIDs = list(removedCameraId);
      // list() returns null for a camera without records, so the camera node is then left in
      // place.
      if(null == cameraRecordIDs || 0 == cameraRecordIDs.length){
        return;
      }
      for (int i = 0; i < cameraRecordIDs.length; i++) {
        // Each remove deletes the record file and its DB node before the camera node itself goes.
        remove(removedCameraId, cameraRecordIDs[i]);
      }
      DB db = getDB();
      db.delete(new String[]{removedCameraId});
    } catch (Exception e) {
    	// Errors are only logged, so a failure partway leaves the remaining records in place.
    	Logger.error("An error is available in the processing of the removed camera event!", e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.cameras.spi.RecordStorage#addRecord(com.zalnoren.mbs.services.cameras.Camera,
   *      java.util.Map)
   */
  public String addRecord(Camera camera, Map props)
      throws CameraException {
	if(Logger.isDebugOn()){
      Logger.debug(
          "Add record by the local record storage! camera id: " + camera.getCameraID() + "; props: " + props, null);     
    }
    // The id is taken from the counter before anything is stored, so a failed store leaves a gap
    // in the ids.
    String recordId = generateRecordId(camera, props);    
    boolean externalRecord = false;    
    // A caller-supplied location always marks the record external; otherwise it is external
    // exactly when internal storage is off.
    String recordLocation = (String)props.get("record.location");
    if(recordLocation != null){
      externalRecord = true;
    }else{
      externalRecord = !useIntrnalBundleStorage;
    }
    // This may also write record.location into the caller's map, and throws
    // IllegalArgumentException for a name with a ".." segment before any DB entry exists.
    String filePath = generateRecordFilePath(recordId, props);    
    DB db = getDB();
    try{
      synchronized (lock) {
        // The counter has already advanced, so the stored value is the next id to hand out: after
        // giving id "7" it stores 8.
        db.setValue(idCachePath, nextId);
      }
      String[] dbPath = new String[] {Long.toString(camera.getCameraID()), recordId, DB_RECORD_LOCATION};     
      db.setValue(dbPath, filePath, (byte) 2);
      // The same path array is reused, with its last element switched to the flag entry.
      dbPath[2] = DB_RECORD_IS_EXTERNAL_LOC;
      db.setValue(dbPath, externalRecord?Boolean.TRUE:Boolean.FALSE, (byte) 10);
    } catch (Exception e) {
      try {
    	// Deleting the whole record node undoes a partly written entry; a failure here is ignored
    	// so the original error is the one reported.
    	db.delete(new String[] {Long.toString(camera.getCameraID()), recordId});
      } catch (IOException e1) {
      }
      throw new CameraException("DB cannot store the record identifier.",
          5, e);
    }
    return recordId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.cameras.spi.RecordStorage#getURL(com.zalnoren.mbs.services.cameras.Camera,
   *      java.lang.String)
   */
  public URL getURL(Camera camera, String recordId) throws CameraException {
	if(Logger.isDebugOn()){
      Logger.debug(
          "Get URL by the local record storage! camera id: " + camera.getCameraID() + "; record id: " + recordId, null);
    }
	try {
	  File recordFile = getRecordFile(Long.toString(camera.getCameraID()), recordId);
	  // A null result means no location is stored, that is, the record was never added for this
	  // camera.
	  return null == recordFile ? null : new URL("file", null, recordFile.getAbsolutePath());
	} catch (IOException ioe) {
	  throw new CameraException("The record URL can not be read!",
          3, ioe);      
    }    
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.cameras.spi.RecordStorage#setMetaInfo(com.zalnoren.mbs.services.cameras.Camera,
   *      java.lang.String, java.util.Map)
   */
  public void setMetaInfo(Camera camera, String recordId, Map props)
      throws CameraException {
    if(Logger.isDebugOn()){
      Logger.debug(
          "Set meta info by the local record storage! camera id: " + camera.getCameraID() + "; record id: " + recordId + "; meta info: " + props, null);
    }
    if (null == props)
      throw new NullPointerException("The record properties are null! Record id: "
          + recordId);
    DB db = getDB();
    try {
      String cameraId = Long.toString(camera.getCameraID());
      // Meta info can only be attached to a record created by addRecord; any previous meta info is
      // replaced.
      if (!db.isPresent(new String[] {cameraId, recordId})) {
        throw new IllegalArgumentException("The record is not registered! Record id: " + recordId);
      }
      db.setValue(new String[] {cameraId, recordId, DB_RECORD_META_INFO},
          toExternalizableDictionary(props), (byte) 20);
    } catch (IOException ioe) {
      throw new CameraException("Record meta information can not be stored! Record id: " + recordId,
          5, ioe);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.cameras.spi.RecordStorage#getMetaInfo(com.zalnoren.mbs.services.cameras.Camera,
   *      java.lang.String)
   */
  public Map getMetaInfo(Camera camera, String recordId)
      throws CameraException {
    if(Logger.isDebugOn()){
      Logger.debug(
          "Get meta info by the local record storage! camera id: " + camera.getCameraID() + "; record id: " + recordId, null);
    }
	DB db = getDB();
	try {
      ExternalizableDictionary recMetaInfo = new ExternalizableDictionary();
      String[] dbPath = new String[] {Long.toString(camera.getCameraID()), recordId, DB_RECORD_META_INFO};
      // A record without meta info yields null rather than an empty map.
      if (!db.isPresent(dbPath)) {
        return null;
      }
      // getValue fills the given dictionary in place; the result is then copied into a Hashtable.
      db.getValue(dbPath, recMetaInfo);
      return toMap(recMetaInfo);
	} catch (IOException ioe) {
	  throw new CameraException("Record meta information can not be read! Record id: " + recordId, 
          5, ioe);
	}
	
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.cameras.spi.RecordStorage#getOutputStream(com.zalnoren.mbs.services.cameras.Camera,
   *      java.lang.String)
   */
  public OutputStream getOutputStream(Camera camera, String recordId)
      throws CameraException {
	if(Logger.isDebugOn()){
      Logger.debug(
          "Get output stream for camera id: " + camera.getCameraID() + "; record id: " + recordId, null);
    }
    File recFile = null;
    try {
      recFile = getRecordFile(Long.toString(camera.getCameraID()), recordId);
      if(null == recFile){
        return null;
      }else{
        // This creates missing parent directories and rejects a location that is a directory.
        prepareRecordFile(recFile);
        // FileOutputStream truncates an existing file, so a second call overwrites the record; the
        // caller owns the stream and must close it.
        return new FileOutputStream(recFile);
      }
    } catch (IOException ioe) {
      String exceptionMessage = "The record output stream can not be opened! Record id: " + recordId;
      // The file is named in the message only when its location could be resolved.
      if(null != recFile){
        exceptionMessage += "; File: " + recFile;
      }
      throw new CameraException(exceptionMessage,
          5, ioe);
    }
  }

  public void remove(Camera camera, String recordId) throws CameraException {
    remove(Long.toString(camera.getCameraID()), recordId);
  }

  private void remove(String cameraId, String recordId)
      throws CameraException {
    if(Logger.isDebugOn()){
      Logger.debug(
          "Remove record: " + recordId + "; camera id: " + cameraId, null);
    } 
	DB db = getDB();
	try {
      File recFile = getRecordFile(cameraId, recordId);
      // A file that cannot be deleted is only logged; the DB node is still removed, so the record
      // no longer appears in list().
      if (null != recFile && recFile.exists() && !recFile.delete()) {
        Logger.error("The record file cannot be deleted! File: " + recFile.getAbsolutePath(), null);
      }
      db.delete(new String[] {cameraId, recordId});
    } catch (IOException ioe) {
      throw new CameraException("The record can not be deleted! Record id: " + recordId,
          5, ioe);
    }
   
  }

  /*
   * @see com.zalnoren.mbs.services.cameras.spi.RecordStorage#list(com.zalnoren.mbs.services.cameras.Camera)
   */
  public String[] list(Camera camera) throws CameraException {
    return list(Long.toString(camera.getCameraID()));
  }
  
  /**
   * Returns the same result as list(camera).
   */
  public String[] list(Camera camera, Map storageProperties, String filter)
	      throws CameraException {
	return list(camera);
  }

  private String[] list(String cameraId) throws CameraException {
    if(Logger.isDebugOn()){ 
      Logger.debug("Lists camera record IDs. camera id " + cameraId, null);
    }
    DB db = getDB();
    try {
      String[] recordIDs = db.list(new String[] {cameraId}, (byte) 0);
      // An empty result is turned into null, which callers such as handleCameraRemoved check for.
      return 0 == recordIDs.length ? null : recordIDs;
    } catch (IOException ioe) {
      throw new CameraException("The record identifiers can not be read!",
          5, ioe);
    }
  }

  private File getRecordFile(String cameraId, String recordId) 
      throws CameraException, IOException{
    DB db = getDB();
    String[] dbPath = new String[]{cameraId, recordId, DB_RECORD_LOCATION};
    // The location is the string path stored by addRecord.
    String recLocation = (String)db.getValue(dbPath);
    if(null == recLocation){
      return null;
    }else{
      return new File(recLocation);
    }
  }
  
  private ExternalizableDictionary toExternalizableDictionary(Map map) {
    ExternalizableDictionary result = new ExternalizableDictionary(map.size(), 1.0f);
    for (Iterator mapIter = map.keySet().iterator(); mapIter.hasNext();) {
      Object currentMapKey = mapIter.next();
      result.put(currentMapKey, map.get(currentMapKey));
    }
    return result;
  }
  
  private Map toMap(ExternalizableDictionary extDic) {
    Map result = new Hashtable(extDic.size(), 1.0f);
    for (Enumeration extDicEnum = extDic.keys(); extDicEnum.hasMoreElements();) {
      Object currentExtDicKey = extDicEnum.nextElement();
      result.put(currentExtDicKey, extDic.get(currentExtDicKey));
    }
    return result;
  }
  
  /**
   * DB access failures are reported as a CameraException with code 5, like the other storage
   * errors here.
   */
  private DB getDB() throws CameraException {
	try {
	  return dbWrapper.getDB();
	} catch (IOException ioe) {
	  throw new CameraException("The DB can not be accessed.",
              5, ioe);
	}
  }
  
  private static void prepareRecordFile(File recordFile) throws CameraException, IOException{
    // An existing regular file is used as it is.
    if(recordFile.isFile()){
      return;
    }
    if(recordFile.isDirectory()){
      throw new CameraException("The record location points to directory: " + recordFile.getCanonicalPath(), 
          5, null);
    }
    File recordFileParent = new File(recordFile.getParent());
    // mkdirs is only tried when the parent is missing; its failure aborts before the stream is
    // opened.
    if(!recordFileParent.exists()){
      if(!recordFileParent.mkdirs()){
        throw new CameraException("Cannot create parent directories! File: " + recordFile.getCanonicalPath(), 
            5, null);
      }
    }
  }
  
  private long loadNextId() {
    // Without a stored counter, ids start at 0.
    long nextId = 0;
    try {
      // A DB failure is reported, and the ids then go on from the clock, above any counter value
      // given so far, instead of restarting at 0.
      if (dbWrapper.getDB().isPresent(idCachePath)) {
        nextId = dbWrapper.getDB().getLongValue(idCachePath);
      }
    } catch (Exception e) {
      Logger.error("The record id counter cannot be read!", e);
      nextId = System.currentTimeMillis();
    }
    return nextId;
  }

  private void saveNextId(long nextId) {
    try {
      // Failures are only logged, so close() goes on to unregister and close the DB.
      dbWrapper.getDB().setValue(idCachePath, nextId);
    } catch (Exception e) {
      Logger.error("The record id counter cannot be stored!", e);
    }
  }
  
  private String generateRecordId(Camera camera, Map recordProps) {
    synchronized (lock) {
      // Post-increment returns the current value and then advances it: with nextId at 5 the id is
      // "5" and 6 remains.
      return Long.toString(nextId++);
    }
  }
  
  /**
   * Example: with no record.location and internal storage on, the location becomes the absolute
   * path of bc.getDataFile(""); name "clip" with container "mp4" gives "clip.mp4", and name
   * "clip.mp4" stays unchanged.
   */
  private String generateRecordFilePath(String recordId, Map recordProps) {
    String recordLocation = (String) recordProps.get("record.location");
    if (recordLocation == null) {
      if (useIntrnalBundleStorage) {
        recordLocation = bc.getDataFile("").getAbsolutePath();
      } else {
        recordLocation = defaultLocation;
      }
      recordProps.put("record.location", recordLocation);
    }
    String recordName = (String) recordProps.get("record.name");
    String container = (String) recordProps.get("record.container");
    StringBuilder fileName = new StringBuilder();
    fileName.append(recordName);
    // The container is appended as an extension only if the name does not already end with it.
    if (container != null && ! recordName.endsWith("." + container)) {
      fileName.append(".").append(container);
    }
    // The name is checked before it is joined to the location, so it cannot climb out of that
    // directory.
    checkRecordFileName(fileName.toString());
    StringBuilder filePath = new StringBuilder();
    filePath.append(recordLocation);
    filePath.append(File.separatorChar);
    filePath.append(fileName);
    return filePath.toString();
  }

  private static void checkRecordFileName(String fileName) {
    // Splitting on both '/' and '\' catches ".." segments with either separator: "a/../b.mp4" is
    // rejected, while "a..b.mp4" passes.
    String[] segments = fileName.split("[/\\\\]");
    for (int i = 0; i < segments.length; i++) {
      if ("..".equals(segments[i])) {
        throw new IllegalArgumentException("The record name must denote a file inside the record location: " + fileName);
      }
    }
  }

}
