/*
 * Exposes a camera's RecordControl as a RecordActuator device class. Each operation checks its
 * arguments, calls the control, and turns the returned control-level Record or RecordStorageInfo
 * objects into device-class objects through CameraUtil.convert. When Logger has measurements
 * enabled, each call is wrapped in a begin/end measurement. Record lookup, creation, stop and
 * delete report success or a CameraException through updateHomeDeviceStatus and then return null
 * or nothing instead of throwing. The storage and container queries turn any failure into a
 * HomeDeviceException. getRecords also accepts a '#'-delimited filter, which it splits into
 * storage type, LDAP filter and storage properties with help from parseProperties.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.Record;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.RecordActuator;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.StorageInfo;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.InvalidSyntaxException;

/**
 * CameraUtil.createCameraDeviceClassObject builds one of these for a RecordControl that matched
 * none of the earlier control checks. cameraID labels the measurements and selects the camera when
 * a proxy URL is requested.
 */
public final class CameraRecordActuator extends CameraDeviceClassObject implements RecordActuator
{
	  /**
	   * These names go to the superclass constructor together with SUPPORTED_PROPERTIES, and each
	   * one matches a public method of this class.
	   */
	  private static final String[] SUPPORTED_OPERATIONS = new String[]
	  {
	    "record", 
	    "getRecord", 
	    "getRecords", 
	    "getRecordURL", 
	    "getRecordStorage", 
	    "getRecordStorages", 
	    "stopRecord", 
	    "deleteRecord"
	  };
	  /**
	   * The only property, read through getVideoRecordContainers.
	   */
	  private static final String[] SUPPORTED_PROPERTIES = { "videoRecordContainers" };
	  private RecordControl recordControl;
	  private long cameraID;
	  
	  public CameraRecordActuator(CameraAdapter adapter, RecordControl recordControl, long cameraID, CameraHomeDevice device)
	  {
	    super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
	    this.recordControl = recordControl;
	    this.cameraID = cameraID;
	  }
	  
	  public long getDefaultPollingInterval(String propertyName)
	  {
	    // Every property name, including videoRecordContainers, gets 0 here.
	    return 0L;
	  }
	  
	  public String[] getVideoRecordContainers()
	    throws HomeDeviceException
	  {
	    // The finally block ends a measure with the same label, so the pair brackets the control
	    // call even when it throws.
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "getVideoRecordContainers." + this.cameraID + "()");
	    }
	    try
	    {
	      return this.recordControl.getSupportedVideoContainers();
	    }
	    catch (Throwable ce)
	    {
	      // Any Throwable, runtime errors included, becomes a HomeDeviceException with code 5 and
	      // keeps the original as its cause.
	      throw new HomeDeviceException(ce.getMessage(), 5, ce);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "getVideoRecordContainers." + this.cameraID + "()");
	      }
	    }
	  }
	  
	  public Record getRecord(String recordId, String storagePID)
	    throws HomeDeviceException
	  {
	    checkCamerasManager();
	    if (recordId == null) {
	      throw new IllegalArgumentException("Record identifier is null!");
	    }
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "getRecord." + this.cameraID + "(" + recordId + ")");
	    }
	    Record record = null;
	    try
	    {
	      // A null control record converts to null. A CameraException skips the success update and
	      // leaves record null, so callers get null both for a missing record and for a failed
	      // camera call.
	      record = CameraUtil.convert(this.recordControl.getRecord(recordId, storagePID));
	      // Passing null reports a successful exchange, while the catch block passes the exception
	      // instead.
	      updateHomeDeviceStatus(null);
	    }
	    catch (CameraException ce)
	    {
	      updateHomeDeviceStatus(ce);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "getRecord." + this.cameraID + "(" + recordId + ")");
	      }
	    }
	    return record;
	  }
	  
	  public Record[] getRecords(String filter)
	    throws InvalidSyntaxException, HomeDeviceException
	  {
	    checkCamerasManager();
	    Record[] records = null;
	    String DEL_CHAR = "#";
	    
	    try
	    {
	      com.zalnoren.mbs.services.cameras.control.Record[] result = null;
	      // Filter of the form "#storageType#ldapFilter#key=value,..." selects a storage
	      if ((filter != null) && (filter.length() != 0) && (filter.startsWith(DEL_CHAR)))
	      {
	        String storageType = null;
	        Map storageProperties = null;
	        String ldapFilter = null;
	        // Fields are split at every "#" after the leading one, keeping empty fields, so
	        // "#local##a=b" yields storageType "local", no ldapFilter and properties {a=b}.
	        String[] fields = filter.substring(1).split(DEL_CHAR, -1);
	        // split always returns at least one element, so this first field is always present.
	        storageType = fields[0];
	        // With the filter '#local' alone, fields has length 1, so ldapFilter and
	        // storageProperties both stay null.
	        if ((fields.length > 1) && (fields[1].length() != 0)) {
	          ldapFilter = fields[1];
	        }
	        // Fields after the third are ignored: '#usb#(x=1)#a=b#extra' hands only 'a=b' to
	        // parseProperties.
	        if (fields.length > 2) {
	          storageProperties = parseProperties(fields[2]);
	        }
	        if (Logger.hasMeasurements()) {
	          Logger.beginMeasure(MEASURE_CLAZZ, "getRecord. CameraId: " + this.cameraID + 
	            " Storage type: " + storageType + " Storage proprties: " + storageProperties + " Filter: " + ldapFilter);
	        }
	        result = this.recordControl.getRecords(storageType, storageProperties, ldapFilter);
	      }
	      else
	      {
	        if (Logger.hasMeasurements()) {
	          Logger.beginMeasure(MEASURE_CLAZZ, "getRecord. CameraId: " + this.cameraID + " Filter: " + filter);
	        }
	        // Any other filter, including null or an empty string, goes unparsed to the
	        // one-argument getRecords.
	        result = this.recordControl.getRecords(filter);
	      }
	      // A CameraException leaves records null, so null comes back on failure as well as when
	      // the control returns a null array.
	      records = CameraUtil.convert(result);
	      updateHomeDeviceStatus(null);
	    }
	    catch (CameraException ce)
	    {
	      updateHomeDeviceStatus(ce);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "getRecord. CameraId: " + this.cameraID);
	      }
	    }
	    return records;
	  }
	  
	  
	  public StorageInfo getRecordStorage(String storagePID)
	    throws HomeDeviceException
	  {
	    checkCamerasManager();
	    if (storagePID == null) {
	      throw new IllegalArgumentException("Storage persistant identifier is null!");
	    }
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "getRecordStorage." + this.cameraID + "(" + storagePID + ")");
	    }
	    try
	    {
	      // The argument is checked for null before this call.
	      return CameraUtil.convert(this.recordControl.getStorage(storagePID));
	    }
	    catch (Throwable ce)
	    {
	      // Every Throwable from the lookup or the conversion is replaced by a HomeDeviceException
	      // with code 1 and no cause attached.
	      throw new HomeDeviceException("Request cannot be sent to the device!", 1, null);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "getRecordStorage." + this.cameraID + "(" + storagePID + ")");
	      }
	    }
	 
	  }
	  
	  public StorageInfo[] getRecordStorages(String filter)
	    throws HomeDeviceException
	  {
	    checkCamerasManager();
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "getRecordStorages." + this.cameraID + "(" + filter + ")");
	    }
	    try
	    {
	      // The filter, even null, is passed through as given, and convert maps a null array to
	      // null and otherwise wraps each element.
	      return CameraUtil.convert(this.recordControl.getStorages(filter));
	    }
	    catch (Throwable ce)
	    {
	      throw new HomeDeviceException("Request cannot be sent to the device!", 1, null);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "getRecordStorages." + this.cameraID + "(" + filter + ")");
	      }
	    }
	  }
	  
	  public String getRecordURL(boolean proxy, Map props)
	    throws HomeDeviceException
	  {
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "getRecordURL." + this.cameraID + "(" + proxy + ", " + props + ")");
	    }
	    try
	    {
	      // Here the manager check and the argument checks run inside the try, so the end measure
	      // is still recorded when they throw.
	      checkCamerasManager();
	      if ((props == null) || (props.size() == 0)) {
	        throw new IllegalArgumentException("No properties provided!");
	      }
	      String recordID = (String)props.get("record.id");
	      // If no storage PID is supplied, it reaches getRecord as null.
	      String storagePID = (String)props.get("record.storage.pid");
	      if (recordID == null) {
	        throw new IllegalArgumentException("No record identifier ptovided!");
	      }
	      if (storagePID == null) {
	        storagePID = (String)props.get("record.storage.pid");
	      }
	      // With proxy set, the URL comes from the CamerasManager and no local record lookup is
	      // done; 3 and the full props map are passed to getProxyURL.
	      if (proxy)
	      {
	        CamerasManager cm = this.adapter.getCamerasManager();
	        // A null manager is reported as a HomeDeviceException with code 5, and the
	        // CameraException from getProxyURL becomes one with the same code.
	        if (cm == null) {
	          throw new HomeDeviceException("CamerasManager is not available!", 5, null);
	        }
	        try
	        {
	          return cm.getProxyURL(3, this.cameraID, props);
	        }
	        catch (CameraException ce)
	        {
	          throw new HomeDeviceException(ce.getMessage(), 5, ce);
	        }
	      }
	      URL url = null;
	      try
	      {
	        com.zalnoren.mbs.services.cameras.control.Record record = this.recordControl.getRecord(recordID, storagePID);
	        // A missing record only logs a warning and returns null, and device status is left
	        // untouched.
	        if (record == null)
	        {
	          CameraUtil.warning("No record with the given identifier : " + recordID, null);
	          return null;
	        }
	        // The whole props map, record.id included, goes to the record to build its URL.
	        url = record.getURL(props);
	        
	        updateHomeDeviceStatus(null);
	      }
	      catch (CameraException ce)
	      {
	        updateHomeDeviceStatus(ce);
	      }
	      // Null comes back after a CameraException or when the record yields no URL; otherwise
	      // the URL's string form is returned.
	      return url == null ? null : url.toString();
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "getRecordURL." + this.cameraID + "(" + proxy + ", " + props + ")");
	      }
	    }
	  }
	  
	  public Record record(Map props)
	    throws HomeDeviceException
	  {
	    checkCamerasManager();
	    if ((props == null) || (props.size() == 0)) {
	      throw new IllegalArgumentException("No properties provided!");
	    }
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "record." + this.cameraID + "(" + props + ")");
	    }
	    // This runs before the try, so an ill-typed value, or a non-numeric string raising
	    // NumberFormatException, reaches the caller directly as an IllegalArgumentException.
	    Map properties = CameraUtil.parseRecordInput(props);
	    Record record = null;
	    try
	    {
	      record = CameraUtil.convert(this.recordControl.record(properties));
	      updateHomeDeviceStatus(null);
	    }
	    catch (CameraException ce)
	    {
	      updateHomeDeviceStatus(ce);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "record." + this.cameraID + "(" + props + ")");
	      }
	    }
	    return record;
	  }
	  
	  public void stopRecord(String recordId)
	    throws HomeDeviceException
	  {
	    checkCamerasManager();
	    if (recordId == null) {
	      throw new IllegalArgumentException("Record identifier is null!");
	    }
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "stopRecord." + this.cameraID + "(" + recordId + ")");
	    }
	    try
	    {
	      // The lookup passes null as the storage PID, so only the record id selects the record.
	      com.zalnoren.mbs.services.cameras.control.Record record = this.recordControl.getRecord(recordId, null);
	      if (record == null)
	      {
	        // An unknown id only logs a warning and leaves device status unchanged.
	        CameraUtil.warning("No record with the given identifier : " + recordId, null);
	      }
	      else
	      {
	        record.stopRecord();
	        updateHomeDeviceStatus(null);
	      }
	    }
	    catch (CameraException ce)
	    {
	      updateHomeDeviceStatus(ce);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "stopRecord." + this.cameraID + "(" + recordId + ")");
	      }
	    }
	  }
	  
	  public void deleteRecord(String recordId)
	    throws HomeDeviceException
	  {
	    checkCamerasManager();
	    if (recordId == null) {
	      throw new IllegalArgumentException("Record identifier is null!");
	    }
	    if (Logger.hasMeasurements()) {
	      Logger.beginMeasure(MEASURE_CLAZZ, "deleteRecord." + this.cameraID + "(" + recordId + ")");
	    }
	    try
	    {
	      // The lookup here also passes a null storage PID, so the record is selected by id only.
	      com.zalnoren.mbs.services.cameras.control.Record record = this.recordControl.getRecord(recordId, null);
	      if (record == null)
	      {
	        CameraUtil.warning("No record with the given identifier : " + recordId, null);
	      }
	      else
	      {
	        record.delete();
	        updateHomeDeviceStatus(null);
	      }
	    }
	    catch (CameraException ce)
	    {
	      updateHomeDeviceStatus(ce);
	    }
	    finally
	    {
	      if (Logger.hasMeasurements()) {
	        Logger.endMeasure(MEASURE_CLAZZ, "deleteRecord." + this.cameraID + "(" + recordId + ")");
	      }
	    }
	  }
	  
	  public String getDeviceClass()
	  {
	    // Reports RecordActuator's fully qualified name as this object's device class.
	    return RecordActuator.class.getName();
	  }
	  
	  protected CameraControl getCameraControl()
	  {
	    // Gives the superclass the record control as the object's generic camera control.
	    return this.recordControl;
	  }
	  
	  /**
	   * Splits on commas and keeps only tokens that have a non-empty key and value around the
	   * first '='. For example, 'a=b,=c,d=,e,f=g=h' gives {a=b, f=g=h}. Keys and values are not
	   * trimmed, later duplicate keys overwrite earlier ones, and null or empty input returns null
	   * instead of an empty map.
	   */
	  public static Map parseProperties(String value)
	  {
	    if ((value == null) || (value.length() == 0)) {
	      return null;
	    }
	    Map map = new HashMap();
	    StringTokenizer st = new StringTokenizer(value, ",");
	    while (st.hasMoreTokens())
	    {
	      String token = st.nextToken();
	      int i = token.indexOf("=");
	      if ((i > 0) && (i < token.length() - 1))
	      {
	        String k = token.substring(0, i);
	        String v = token.substring(i + 1, token.length());
	        
	        map.put(k, v);
	      }
	    }
	    return map;
	  }
	  
	  /**
	   * Measurement category used by every begin/end measure call in this class.
	   */
	  private static final String MEASURE_CLAZZ = "CameraRecordActuator";
}
