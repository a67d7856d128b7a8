/*
 * Exposes one measurement type of a node's Multilevel Sensor command class as a Sensor whose value
 * carries the unit of the reported scale. initType fixes the type, the supported scales, the
 * default scale and a frozen attribute map; init binds the command class and registers for report
 * messages. Readings come from getValue on demand, and from poll, processWakeUp and pushed
 * reports, which publish them as "value" change events. doInitialRead or doFakeInitialRead store a
 * one-shot result, a value or an exception. The next getValue returns that result instead of
 * querying the device.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultilevelSensor;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Version 5 of the sensor (multilevel sensor v5 command class).
 *
 * @see Sensor Sensor interface
 */
@ZWaveCommandClassId(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL)
@ZWaveRequiredCommandClasses({ CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL })
@ZWaveCommandClassVersion({ 5, Integer.MIN_VALUE })
@ZWaveImplementedCommandClassVersion(11)
@LogSource
public class ZWaveSensorV5 extends ZWaveMetaDeviceClass implements Sensor,
    MessageListener, ZWaveTypeClassifiable {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSensorV5.class);

  /** the Multilevel Sensor command class API used to query the sensor */
  private CCMultilevelSensor ccMultiLevelSensor;

  /** sensor type (MLS sensor devices classification) */
  private int zwType = -1;

  /** default scale used to query the sensor type */
  private int defaultScale = -1;

  /** supported scales for current sensor type */
  private TreeMap<Integer, ScaleInfo> supportedScales;
  
  /** reliable first read */
  private Quantity firstValue = null;
  // Holds the failure from the initial read, rethrown once by getValue in place of a value.
  private IOException firstException = null;
  // When true, the next getValue hands back the stored first result and then clears it.
  private boolean isFirstStatusGet = false;
  // Lock that lets only one getValue caller consume the stored first result.
  private final Object fsync = new Object();
  
  private String uidPostfix;
  
  // Replaced by an unmodifiable view in initAttributes, so initType may run only once.
  private Map<String, Object> attributes = new HashMap<String, Object>();

  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess)
      throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
    // init basic zwave device class information
    super.init(zWaveNetworkAccess);
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorV5.java", 78, 12, "Initializing - ZWaveSensorV5", new Object[0]);
    }
    ccMultiLevelSensor = (CCMultilevelSensor) getCommandClass(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL);
    // Registers for command id 5, the same id that messagesReceived accepts.
    msgListenerConfig = new MessageListenerConfiguration(
        getMessageListenerChannels(), 0x31,
        new int[] { 5 });
    zwNetAccess.setListener(this, msgListenerConfig);
  }

  // The scales are copied into a TreeMap so firstKey gives the lowest scale id: scales {0, 1} give
  // defaultScale 0. An empty map makes firstKey throw NoSuchElementException.
  void initType(int zwType, Map<Integer, ScaleInfo> supportedScales, String uidPostfix) {
    this.zwType = zwType;
    this.supportedScales = new TreeMap<Integer, ScaleInfo>();
    this.supportedScales.putAll(supportedScales);
    this.defaultScale = this.supportedScales.firstKey();
    this.uidPostfix = uidPostfix;
    initAttributes();
  }
  
  /**
   * @see Sensor#getValue()
   */
  @Override
  public Quantity getValue() throws IOException {
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorV5.java", 113, 11, "getValue() called for MLS type: %d",
          new Object[] { zwType });
    }
    // The outer check skips the lock on the normal path. The inner check sends a caller that lost
    // the race on to a live query.
    if (isFirstStatusGet) {
      synchronized (fsync) {
        if (isFirstStatusGet) {
          try {
            // Whether the stored result is returned or rethrown, the finally block clears all
            // three fields, so the following call queries the device.
            if (firstException != null) {
              throw firstException;
            }
            return firstValue;
          } finally {
            isFirstStatusGet = false;
            firstException = null;
            firstValue = null;
          }
        }
      }
    }
    // Requests the default scale; the unit is chosen by the scale in the reply, which may differ.
    Quantity processedVal = calculateValue(ccMultiLevelSensor.status(zwType, defaultScale));
    return processedVal;
  }

  /**
   * Calculate a Quantity value for given Measure value and its scale
   */
  private Quantity calculateValue(Measure msr) {
    // A reply in scale 2 that is missing from supportedScales falls back to the unitless SI.ONE.
    ScaleInfo si = supportedScales.get(msr.scale);
    Unit unit = si == null ? SI.ONE : si.unit;
    return UnitUtil.createQuantity(msr.getDoubleValue(), unit);
  }

  /**
   * @see Sensor#getRange()
   */
  public Range getRange() throws IOException {
    return null;
  }

  /**
   * @see ZWaveMetaDeviceClass#getDeviceClassInterface()
   */
  public Class<?> getDeviceClassInterface() {
    return Sensor.class;
  }

  public void processWakeUp() {
    // Devices that report isPlus, and setups with full polling disabled, get no status request and
    // no event on wake-up.
    if (zwNetAccess.getDevice().isPlus() || zwNetAccess.isFullPollDisabled()) {
      return;
    }
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorV5.java", 162, 18, "received wakeup event processing.",
          new Object[0]);
    }
    
    try {
      Quantity val = calculateValue(ccMultiLevelSensor.status(zwType, defaultScale));
      if (logger.enabled) {
        logger.trace_debug_new("ZWaveSensorV5.java", 166, 18,
            "sending HDM value event after WakeUp received!", new Object[0]);
      }
      zwNetAccess.deviceClassObjectPropertyChanged("value", val);
    } catch (IOException e) {
      if (logger.enabled) {
        logger.trace_debug_new("ZWaveSensorV5.java", 170, 18, e,
            "Error while getting the Multilevel Sensor's status!", new Object[0]);
      }
    }
  }

  public void processNIF() {
  }

  public void doInitialRead() {
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorV5.java", 183, 5, "MLS type: %s", new Object[] { zwType });
    }
    try {
      // Success stores a value and failure stores an exception. finally sets the flag in both
      // cases, so the next getValue consumes exactly one of them.
      firstValue = calculateValue(ccMultiLevelSensor.status(zwType, defaultScale));
    } catch (IOException ioe) {
      firstException = ioe;
    } finally {
      isFirstStatusGet = true;
    }   
  }

  public void doFakeInitialRead() {
    // The next getValue throws this exception instead of contacting the device; the flag is set
    // without taking fsync.
    firstException = new IOException("Fake initial read Exception for sleeping device.");
    isFirstStatusGet = true;
  }

  public void poll() throws Exception {
    // Only isPlus is checked here, and status or unit errors propagate to the poll caller.
    if (zwNetAccess.getDevice().isPlus()) {
      return;
    }
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorV5.java", 205, 16, "DeviceClass: %s, MLS type: %d",
          new Object[] { getDeviceClassInterface(), zwType });
    }
    Quantity val = calculateValue(ccMultiLevelSensor.status(zwType, defaultScale));
    zwNetAccess.deviceClassObjectPropertyChanged("value", val);
  }

  protected void doGetAfterSet(int cmd, int version) throws Exception {

  }

  @Override
  public void dispose() {
    super.dispose();
    // Calls that need the command class fail after this.
    this.ccMultiLevelSensor = null;
  }

  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    for (ZWaveMessage msg : messages) {
      if (msg.getCmdClass() == CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL && msg.getCmdId() == 5) {
        // The parser may return null; a null result is skipped by both checks below.
        Measure msr = Measure.parseMultilevelSensorReport(msg);
        if (logger.enabled && msr != null) {
          logger.trace_debug_new("ZWaveSensorV5.java", 238, 15, "received type: %d, expected type: %d",
              new Object[] { msr.type, zwType });
        }
        // A pushed report must match this type and use a known scale, so unlike getValue it never
        // falls back to a unitless value.
        if (msr != null && msr.type == zwType && supportedScales.containsKey(msr.scale)) {
          Quantity val = calculateValue(msr);
          zwNetAccess.deviceClassObjectPropertyChanged("value", val);
        }
      } else {
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveSensorV5.java", 245, 15,
              "Unexpected message with CC: %d, command id: %d, received by listener: %s",
              new Object[] { msg.getCmdClass(), msg.getCmdId(), this });
        }
      }
    }
  }

  public String getType() {
    return null;
  }
  
  private void initAttributes() {
    // Attributes come from the default scale's ScaleInfo, plus the sensor type, and the map is
    // then frozen.
    attributes.putAll(supportedScales.get(defaultScale).generateAttributes());
    attributes.put("zwave.sensor.multilevel.type", zwType);
    attributes = Collections.unmodifiableMap(attributes);
  }

  public String getUIDPostfix() {
    return uidPostfix;
  }
  
  public Map<String, ?> getAttributes() {
    return attributes;
  }
}
