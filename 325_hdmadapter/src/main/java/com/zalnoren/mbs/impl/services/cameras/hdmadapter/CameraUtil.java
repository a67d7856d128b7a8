/*
 * Static helpers for the camera adapter. They turn a Camera's controls into device class objects,
 * wrap control-level records and storage descriptors in device-class implementations, drop
 * identity keys from property maps, convert string-valued numeric entries in input maps, and pass
 * log calls on to Logger. constructDeviceClassObjects walks the camera's controls and asks
 * createCameraDeviceClassObject for one wrapper per recognized control. The convert overloads
 * serve the record actuator's queries. The class holds no state and cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.BasicHttpControl;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.control.MotionControl;
import com.zalnoren.mbs.services.cameras.control.MoveControl;
import com.zalnoren.mbs.services.cameras.control.PresetControl;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.StreamProfilesControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.Record;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.StorageInfo;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class CameraUtil
{
	  /**
	   * Returns a copy with the six identity and descriptor keys removed and leaves the caller's
	   * map as it was. A null map makes the HashMap copy constructor throw NullPointerException.
	   */
	  public static Map filter(Map properties)
	  {
	    Map filtered = new HashMap(properties);
	    filtered.remove("UID");
	    filtered.remove("name");
	    filtered.remove("vendor");
	    filtered.remove("version");
	    filtered.remove("parent.UID");
	    filtered.remove("device.classes");
	    return filtered;
	  }
	  
	  /**
	   * Null maps to null; anything else is wrapped in a RecordImpl.
	   */
	  public static Record convert(com.zalnoren.mbs.services.cameras.control.Record record)
	  {
	    if (record == null) {
	      return null;
	    }
	    return new RecordImpl(record);
	  }
	  
	  /**
	   * Null maps to null; anything else is wrapped in a StorageInfoImpl.
	   */
	  public static StorageInfo convert(RecordStorageInfo storageInfo)
	  {
	    if (storageInfo == null) {
	      return null;
	    }
	    return new StorageInfoImpl(storageInfo);
	  }
	  
	  /**
	   * The result has the same length and order as the input, and every element, null included,
	   * is passed to the RecordImpl constructor.
	   */
	  public static Record[] convert(com.zalnoren.mbs.services.cameras.control.Record[] records)
	  {
	    if (records == null) {
	      return null;
	    }
	    Record[] result = new Record[records.length];
	    for (int i = 0; i < records.length; i++) {
	      result[i] = new RecordImpl(records[i]);
	    }
	    return result;
	  }
	  
	  /**
	   * Same shape as the record array form: length and order are kept, and each element goes to
	   * StorageInfoImpl.
	   */
	  public static StorageInfo[] convert(RecordStorageInfo[] storageInfos)
	  {
	    if (storageInfos == null) {
	      return null;
	    }
	    StorageInfo[] result = new StorageInfo[storageInfos.length];
	    for (int i = 0; i < storageInfos.length; i++) {
	      result[i] = new StorageInfoImpl(storageInfos[i]);
	    }
	    return result;
	  }
	  
	  /**
	   * Builds the objects that do not depend on the camera's controls; the list holds only a
	   * CameraConfiguration.
	   */
	  public static ArrayList constructStaticDeviceClassObjects(Camera camera, CameraAdapter adapter, CameraHomeDevice device)
	  {
	    ArrayList dcosList = new ArrayList(10);
	    dcosList.add(new CameraConfiguration(adapter, camera.getCameraID(), device));
	    
	    return dcosList;
	  }
	  
	  /**
	   * Returns null, not an empty list, when the camera reports no controls. Unrecognized
	   * controls are skipped, so the list can still come back empty. A CameraException from
	   * getControls propagates to the caller.
	   */
	  public static ArrayList<DeviceClassObjectSpi> constructDeviceClassObjects(Camera camera, CameraAdapter adapter, CameraHomeDevice device)
	    throws CameraException
	  {
	    CameraControl[] controls = camera.getControls();
	    if ((controls == null) || (controls.length == 0)) {
	      return null;
	    }
	    ArrayList dcosList = new ArrayList(10);
	    for (int i = 0; i < controls.length; i++)
	    {
	      CameraDeviceClassObject dco = createCameraDeviceClassObject(controls[i], camera, adapter, device);
	      if (dco != null) {
	        dcosList.add(dco);
	      }
	    }
	    return dcosList;
	  }
	  
	  /**
	   * The instanceof checks run in a fixed order and the first match wins. A control that is
	   * both a VideoControl and a RecordControl therefore yields only a CameraVideoProvider.
	   * Control types outside these checks give null.
	   */
	  public static CameraDeviceClassObject createCameraDeviceClassObject(CameraControl control, Camera camera, CameraAdapter adapter, CameraHomeDevice device)
	  {
	    long cameraID = camera.getCameraID();
	    if ((control instanceof StillImageControl)) {
	      return new CameraImageProvider(adapter, (StillImageControl)control, cameraID, device);
	    }
	    if ((control instanceof VideoControl)) {
	      return new CameraVideoProvider(adapter, (VideoControl)control, cameraID, device);
	    }
	    if ((control instanceof RecordControl)) {
	      return new CameraRecordActuator(adapter, (RecordControl)control, cameraID, device);
	    }
	    if ((control instanceof MoveControl)) {
	      return new CameraMoveActuator(adapter, (MoveControl)control, cameraID, device);
	    }
	    if ((control instanceof ZoomControl)) {
	      return new CameraZoomActuator(adapter, (ZoomControl)control, cameraID, device);
	    }
	    if ((control instanceof PresetControl)) {
	      return new CameraPresetsProvider(adapter, (PresetControl)control, cameraID, device);
	    }
	    if ((control instanceof BasicHttpControl)) {
	      return new CameraBasicHttpActuator(adapter, (BasicHttpControl)control, cameraID, device);
	    }
	    if ((control instanceof StreamProfilesControl)) {
	      return new CameraProfilesProvider(adapter, (StreamProfilesControl)control, cameraID, device);
	    }
	    if ((control instanceof MotionControl)) {
	      return new CameraMotionProvider(adapter, (MotionControl)control, cameraID, device);
	    }
	    if ((control instanceof FirmwareUpdateControl)) {
	    	return new CameraFirmwareUpdateProvider(adapter, (FirmwareUpdateControl)control, cameraID, device);
	    }
	    return null;
	  }
	  
	  /**
	   * Returns the first control that is an instance of controlClass. It returns null when none
	   * match, when the control list is null, or when getControls throws a CameraException, which
	   * is discarded.
	   */
	  public static CameraControl getCameraControl(Camera camera, Class controlClass)
	  {
	    try
	    {
	      CameraControl[] cameraControls = camera.getControls();
	      if (cameraControls == null) {
	        return null;
	      }
	      for (int i = 0; i < cameraControls.length; i++) {
	        if (controlClass.isInstance(cameraControls[i])) {
	          return cameraControls[i];
	        }
	      }
	      return null;
	    }
	    catch (CameraException e) {}
	    return null;
	  }
	  
	  /**
	   * The private constructor keeps the class static-only.
	   */
	  private CameraUtil() {}
	  
	  /**
	   * The logging helpers hand each message and throwable straight to Logger.
	   */
	  public static void debug(String message, Throwable t)
	  {
	    Logger.debug(message, t);
	  }
	  
	  public static void error(String message, Throwable t)
	  {
	    Logger.error(message, t);
	  }
	  
	  public static void warning(String message, Throwable t)
	  {
	    Logger.warning(message, t);
	  }
	  
	  /**
	   * Always passes a null throwable.
	   */
	  public static void info(String message)
	  {
	    Logger.info(message, null);
	  }
	  
	  /**
	   * Converts a String width or height to Integer in a copy of the map, and returns the input
	   * map itself when nothing needed converting. For example, {width='640', height=480} returns
	   * a new map whose width is the Integer 640. A value that is neither String nor Integer
	   * throws IllegalArgumentException.
	   */
	  public static Map parseImageURLInputMap(Map input)
	  {
	    if (input == null) {
	      return null;
	    }
	    Map result = null;
	    Object val = input.get("width");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          // The copy is made only on the first conversion and reused for later keys, so both
	          // conversions end up in the same map.
	          result = new HashMap(input);
	        }
	        // The string is not trimmed, so ' 640' or 'abc' throws NumberFormatException.
	        result.put("width", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property width : " + val.getClass().getName());
	      }
	    }
	    val = input.get("height");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("height", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property height : " + val.getClass().getName());
	      }
	    }
	    return result == null ? input : result;
	  }
	  
	  /**
	   * Applies the same width/height rules as parseImageURLInputMap: Strings are parsed into a
	   * copy, Integers are kept, and other types are rejected.
	   */
	  public static Map parseVideoURLInputMap(Map input)
	  {
	    if (input == null) {
	      return null;
	    }
	    Map result = null;
	    Object val = input.get("width");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("width", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property width : " + val.getClass().getName());
	      }
	    }
	    val = input.get("height");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("height", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property height : " + val.getClass().getName());
	      }
	    }
	    return result == null ? input : result;
	  }
	  
	  /**
	   * Converts record.type, width and height to Integer, and record.duration and
	   * segment.duration to Long. String values are parsed into a copy created on first need,
	   * values already of the target type are kept, and any other type throws
	   * IllegalArgumentException. For example, a record.duration given as the Integer 30 is
	   * rejected, because only String or Long is accepted for that key.
	   */
	  public static Map parseRecordInput(Map input)
	  {
	    if (input == null) {
	      return null;
	    }
	    Map result = null;
	    Object val = input.get("record.type");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("record.type", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property record.type : " + val.getClass().getName());
	      }
	    }
	    val = input.get("record.duration");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        // Durations are parsed as Long, so '90000' becomes 90000L.
	        result.put("record.duration", new Long(val.toString()));
	      }
	      else if (!(val instanceof Long))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property record.duration : " + val.getClass().getName());
	      }
	    }
	    val = input.get("height");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("height", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property height : " + val.getClass().getName());
	      }
	    }
	    val = input.get("width");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("width", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property width : " + val.getClass().getName());
	      }
	    }
	    val = input.get("height");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("height", new Integer(val.toString()));
	      }
	      else if (!(val instanceof Integer))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property height : " + val.getClass().getName());
	      }
	    }
	    val = input.get("segment.duration");
	    if (val != null) {
	      if ((val instanceof String))
	      {
	        if (result == null) {
	          result = new HashMap(input);
	        }
	        result.put("segment.duration", new Long(val.toString()));
	      }
	      else if (!(val instanceof Long))
	      {
	        throw new IllegalArgumentException("Invalid type for value of property segment.duration : " + val.getClass().getName());
	      }
	    }
	    // The original map comes back when every present value already had its target type.
	    return result == null ? input : result;
	  }
}
