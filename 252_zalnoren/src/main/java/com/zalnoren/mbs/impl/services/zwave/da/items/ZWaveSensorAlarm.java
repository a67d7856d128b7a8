/*
 * Exposes one alarm type of a Z-Wave node's Sensor Alarm command class as a Sensor with a unitless
 * level. The aggregate calls initType to fix the alarm type, the UID postfix and a frozen
 * attribute map. init binds the command class and registers this object for incoming report
 * messages. Values reach callers in two ways: getValue queries the device for this type on demand,
 * and messagesReceived turns unsolicited reports for the same type into "value" property-change
 * events.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSensorAlarm;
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
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a ML sensor type registered as a device on the ZWave network.
 * It's created by the aggregation root which queries the Sensor Alarm CC for it's supported types.
 */
@ZWaveCommandClassId(CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM)
@ZWaveRequiredCommandClasses({ CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM })
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(0x01)
@LogSource
public class ZWaveSensorAlarm extends ZWaveMetaDeviceClass implements
    Sensor<Dimensionless>, MessageListener, ZWaveTypeClassifiable {
  
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
      ZWaveSensorAlarm.class);

  // Lower bound of the advertised range: 0 with unit SI.ONE, shared by every instance.
  protected static final Dimensionless min = (Dimensionless) UnitUtil
      .createQuantity(new Integer(0), SI.ONE);

  // Upper bound of the advertised range: 100 with unit SI.ONE.
  protected static final Dimensionless max = (Dimensionless) UnitUtil
      .createQuantity(new Integer(100), SI.ONE);

  // One static range object is built from min and max and returned by every instance's getRange.
  protected static final Range<Dimensionless> range = new Range<Dimensionless>(min,
      max, null, null);
  
  // Alarm type this instance stands for; it stays -1 until initType runs, so getValue before then
  // asks the device for type -1.
  private int zwType = -1;
  
  private CCSensorAlarm ccSensorAlarm;
  
  // Set by initType; the aggregate passes values such as "AlarmMLState(3)" for type 3.
  private String uidPostfix;
  
  // Replaced by an unmodifiable view in initAttributes, so any later put throws
  // UnsupportedOperationException.
  private Map<String, Object> attributes = new HashMap<String, Object>();
  
  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess)
      throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
    // init basic zwave device class information
    super.init(zWaveNetworkAccess);
    // The enabled check avoids building the argument array when tracing is off.
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveSensorAlarm.java", 75, 10, "Initializing - ZWaveSensorAlarm", new Object[0]);
    }
    // Must run after super.init, which prepares the device state that getCommandClass reads.
    this.ccSensorAlarm = (CCSensorAlarm) getCommandClass(CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM);
    // Listens on this device's channels for command id 2, the same id that messagesReceived
    // accepts.
    this.msgListenerConfig = new MessageListenerConfiguration(
        getMessageListenerChannels(), 0x9C,
        new int[] { 2 });
    // After registration, matching incoming messages are delivered to messagesReceived.
    zwNetAccess.setListener(this, msgListenerConfig);
  }
  
  // Called once per child by the aggregate; a second call fails because initAttributes writes into
  // the map the first call made unmodifiable.
  void initType(int zwType, String uidPostfix) {
    this.zwType = zwType;
    this.uidPostfix = uidPostfix;
    initAttributes();
  }
  
  /**
   * @see Sensor#getValue()
   */
  @Override
  public Dimensionless getValue() throws IOException {
    // Sends a request for this alarm type on every call, with no caching; an IOException reaches
    // the caller.
    CCSensorAlarm.SensorAlarmReport report = ccSensorAlarm.getAlarm(zwType);
    // The raw sensorState is wrapped unscaled as a unitless count.
    Dimensionless level = (Dimensionless) UnitUtil.createQuantity(
        new Integer(report.sensorState), SI.ONE);
    return level;
  }

  /**
   * @see Sensor#getRange()
   */
  public Range<Dimensionless> getRange() throws IOException {
    return range;
  }

  /**
   * @see ZWaveMetaDeviceClass#getDeviceClassInterface()
   */
  public Class<?> getDeviceClassInterface() {
    return Sensor.class;
  }

  // The wake-up, NIF, initial-read, poll and get-after-set hooks do nothing, so values come only
  // from getValue and from pushed reports.
  public void processWakeUp() {
  }

  public void processNIF() {
  }

  public void doInitialRead() {
  }

  public void doFakeInitialRead() {
  }

  public void poll() throws Exception {
  }

  protected void doGetAfterSet(int cmd, int version) throws Exception {
  }

  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    // Messages are handled one by one, so a set holding several matching reports raises one event
    // per report.
    for (ZWaveMessage msg : messages) {
      if (msg.getCmdClass() == CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM && msg.getCmdId() == 2) {
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveSensorAlarm.java", 141, 13,
                "Message for AlarmMLState %d received: %s", new Object[] { zwType, msg });
        }
        // The report is decoded from the message parameters only after the class and command id
        // checks pass.
        CCSensorAlarm.SensorAlarmReport report = CCSensorAlarm.SensorAlarmReport.parseSensorAlarmReport(msg.getParameters());
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveSensorAlarm.java", 144, 13,
                "Report for AlarmMLState %d received: %s", new Object[] { zwType, report });
        }
        // A report for a different alarm type is dropped here, so this instance publishes only its
        // own type.
        if (report.sensorType == zwType) {
          // notify for value change
          int val = report.sensorState;  
          Dimensionless state = (Dimensionless) UnitUtil.createQuantity(
              new Integer(val), SI.ONE);
          // The pushed state is published as the "value" property, in the same quantity form
          // getValue returns.
          zwNetAccess.deviceClassObjectPropertyChanged("value", state);
        }
      } else {
        // Other messages change nothing and are only traced.
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveSensorAlarm.java", 153, 13,
              "Unexpected message with CC: %d, command id: %d, received by listener: %s",
              new Object[] { msg.getCmdClass(), msg.getCmdId(), this });
        }
      }
    }
  }
  
  public String getType() {
    return null;
  }
  
  public String getUIDPostfix() {
    return uidPostfix;
  }
  
  // For type 3 the map becomes {"da.quantity" -> Dimensionless class name,
  // "zwave.sensor.alarm.type" -> 3} and is then frozen.
  private void initAttributes() {
    attributes.put("da.quantity", Dimensionless.class.getName());
    attributes.put("zwave.sensor.alarm.type", zwType);
    attributes = Collections.unmodifiableMap(attributes);
  }

  public Map<String, ?> getAttributes() {
    return attributes;
  }
  
}
