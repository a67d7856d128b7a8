/*
 * Acts as the aggregation root for a node's Sensor Alarm command class and creates one
 * ZWaveSensorAlarm child per alarm type the node supports. init fetches the command class, which
 * getChildInstances needs. The first successful getChildInstances reads the supported-types mask,
 * first from the cache and otherwise from the device. It decodes the mask into type numbers,
 * builds each child with its type and UID postfix, and stores the children as keys of a map. Later
 * calls return that same key set, and getUIDPostfix answers from the map.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSensorAlarm;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateSpiBase;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

@ZWaveCommandClassId(CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM)
@ZWaveRequiredCommandClasses({ CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM })
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(0x01)
@LogSource
public class ZWaveSensorAlarmAggregateSpi extends ZWaveAggregateSpiBase {
  
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSensorAlarmAggregateSpi.class);
  
  // Formats a type number into a postfix, e.g. type 5 gives "AlarmMLState(5)".
  private static final String UID_POSTFIX_TEMPLATE = "AlarmMLState(%d)";
  
  // Stays null until discovery finds at least one type; its key set is the child set handed out.
  private HashMap<ZWaveSensorAlarm, /* uid postfix */String> zwaveDCSpiToUIDPostfix;
  
  // Set in init and cleared in dispose; getChildInstances reads it whenever no children are cached
  // yet.
  private CCSensorAlarm ccSensorAlarm;
  
  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess)
      throws ZWaveInsufficientInformationException,
      ZWaveUnsupportedDeviceException {
    super.init(zWaveNetworkAccess);
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorAlarmAggregateSpi.java", 49, 5,
          "Initializing - ZWaveSensorAlarmAggregateSpi", new Object[0]);
    }
    this.ccSensorAlarm = (CCSensorAlarm) getCommandClass(CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM);
  }

  @Override
  public void dispose() {
    super.dispose();
    
    this.ccSensorAlarm = null;
  }
  
  public Set<? extends ZWaveDeviceClassSpi> getChildInstances() {
    // A non-empty map means discovery already ran, so the same children are returned without
    // contacting the device.
    if (zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) {
      return zwaveDCSpiToUIDPostfix.keySet();
    }
    // The cached mask is used first to avoid a device round trip; a null result falls back to a
    // live query.
    byte[] supportedTypesMask = ccSensorAlarm.getCachedSupportedTypes();
    if (supportedTypesMask == null) {
      try {
        supportedTypesMask = this.ccSensorAlarm.getSupportedTypes();
      } catch (IOException e) {
        // A failed query is traced, not thrown; the mask stays null and the method returns null.
        // Nothing is cached, so the next call tries again.
        logger.trace_warning_new("ZWaveSensorAlarmAggregateSpi.java", 74, 2,
            "Error while creating the ZWaveSensorAlarmAggregateSpi child instances.", new Object[] { e });
      }
      if (supportedTypesMask == null) {
        return null;
      }
    }
    // The command class turns the bitmask into the list of type numbers.
    int[] types = ccSensorAlarm.parseSupportedTypes(supportedTypesMask);
    if (types != null){
      // A fresh map replaces any earlier empty one.
      zwaveDCSpiToUIDPostfix = new HashMap<ZWaveSensorAlarm, String>();
      for (int i = 0; i < types.length; i++) {
        // Each child gets its type and postfix before it is handed out; its own init is left to
        // the caller.
        final ZWaveSensorAlarm chidlDCSpi = new ZWaveSensorAlarm();
        String uidPostfix = String.format(UID_POSTFIX_TEMPLATE, types[i]);
        chidlDCSpi.initType(types[i], uidPostfix);
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveSensorAlarmAggregateSpi.java", 92, 2,
              "Adding SensorAlarm child, type: %d", new Object[] { types[i] });
        }
        zwaveDCSpiToUIDPostfix.put(chidlDCSpi, uidPostfix);
      }      
      // An empty type list leaves an empty map, so null is returned and the next call runs
      // discovery again.
      return zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0 ? zwaveDCSpiToUIDPostfix.keySet() : null;
    }
    return null;    
  }
  
  public <T extends ZWaveDeviceClassSpi> String getUIDPostfix(T zwaveDeviceClassSpi) {
    // Returns null before discovery, or for an object not created by this aggregate.
    return zwaveDCSpiToUIDPostfix != null ? zwaveDCSpiToUIDPostfix.get(zwaveDeviceClassSpi) : null;
  }
  
  public Class<?> getDeviceClassInterface() {
    return Sensor.class;
  }

}
