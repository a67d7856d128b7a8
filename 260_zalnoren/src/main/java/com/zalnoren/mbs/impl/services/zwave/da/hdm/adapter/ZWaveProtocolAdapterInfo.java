/*
 * Describes the Z-Wave protocol adapter to the HDM layer through the ProtocolAdapterInfo
 * interface. The name, version, minimal polling interval and operations value are constants.
 * Property names and their access metadata come from hard-coded tables built in this class. Device
 * classes and their types are not stored here but are looked up on each call in the DeviceClassDB
 * given to the constructor, so those answers follow whatever that database holds at the time.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The ZWave Protocol Adapter Information
 * The class holds all HDM structures for naming (monikers) for properties, operations permission, supported device classes.
 * Also it provides the list of the supported ZWave device classes by all installed ZWaveDeviceClassSpis. It also provide the supported ZWave device class types.
 */
@LogSource
public class ZWaveProtocolAdapterInfo implements ProtocolAdapterInfo {
  
  //=================================== Static ==========================================//
  
  private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProtocolAdapterInfo.class);

  /**
   * The official ZWave adapter name {@value ZWAVE_PROTOCOL_ADAPTER_NAME}
   */
  public static final String ZWAVE_PROTOCOL_ADAPTER_NAME = "ZWave";
  
  /**
   * The default minimal polling interval
   */
  public static final long MINIMAL_POLLING_INTERVAL = 0L;
  
  private static final String ZWAVE_PROTOCOL_ADAPTER_VERSION = "2.0.0";
  
  /**
   * Shared metadata maps, each filled once by the static block with an access entry and a
   * resolution entry. getPropertyMetaData hands out these same instances rather than copies, so
   * every property in a group gets the same map object.
   */
  private static final Map<String, Object> METADATA_MANDATORY_PROPERTIES = new HashMap<String, Object>();
  private static final Map<String, Object> METADATA_ALL_OTHER_PROPERTIES = new HashMap<String, Object>();
  private static final Map<String, Object> METADATA_RW_PROPERTIES = new HashMap<String, Object>();
  private static final Map<String, Object> METADATA_RE_PROPERTIES = new HashMap<String, Object>();

  //=================================== Instance ========================================//
  
  private final DeviceClassDB dcDB;

  static {
    // The first three groups are all mandatory and differ only in their access value. The fourth
    // group keeps read access but is marked optional.
    METADATA_MANDATORY_PROPERTIES.put("access", "r");
    METADATA_MANDATORY_PROPERTIES.put("resolution", "mandatory");
    
    METADATA_RW_PROPERTIES.put("access", "rw");
    METADATA_RW_PROPERTIES.put("resolution", "mandatory");
    
    METADATA_RE_PROPERTIES.put("access", "re");
    METADATA_RE_PROPERTIES.put("resolution", "mandatory");
    
    METADATA_ALL_OTHER_PROPERTIES.put("access", "r");
    METADATA_ALL_OTHER_PROPERTIES.put("resolution", "optional");
    
   
  }


  //=================================== Constructor/Destructor ====================================// 
  
  public ZWaveProtocolAdapterInfo(DeviceClassDB dcDB) {
    // Kept for the lifetime of the object and read on every getDeviceClasses and
    // getDeviceClassTypes call, with no null check.
    this.dcDB = dcDB;
  }
  
  //=================================== ProtocolAdapterInfo methods ==================================//

  @Override
  public String getName() {
    return ZWAVE_PROTOCOL_ADAPTER_NAME;
  }

  @Override
  public String getVersion() {
    return ZWAVE_PROTOCOL_ADAPTER_VERSION;
  }

  /*
    Return properties of this resources:
    - zwave.<name> (name is exactly how the property is named in ZWave specification
     for example zwave.node_id : 1
     */
  @Override
  public Map<String, Object> getProperties(String deviceClass) {
    // Only a null deviceClass yields the device-wide property set, and any non-null class name
    // returns null. The map is built fresh on each call and holds names only, with every value
    // null, so callers read it as a set of keys.
    Map<String, Object> result = null;
    if (deviceClass == null) {
      // Properties related to all devices:
      result = new HashMap<String, Object>();
      // Always present
      result.put("zwave.home_id", null);
      result.put("node_id", null);
      result.put("zwave.node_id", null);
      result.put("instance_id", null);
      result.put("zwave.instance_id", null);
      result.put("zwave.generic.type", null);
      result.put("zwave.specific.type", null);
      result.put("zwave.manufacturer_specific.product_id", null);
      result.put("zwave.manufacturer_specific.manufacturer_id", null);
      result.put("zwave.manufacturer_specific.product_type_id", null);
      result.put("zwave.cc.spec.type", null);

      // Not Always present
      result.put("zwave.secure", null);
      result.put("zwave.protocol.version", null);
      result.put("zwave.library.type", null);
      result.put("zwave.application.version", null);
      result.put("controller.id", null);

      result.put("zwave.plus", null);
      result.put("zwave.plus.device.type", null);
      result.put("zwave.plus.version", null);
      result.put("zwave.plus.role.type", null);
      result.put("zwave.plus.node.type", null);
      result.put("zwave.plus.installer.icon.type", null);
      result.put("zwave.plus.user.icon.type", null);
      result.put("zwave.minimal.polling.interval", null);
      result.put("zwave.disable.full.polling", null);
      result.put("zwave.device.configured", null);
      result.put("zwave.device.configured.code", null);
      result.put("zwave.security.status.code", null);
      result.put("zwave.security.status.message", null);
      result.put("zwave.security.level", null);
      result.put("zwave.sleeping.node", null);
    }
    return result;
  }

  @Override
  public Map<String, Object> getPropertyMetaData(String propertyName) {
    // Matching is by exact string. Anything not listed falls to the optional read-only map,
    // including a null name or a name getProperties never returns. For example, "zwave.secure"
    // matches no branch and gets access r with resolution optional, while "controller.id" gets
    // access r with resolution mandatory.
    Map<String, Object> result = null;
    
    if ("zwave.home_id".equals(propertyName)
            || "node_id".equals(propertyName)
            || "zwave.node_id".equals(propertyName)
            || "controller.id".equals(propertyName)) {
      result = METADATA_MANDATORY_PROPERTIES;
    } else if ("zwave.minimal.polling.interval".equals(propertyName)
            || "zwave.disable.full.polling".equals(propertyName)) {
      result = METADATA_RW_PROPERTIES;
    } else if ("zwave.device.configured".equals(propertyName) ||
            "zwave.device.configured.code".equals(propertyName)
            || "zwave.security.status.code".equals(propertyName)
            || "zwave.security.status.message".equals(propertyName)) {
      result = METADATA_RE_PROPERTIES;
    } else {
      result = METADATA_ALL_OTHER_PROPERTIES;
    }

    return result;
  }
  
  @Override
  public String[] getDeviceClasses() {
    return dcDB.getSupportedDeviceClasses();
  }
  
  @Override
  public String[] getDeviceClassTypes(String deviceClass) {
    // Types come straight from the database, and the array is returned as is, or null when the
    // database has none for this class. The loop only logs each entry at debug level.
    String[] types = dcDB.getDCTypes(deviceClass); 

    if (types != null) {
      for(String type : types) {
        logger.trace_debug("returning type: %s for device class: %s", type, deviceClass);
      }
    } else {
      logger.trace_debug("types: null for device class: %s", deviceClass); 
    }
    return types;
  }
  
  @Override
  public int getOperations() {
    // supported operation flags
    return 12; 
  }

  @Override
  public long getMinimalPollingInterval() {
    // Zero, the value of the public constant, so the adapter reports no lower bound above zero.
    return MINIMAL_POLLING_INTERVAL;
  }
  
}
