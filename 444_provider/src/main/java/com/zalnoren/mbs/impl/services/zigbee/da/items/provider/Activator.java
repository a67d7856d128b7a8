/*
 * Decides which device-class items a ZigBee endpoint's clusters get, and then builds the matching
 * item objects. The framework calls getDeviceClassMatch with the cluster's properties. It checks
 * the profile, whether the device is the coordinator and whether the cluster is a client, then
 * probes device attributes through cached reads. It returns DeviceClassMatch entries whose match
 * properties carry extra selectors, such as a meter type or a detector type. getDeviceClassObject
 * later reads the same cluster id, class name and selectors to choose the item class. The spi
 * field must be set through setHomeDeviceAdminSpiAccess before either method runs, because every
 * probe and item uses it.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.DoorDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.LockDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.MeterActivePowerSensorDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.MeterTotalActivePowerSensorDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.ThermostatDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.ThermostatLocalTemperatureDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha.ThermostatSetpointDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.key.KeyConfiguration;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.key.KeyInputDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll.ColorDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll.ColorModeDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll.ColorTemperatureDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.se.MeterCurrentSensorDI;
import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.se.MeterTotalSensorDI;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassMatch;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassObjectSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassProvider;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeStatusRecord;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLGeneralCommandsUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Serves as both the bundle activator and the DeviceClassProvider service it registers. Its state
 * is therefore the bundle context and log from start, the spi injected later, and per-root maps of
 * trackers and reset semaphores.
 */
public class Activator
  implements BundleActivator, DeviceClassProvider
{
	/**
	 * Configuration PID under which ZigBeeLogConfiguration is registered as a ManagedService in
	 * start.
	 */
	private static final String LOG_CONFIGURATION_PID = "zigbee.log.da.items.provider.pid";
  private static final int DEFAULT_MATCH = 1;
  /**
   * Returned by getDeviceClasses. Both matching and object creation compare the class names as
   * literal strings, so a name added here also needs a branch in both methods.
   */
  private static final String[] GENERAL_DEVICE_CLASSES = {
    "com.zalnoren.mbs.services.zigbee.da.items.ZigBeeFirmwareUpdate", 
    "com.zalnoren.mbs.services.zigbee.da.items.ZigBeeDiscovery", 
    "com.zalnoren.mbs.services.zigbee.da.items.ZigBeeController", 
    "com.zalnoren.mbs.services.zigbee.da.items.Reporting", 
    "com.zalnoren.mbs.services.da.items.maintenance.FactoryReset", 
    "com.zalnoren.mbs.services.zigbee.da.items.OnOffSwitchConfiguration", 
    "com.zalnoren.mbs.services.zigbee.da.items.Diagnostics", 
    "com.zalnoren.mbs.services.zigbee.da.items.Identifier", 
    "com.zalnoren.mbs.services.zigbee.da.items.ZigBeePowerSave", 
    "com.zalnoren.mbs.services.da.items.Detector", 
    "com.zalnoren.mbs.services.da.items.Sensor", 
    "com.zalnoren.mbs.services.da.items.Switch", 
    "com.zalnoren.mbs.services.zigbee.da.items.IASZoneConfiguration", 
    "com.zalnoren.mbs.services.da.items.Actuator", 
    "com.zalnoren.mbs.services.zigbee.da.items.FanControl", 
    "com.zalnoren.mbs.services.zigbee.da.items.TimeControl", 
    "com.zalnoren.mbs.services.da.items.TransitionActuator", 
    "com.zalnoren.mbs.services.da.items.KeyInput", 
    "com.zalnoren.mbs.services.zigbee.da.items.ThermostatUIConfiguration", 
    "com.zalnoren.mbs.services.zigbee.da.items.ha.Thermostat", 
    "com.zalnoren.mbs.services.da.items.Setpoint", 
    "com.zalnoren.mbs.services.zigbee.da.items.ZigBeeAlarms", 
    "com.zalnoren.mbs.services.zigbee.da.items.ll.ColorMode", 
    "com.zalnoren.mbs.services.zigbee.da.items.IASWarning", 
    "com.zalnoren.mbs.services.da.items.Opener", 
    "com.zalnoren.mbs.services.zigbee.da.items.ha.Lock", 
    "com.zalnoren.mbs.services.zigbee.da.items.ha.Door" };
  /**
   * Stored-property key that caches the battery bitmask built by getSupportedBatteryDIs, so the
   * PowerConfiguration read happens once per device.
   */
  private static final String DB_HAS_BATTERY_SUPPORT = "has.battery.support";
  /**
   * Bit set when any low-battery related attribute is present; it produces a Detector match on
   * cluster 1.
   */
  private static final int MASK_LOW_BATTERY = 1;
  /**
   * Bit set when the battery-level attribute probed in getSupportedBatteryDIs is present; it
   * produces a Sensor match on cluster 1.
   */
  private static final int MASK_BATTERY_LEVEL = 2;
  /**
   * Match-property key that carries the color capability bitmask from getDeviceClassMatch to
   * getDeviceClassObject.
   */
  private static final String COLOR_CAPABILITIES = "ColorCapabilities";
  /**
   * Color capability bits are ORed together in getColorCapabilities and tested with isSet; EHSV is
   * always set together with HSV there.
   */
  public static final int COLOR_CAPABILITY_HSV = 1;

  public static final int COLOR_CAPABILITY_EHSV = 2;

  public static final int COLOR_CAPABILITY_XY = 8;

  public static final int COLOR_CAPABILITY_TEMP = 16;
  /**
   * The match-property keys from here to WINDOW_COVERING_TYPE_SET hold the enum selectors and
   * attribute ids that getDeviceClassMatch attaches. getDeviceClassObject reads them back under
   * the same literal strings.
   */
  private static final String IAS_DETECTOR_TYPE = "IASDetectorType";
  private static final String METER_TYPE = "MeterType";
  private static final String ELECTRICAL_MEASUREMENT_TYPE = "ElectricalMeasurementType";
  private static final String PIR_ATTRIBUTE = "PIRAttribute";
  private static final String WINDOW_COVERING_TYPE = "WindowCoveringType";
  private static final String WINDOW_COVERING_TYPE_SET = "WindowCoveringTypeSet";
  /**
   * These detector type names match the literals getZoneType returns for an IAS zone's alarm
   * Detector.
   */
  public static final String TYPE_MOTION = "motion";

  public static final String TYPE_CONTACT = "contact";

  public static final String TYPE_FIRE = "fire";

  public static final String TYPE_WATER = "water";

  public static final String TYPE_GAS = "gas";

  public static final String TYPE_PANIC = "panic";

  public static final String TYPE_ALARM = "alarm";

  public static final String TYPE_OCCUPANCY = "occupancy";

  public static final String TYPE_UNKNOWN = "unknown";
  static final String TYPE_HUMIDITY = "humidity";

  static final String TYPE_LIGHT = "light";

  public static final String TYPE_PRESSURE = "pressure";

  static final String TYPE_TEMPERATURE = "temperature";

  static final String TYPE_FLOW = "flow";

  /**
   * Cooling and heating are the setpoint types that setThermostatSetpoints passes to the Setpoint
   * matches; ThermostatSetpointDI receives them as its type.
   */
  public static final String TYPE_COOLING = "cooling";

  public static final String TYPE_HEATING = "heating";

  public static final String TYPE_ELECTRIC = "electric";

  public static final String TYPE_HEAT = "heat";

  /**
   * These lock type names match the literals getLockType returns for the Lock match.
   */
  public static final String TYPE_DEAD_BOLT = "deadBolt";

  public static final String TYPE_MAGNETIC = "magnetic";

  public static final String TYPE_OTHER = "other";

  public static final String TYPE_MORTISE = "mortise";

  public static final String TYPE_RIM = "rim";

  public static final String TYPE_LATCH_BOLT = "latchBolt";

  public static final String TYPE_CYLINDRICAL_LOCK = "cylindricalLock";

  public static final String TYPE_TUBULAR_LOCK = "tubularLock";

  public static final String TYPE_INTERCONNECTED_LOCK = "interconnectedLock";

  public static final String TYPE_DEAD_LATCH = "deadLatch";

  public static final String TYPE_DOOR_FURNITURE = "doorFurniture";
  /**
   * Match-property key for the key list returned by KeyConfiguration.findMatch, which is handed to
   * KeyInputDI.
   */
  private static final String KEY_INFO_LIST = "keyInfoList";
  private BundleContext bc;
  private Log log;
  private ServiceRegistration dipServiceReg;
  private ZigBeeLogConfiguration logConfiguration;
  /**
   * Null until setHomeDeviceAdminSpiAccess is called. Attribute reads, storage access and every
   * item constructor depend on it.
   */
  private HomeDeviceAdminSpiAccess spi;
  /**
   * Created in start and disposed in stop. getDeviceClassMatch calls findMatch on it for
   * root-level matches, so matching must not run after stop.
   */
  private KeyConfiguration keyConfiguration;
  private ServiceRegistration keyConfigurationReg;
  /**
   * Selector attached to each IAS Zone Detector match. getDeviceClassObject turns each constant
   * into a fixed bit value for IASDetectorDI: ALARM 3, TAMPER 4, LOW_BATTERY 8, TROUBLE 64, TEST
   * 256, DEFECT 512.
   */
  private static enum ZoneDetectors
  {
    ALARM, 
    TAMPER, 
    LOW_BATTERY, 
    TROUBLE, 
    TEST, 
    DEFECT;
  }

  /**
   * Selects which metering Sensor item is built. CURRENT gives MeterCurrentSensorDI, and the two
   * totals give MeterTotalSensorDI with true for TOTAL_FLOW_IN and false for TOTAL_FLOW_OUT.
   */
  private static enum MeterType
  {
    CURRENT, 
    TOTAL_FLOW_IN, 
    TOTAL_FLOW_OUT;
  }

  /**
   * Only one of these is attached per endpoint, because TOTAL_ACTIVE_POWER is checked first and
   * ACTIVE_POWER only when it is missing.
   */
  private static enum ElectricalMeasurementType
  {
    ACTIVE_POWER, 
    TOTAL_ACTIVE_POWER;
  }

  /**
   * Derived from the supported window covering attribute by getWindowCoveringType. Each value
   * fixes the lift/tilt and percentage flags of the actuator item.
   */
  private static enum WindowCoveringType
  {
    LIFT, 
    TILT, 
    LIFT_PERCENTAGE, 
    TILT_PERCENTAGE;
  }
  /**
   * Both maps are created lazily on first use and keyed by the root home device UID. Items of one
   * root therefore share one tracker and one semaphore.
   */
  private Map<String, CoordinatorConnectionTracker> ccTrackers = null;
  private Map<String, Semaphore> resetSemaphores = null;

  /**
   * Builds the log first, because the log configuration and KeyConfiguration both take it. The
   * provider service is registered last, so keyConfiguration already exists when the framework
   * starts asking for matches.
   */
  public void start(BundleContext bc)
    throws Exception
  {
    this.bc = bc;

    this.log = new Log(bc);

    
    logConfiguration = new ZigBeeLogConfiguration(bc, log, LOG_CONFIGURATION_PID, ManagedService.class.getName());
    
    log.info("[DIProvider] Registering Key Configurable service.");
    keyConfiguration = new KeyConfiguration(log);
    Hashtable props = new Hashtable();
    // This property tags the Configurable registration so the configuration side can find the key
    // templates.
    props.put("configurable_type", "ZigBeeKeyConfigurationTemplates");
    this.keyConfigurationReg = bc.registerService(Configurable.class.getName(), keyConfiguration, props);

    this.dipServiceReg = bc.registerService(DeviceClassProvider.class.getName(), this, null);
  }

  public void stop(BundleContext context)
    throws Exception
  {
    // The registration is removed before dispose, so the Configurable service is unregistered
    // before keyConfiguration is disposed and cleared.
    if (keyConfigurationReg != null)
    {
      log.info("[DIProvider] Unregistering Key Configurable service.");
      keyConfigurationReg.unregister();
      keyConfigurationReg = null;
      keyConfiguration.dispose();
      keyConfiguration = null;
    }
    if (this.dipServiceReg != null)
    {
      this.dipServiceReg.unregister();
      this.dipServiceReg = null;
    }
    
    // Runs last, so the log configuration stays in place while the other services are
    // unregistered.
    logConfiguration.unregister();
    logConfiguration = null;
  }

  public String[] getDeviceClasses()
  {
    return GENERAL_DEVICE_CLASSES;
  }

  /**
   * No class declares sub-types here; the type strings come only through matches such as the lock,
   * zone and setpoint ones.
   */
  public String[] getDeviceClassTypes(String deviceClass)
  {
    return null;
  }

  /**
   * Returns the tracker for this device's UID, creating and storing one on first request. Callers
   * pass the root device, so all root-level items of one network share a tracker.
   */
  private CoordinatorConnectionTracker getCCTracker(HomeDeviceSpiAccess zbHomeDevice)
  {
    String uid = zbHomeDevice.getUID();
    if (this.ccTrackers == null)
    {
      this.ccTrackers = new HashMap();
      this.ccTrackers.put(uid, new CoordinatorConnectionTracker(zbHomeDevice, this.bc));
    }
    else if (!this.ccTrackers.containsKey(zbHomeDevice.getUID()))
    {
      this.ccTrackers.put(uid, new CoordinatorConnectionTracker(zbHomeDevice, this.bc));
    }
    return this.ccTrackers.get(uid);
  }

  /**
   * Each root UID gets one Semaphore with a single permit. FactoryResetDI and ZigBeeControllerDI
   * of the same root receive the same instance, so at most one of them can hold the permit at a
   * time.
   */
  private Semaphore getResetSemaphore(String uid)
  {
    if (this.resetSemaphores == null)
    {
      this.resetSemaphores = new HashMap();
      this.resetSemaphores.put(uid, new Semaphore(1));
    }
    else if (!this.resetSemaphores.containsKey(uid))
    {
      this.resetSemaphores.put(uid, new Semaphore(1));
    }
    return this.resetSemaphores.get(uid);
  }
  
  /**
   * Builds the item object for a match produced by getDeviceClassMatch. properties must hold an
   * Integer "clusterId", or the unboxing fails. The choice goes first by cluster id, then by
   * dcName, then by any selector the match attached. A combination with no branch returns null,
   * for example a Setpoint on cluster 1030 without PIRAttribute.
   */
  public DeviceClassObjectSpiAccess getDeviceClassObject(HomeDeviceSpiAccess zbHomeDevice, String dcName, String type, Map properties)
  {
    int clusterId = ((Integer)properties.get("clusterId")).intValue();
    List keys;
    switch (clusterId)
    {
    // Root-level matches (cluster -1). Discovery, reset and controller items are bound to the root
    // device and share its tracker and semaphore. Reporting and KeyInput stay on the device passed
    // in.
    case -1:
      
      HomeDeviceSpiAccess rootHomeDevice = getRoot(zbHomeDevice);
      CoordinatorConnectionTracker ccTracker = getCCTracker(rootHomeDevice);
      Semaphore resetSemaphore = getResetSemaphore(rootHomeDevice.getUID());
      if ("com.zalnoren.mbs.services.zigbee.da.items.ZigBeeDiscovery".equals(dcName)) {
        return new ZigbeeDiscoveryDI(rootHomeDevice, ccTracker, this.spi, this.bc, this.log); }
      if ("com.zalnoren.mbs.services.da.items.maintenance.FactoryReset".equals(dcName)) {
        return new FactoryResetDI(rootHomeDevice, resetSemaphore, ccTracker); }
      if ("com.zalnoren.mbs.services.zigbee.da.items.ZigBeeController".equals(dcName)) {
        return new ZigBeeControllerDI(rootHomeDevice, resetSemaphore, ccTracker, this.spi, this.log); }
      if ("com.zalnoren.mbs.services.zigbee.da.items.Reporting".equals(dcName)) {
        return new ReportingDI(zbHomeDevice, this.spi, this.log);
      }
      if ("com.zalnoren.mbs.services.da.items.KeyInput".equals(dcName))
      {
        // The key list was attached under keyInfoList by getDeviceClassMatch. A null or empty list
        // yields no KeyInput item.
        keys = (List)properties.get("keyInfoList");
        if ((keys != null) && (!keys.isEmpty())) {
          return new KeyInputDI(zbHomeDevice, this.spi, keys, this.log);
        }
      }
      break;
    // Mirrors the battery masks: Detector becomes the low-battery item and Sensor the
    // battery-level item.
    case 1:
      
      if ("com.zalnoren.mbs.services.da.items.Detector".equals(dcName)) {
        return new LowBatteryDI(zbHomeDevice, this.spi, this.log); }
      if ("com.zalnoren.mbs.services.da.items.Sensor".equals(dcName)) {
        return new BatteryLevelDI(zbHomeDevice, this.spi, this.log);
      }
      break;
    case 2:
      
      // Every class name on cluster 2 gets the internal temperature sensor, because matching
      // offers only Sensor here.
      return new InternalTemperatureSensorDI(zbHomeDevice, this.spi, this.log);
    case 3:
      
      if ("com.zalnoren.mbs.services.zigbee.da.items.Identifier".equals(dcName)) {
        return new IdentifierDI(zbHomeDevice, this.spi, this.log);
      }
      break;
    case 6:
      
      return new SwitchDI(zbHomeDevice, this.spi, this.log);
    case 7:
      
      return new OnOffConfigurationDI(zbHomeDevice, this.spi, this.log);
    case 8:
      
      return new LevelControlDI(zbHomeDevice, this.spi, this.bc, this.log);
    case 9:
      
      return new ZigBeeAlarmsDI(zbHomeDevice, this.spi, this.log);
    case 10:
      
      return new TimeControlDI(zbHomeDevice, this.spi, this.log);
    case 25:
      
      return new FirmwareUpdateDI(zbHomeDevice, this.spi, this.bc, this.log);
    case 32:
      
      // The power-save item is given both the endpoint device and its root, found by walking up
      // the parents.
      return new ZigBeePowerSaveDI(zbHomeDevice, getRoot(zbHomeDevice), this.spi, this.log);
    // Cases 1024 through 1029 all build SensorDI and hand it clusterId. The cluster id decides
    // what the shared class measures.
    case 1024:
      
      return new SensorDI(zbHomeDevice, this.spi, clusterId, this.log);
    case 1026:
      
      return new SensorDI(zbHomeDevice, this.spi, clusterId, this.log);
    case 1027:
      
      return new SensorDI(zbHomeDevice, this.spi, clusterId, this.log);
    case 1028:
      
      return new SensorDI(zbHomeDevice, this.spi, clusterId, this.log);
    case 1029:
      
      return new SensorDI(zbHomeDevice, this.spi, clusterId, this.log);
    case 1030:
      
      // Detector on cluster 1030 needs no selector; each Setpoint match carries the PIRAttribute
      // it was created for.
      if ("com.zalnoren.mbs.services.da.items.Detector".equals(dcName)) {
        return new DetectorDI(zbHomeDevice, this.spi, this.log); }
      Integer attrib = (Integer)properties.get("PIRAttribute");
      if ((attrib != null) && ("com.zalnoren.mbs.services.da.items.Setpoint".equals(dcName))) {
        // Attribute 18 gets the threshold item. Any other value gets a delay item: 17 gives the
        // characteristic "detection", and 16 falls through to "clear-detection".
        if (attrib.intValue() == 18) {
          return new PIRSetpointThresholdDI(zbHomeDevice, this.spi, this.log); }
        String characteristic = attrib.intValue() == 17 ? "detection" : "clear-detection";

        return new PIRSetpointDelayDI(zbHomeDevice, this.spi, attrib, characteristic, this.log);
      }
      break;
    case 257:
      
      if ("com.zalnoren.mbs.services.zigbee.da.items.ha.Lock".equals(dcName)) {
        return new LockDI(zbHomeDevice, this.spi, type, this.log); }
      if ("com.zalnoren.mbs.services.zigbee.da.items.ha.Door".equals(dcName)) {
        return new DoorDI(zbHomeDevice, this.spi, this.log);
      }
      break;
    case 258:
      
      // The first boolean is lift (true) versus tilt, the second is percentage. For example,
      // LIFT_PERCENTAGE gives (true, true) and TILT gives (false, false).
      WindowCoveringType wct = (WindowCoveringType)properties.get("WindowCoveringType");
      if ((wct != null) && ("com.zalnoren.mbs.services.da.items.Actuator".equals(dcName))) {
        if (wct == WindowCoveringType.LIFT) {
          return new WindowCoveringActuatorDI(zbHomeDevice, this.spi, this.log, true, false); }
        if (wct == WindowCoveringType.LIFT_PERCENTAGE) {
          return new WindowCoveringActuatorDI(zbHomeDevice, this.spi, this.log, true, true); }
        if (wct == WindowCoveringType.TILT) {
          return new WindowCoveringActuatorDI(zbHomeDevice, this.spi, this.log, false, false); }
        if (wct == WindowCoveringType.TILT_PERCENTAGE) {
          return new WindowCoveringActuatorDI(zbHomeDevice, this.spi, this.log, false, true);
        }
      }
      else if ("com.zalnoren.mbs.services.da.items.Opener".equals(dcName))
      {
        // ORs over the types found on the device and stops once both lift and tilt are true. For
        // example, {TILT, LIFT_PERCENTAGE} gives lift=true and tilt=true. getDeviceClassMatch
        // always attaches this set, which may be empty, in which case both flags stay false.
        boolean lift = false;
        boolean tilt = false;
        Set wctSet = (Set)properties.get("WindowCoveringTypeSet");
        for (Iterator iterator = wctSet.iterator(); iterator.hasNext(); ) {
          wct = (WindowCoveringType)iterator.next();
          lift |= (wct == WindowCoveringType.LIFT) || (wct == WindowCoveringType.LIFT_PERCENTAGE);
          tilt |= (wct == WindowCoveringType.TILT) || (wct == WindowCoveringType.TILT_PERCENTAGE);
          if (lift) {
            if (tilt) {
              break;
            }
          }
        }
        return new WindowCoveringOpenerDI(zbHomeDevice, this.spi, lift, tilt, this.bc, this.log);
      }
      break;
    case 513:
      
      if ("com.zalnoren.mbs.services.zigbee.da.items.ha.Thermostat".equals(dcName)) {
        return new ThermostatDI(zbHomeDevice, this.spi, this.log); }
      if ("com.zalnoren.mbs.services.da.items.Setpoint".equals(dcName)) {
        // type is the setpoint type from setThermostatSetpoints, "cooling" or "heating".
        return new ThermostatSetpointDI(zbHomeDevice, this.spi, type, this.log); }
      if ("com.zalnoren.mbs.services.da.items.Sensor".equals(dcName)) {
        return new ThermostatLocalTemperatureDI(zbHomeDevice, this.spi, this.log);
      }
      break;
    case 514:
      
      return new FanControlDI(zbHomeDevice, this.spi, this.log);
    case 516:
      
      return new ThermostatUIConfigurationDI(zbHomeDevice, this.spi, this.log);
    case 1280:
      
      if ("com.zalnoren.mbs.services.zigbee.da.items.IASZoneConfiguration".equals(dcName)) {
        return new IASConfigurationDI(zbHomeDevice, this.spi, this.log); }
      // Only the ALARM detector receives type, the zone type string from getZoneType; the other
      // five get null.
      ZoneDetectors zt = (ZoneDetectors)properties.get("IASDetectorType");
      if ((zt != null) && ("com.zalnoren.mbs.services.da.items.Detector".equals(dcName))) {
        switch (zt)
        {
        case ALARM:
          return new IASDetectorDI(zbHomeDevice, this.spi, 3, type, this.log);
        case TAMPER:
          return new IASDetectorDI(zbHomeDevice, this.spi, 4, null, this.log);
        case LOW_BATTERY:
          return new IASDetectorDI(zbHomeDevice, this.spi, 8, null, this.log);
        case TROUBLE:
          return new IASDetectorDI(zbHomeDevice, this.spi, 64, null, this.log);
        case TEST:
          return new IASDetectorDI(zbHomeDevice, this.spi, 256, null, this.log);
        case DEFECT:
          return new IASDetectorDI(zbHomeDevice, this.spi, 512, null, this.log);
        default:
          break;
        }
        
      }
      
      break;
    case 1282:
      if ("com.zalnoren.mbs.services.zigbee.da.items.IASWarning".equals(dcName)) {
        return new IASWarningDI(zbHomeDevice, this.spi, this.log);
      }
      break;
    case 1794:
      // The meter type chooses which of three Sensor items is built on cluster 1794; without a
      // selector nothing is built.
      MeterType mt = (MeterType)properties.get("MeterType");
      if ((mt != null) && ("com.zalnoren.mbs.services.da.items.Sensor".equals(dcName))) {
        if (mt == MeterType.CURRENT) {
          return new MeterCurrentSensorDI(zbHomeDevice, this.spi, this.log); }
        if (mt == MeterType.TOTAL_FLOW_IN) {
          return new MeterTotalSensorDI(zbHomeDevice, this.spi, this.log, true); }
        if (mt == MeterType.TOTAL_FLOW_OUT) {
          return new MeterTotalSensorDI(zbHomeDevice, this.spi, this.log, false);
        }
      }
      break;
    case 2820:
      ElectricalMeasurementType emt = (ElectricalMeasurementType)properties.get("ElectricalMeasurementType");
      if ((emt != null) && ("com.zalnoren.mbs.services.da.items.Sensor".equals(dcName))) {
        if (emt == ElectricalMeasurementType.TOTAL_ACTIVE_POWER) {
          return new MeterTotalActivePowerSensorDI(zbHomeDevice, this.spi, this.log); }
        if (emt == ElectricalMeasurementType.ACTIVE_POWER) {
          return new MeterActivePowerSensorDI(zbHomeDevice, this.spi, this.log);
        }
      }
      break;
    case 2821:
      
      return new DiagnosticsDI(zbHomeDevice, this.spi, this.log);
    case 768:
      
      // A TransitionActuator match without ColorCapabilities becomes ColorTemperatureDI. One with
      // ColorCapabilities becomes ColorDI only if both the XY and HSV bits are set; otherwise it
      // falls to break and returns null.
      if ("com.zalnoren.mbs.services.da.items.TransitionActuator".equals(dcName))
      {
        Number iCapabilities = (Number)properties.get("ColorCapabilities");
        if (iCapabilities == null) {
          return new ColorTemperatureDI(zbHomeDevice, this.spi, this.bc, this.log);
        }
        int capabilities = iCapabilities.intValue();
        if (isSet(capabilities, COLOR_CAPABILITY_XY, COLOR_CAPABILITY_HSV)) {
          return new ColorDI(zbHomeDevice, this.spi, capabilities, this.bc, this.log); }
      }
      else {
        if ("com.zalnoren.mbs.services.zigbee.da.items.ll.ColorMode".equals(dcName)) {
          return new ColorModeDI(zbHomeDevice, this.spi, this.log);
        }
      }
      break;
    }
    // A null return means no item exists for this combination of cluster, class name and
    // selectors.
    return null;
  }

  /**
   * Returns the matches for one cluster of one endpoint. properties must hold Integer "profileId"
   * and "clusterId", and for server clusters also "endpointNumber". A non-public profile, or a
   * cluster with nothing to offer, returns a single match with a null class and score 0 built by
   * dcms. Coordinators and client clusters are handled before the per-cluster switch.
   */
  public DeviceClassMatch[] getDeviceClassMatch(Map properties, ZigBeeDevice device)
  {
    int profileId = ((Integer)properties.get("profileId")).intValue();
    if (!isPublicProfile(profileId)) {
      return dcms(null, properties);
    }
    int clusterId = ((Integer)properties.get("clusterId")).intValue();
    
    // The coordinator gets only the three root-level items, marked as root targets by dcmr, and
    // Identifier on a server identify cluster. Every other cluster of it returns the null match.
    if (DeviceClassUtils.isCoordinator(device))
    {
      List dCoordinator = new ArrayList();
      if (clusterId == -1) {
        dCoordinator.add(dcmr("com.zalnoren.mbs.services.zigbee.da.items.ZigBeeDiscovery", properties));
        dCoordinator.add(dcmr("com.zalnoren.mbs.services.da.items.maintenance.FactoryReset", properties));
        dCoordinator.add(dcmr("com.zalnoren.mbs.services.zigbee.da.items.ZigBeeController", properties)); } else {
        if ((clusterId == 3) && (!isClientCluster(properties))) {
          dCoordinator.add(dcm("com.zalnoren.mbs.services.zigbee.da.items.Identifier", properties));
        }
      }
      if (dCoordinator.isEmpty()) {
        return dcms(null, properties);
      }
      return (DeviceClassMatch[])dCoordinator.toArray(new DeviceClassMatch[dCoordinator.size()]);
    }
    
    // On a client cluster the only item offered is firmware update on cluster 25.
    if (isClientCluster(properties))
    {
      if (25 == clusterId) {
        return dcms("com.zalnoren.mbs.services.zigbee.da.items.ZigBeeFirmwareUpdate", properties);
      }
      return dcms(null, properties);
    }
    
    int ep = ((Integer)properties.get("endpointNumber")).intValue();
    String deviceClass = null;
    switch (clusterId)
    {
    case -1:
      // Reporting is built directly with score -1 rather than through dcm, and carries
      // targetDeviceId "2000".
      DeviceClassMatch dcmReporting = new DeviceClassMatch("com.zalnoren.mbs.services.zigbee.da.items.Reporting", null, -1, properties);

      dcmReporting.getMatchProperties().put("targetDeviceId", "2000");
      // When KeyConfiguration finds key templates for these properties, the KeyInput match
      // carrying them is placed before Reporting.
      List keys = this.keyConfiguration.findMatch(this.spi.getZCLMetaDataService(), properties);
      if ((keys != null) && (!keys.isEmpty())) {
        DeviceClassMatch dcmKey = dcm("com.zalnoren.mbs.services.da.items.KeyInput", properties);
        dcmKey.getMatchProperties().put("keyInfoList", keys);
        return new DeviceClassMatch[] { dcmKey, dcmReporting };
      }
      return new DeviceClassMatch[] { dcmReporting };
    case 1:
      // A zero mask skips the list and breaks out with deviceClass still null, giving the null
      // match. Mask 3, for example, gives a Detector and a Sensor.
      int battery = getSupportedBatteryDIs(device, ep, profileId);
      if (battery > 0) {
        List dBattery = new ArrayList();
        if ((battery & MASK_LOW_BATTERY) == MASK_LOW_BATTERY) {
          dBattery.add(dcm("com.zalnoren.mbs.services.da.items.Detector", properties));
        }
        if ((battery & MASK_BATTERY_LEVEL) == MASK_BATTERY_LEVEL) {
          dBattery.add(dcm("com.zalnoren.mbs.services.da.items.Sensor", properties));
        }
        return (DeviceClassMatch[])dBattery.toArray(new DeviceClassMatch[dBattery.size()]); }
      break;
    case 2:
      deviceClass = "com.zalnoren.mbs.services.da.items.Sensor";
      break;
    case 3:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.Identifier";
      break;
    case 6:
      deviceClass = "com.zalnoren.mbs.services.da.items.Switch";
      break;
    case 7:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.OnOffSwitchConfiguration";
      break;
    case 8:
      deviceClass = "com.zalnoren.mbs.services.da.items.TransitionActuator";
      break;
    case 9:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.ZigBeeAlarms";
      break;
    case 10:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.TimeControl";
      break;
    case 32:
      // Power save is marked as a root target through dcmr, like the coordinator's root items.
      return new DeviceClassMatch[] { dcmr("com.zalnoren.mbs.services.zigbee.da.items.ZigBeePowerSave", properties) };
    case 1024:
    case 1026:
    case 1027:
    case 1028:
    case 1029:
      deviceClass = "com.zalnoren.mbs.services.da.items.Sensor";
      break;
    case 1030:
      // The Detector match is always added. One Setpoint is added per supported attribute among
      // 16, 17 and 18, each tagged with its id. For example, if 16 and 18 are supported, three
      // matches are returned.
      List dOccupancy = new ArrayList();
      dOccupancy.add(dcm("com.zalnoren.mbs.services.da.items.Detector", properties));

      int[] attribs = { 16, 17, 18 };

      boolean[] supported = isAttributesSupported(device, ep, profileId, clusterId, true, attribs);
      for (int i = 0; i < attribs.length; i++) {
        if (supported[i]) {
          DeviceClassMatch dcmPIR = dcm("com.zalnoren.mbs.services.da.items.Setpoint", properties);
          dcmPIR.getMatchProperties().put("PIRAttribute", Integer.valueOf(attribs[i]));
          dOccupancy.add(dcmPIR);
        }
      }
      return (DeviceClassMatch[])dOccupancy.toArray(new DeviceClassMatch[dOccupancy.size()]);
    case 257:
      List dDoorLock = new ArrayList();
      // getLockType may return null when the type attribute cannot be read, in which case the Lock
      // match has no type.
      dDoorLock.add(dcm("com.zalnoren.mbs.services.zigbee.da.items.ha.Lock", getLockType(device, ep, profileId), properties));

      // The Door match is added only if attribute 3 of the lock cluster is supported.
      if (isAttributeSupported(device, ep, profileId, clusterId, 3)) {
        dDoorLock.add(dcm("com.zalnoren.mbs.services.zigbee.da.items.ha.Door", properties));
      }
      return (DeviceClassMatch[])dDoorLock.toArray(new DeviceClassMatch[dDoorLock.size()]);
    case 258:
      List dWindowCovering = new ArrayList();
      // Probes attributes 3, 4, 8 and 9, adding one Actuator per supported attribute and
      // collecting the types into wctSet. The Opener is added even when nothing is supported, with
      // an empty set.
      int[] windowCoveringAttribs = { 3, 4, 8, 9 };

      boolean[] windowCoveringSupported = isAttributesSupported(device, ep, profileId, clusterId, true, windowCoveringAttribs);
      Set wctSet = new HashSet();
      for (int i = 0; i < windowCoveringSupported.length; i++) {
        if (windowCoveringSupported[i]) {
          DeviceClassMatch dcmWindowCovering = dcm("com.zalnoren.mbs.services.da.items.Actuator", properties);
          WindowCoveringType wct = getWindowCoveringType(windowCoveringAttribs[i]);
          dcmWindowCovering.getMatchProperties().put("WindowCoveringType", wct);
          dWindowCovering.add(dcmWindowCovering);
          wctSet.add(wct);
        }
      }
      DeviceClassMatch dcmWindowCovering = dcm("com.zalnoren.mbs.services.da.items.Opener", properties);
      dcmWindowCovering.getMatchProperties().put("WindowCoveringTypeSet", wctSet);
      dWindowCovering.add(dcmWindowCovering);
      return (DeviceClassMatch[])dWindowCovering.toArray(new DeviceClassMatch[dWindowCovering.size()]);
    case 513:
      List dThermostat = new ArrayList();
      dThermostat.add(dcm("com.zalnoren.mbs.services.zigbee.da.items.ha.Thermostat", properties));
      // Thermostat and Sensor matches are always added; setThermostatSetpoints then appends zero,
      // one or two Setpoint matches.
      dThermostat.add(dcm("com.zalnoren.mbs.services.da.items.Sensor", properties));

      setThermostatSetpoints(device, ep, dThermostat, properties);
      return (DeviceClassMatch[])dThermostat.toArray(new DeviceClassMatch[dThermostat.size()]);
    case 514:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.FanControl";
      break;
    case 516:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.ThermostatUIConfiguration";
      break;
    case 1280:
      List dIASZone = new ArrayList();
      // The configuration match needs both attributes 19 and 18 to be supported.
      boolean[] iasConfigurationSupport = isAttributesSupported(device, ep, profileId, clusterId, true, new int[] { 19, 18 });

      if (iasConfigurationSupport[0] && iasConfigurationSupport[1]) {
        dIASZone.add(dcm("com.zalnoren.mbs.services.zigbee.da.items.IASZoneConfiguration", properties));
      }

      // Six Detector matches are always added, one per ZoneDetectors value; only the ALARM match
      // carries the zone type.
      DeviceClassMatch dcmIASZone = dcm("com.zalnoren.mbs.services.da.items.Detector", getZoneType(device, ep, profileId), properties);

      dcmIASZone.getMatchProperties().put("IASDetectorType", ZoneDetectors.ALARM);
      dIASZone.add(dcmIASZone);
      dcmIASZone = dcm("com.zalnoren.mbs.services.da.items.Detector", properties);
      dcmIASZone.getMatchProperties().put("IASDetectorType", ZoneDetectors.TAMPER);
      dIASZone.add(dcmIASZone);
      dcmIASZone = dcm("com.zalnoren.mbs.services.da.items.Detector", properties);
      dcmIASZone.getMatchProperties().put("IASDetectorType", ZoneDetectors.LOW_BATTERY);
      dIASZone.add(dcmIASZone);
      dcmIASZone = dcm("com.zalnoren.mbs.services.da.items.Detector", properties);
      dcmIASZone.getMatchProperties().put("IASDetectorType", ZoneDetectors.TROUBLE);
      dIASZone.add(dcmIASZone);
      dcmIASZone = dcm("com.zalnoren.mbs.services.da.items.Detector", properties);
      dcmIASZone.getMatchProperties().put("IASDetectorType", ZoneDetectors.TEST);
      dIASZone.add(dcmIASZone);
      dcmIASZone = dcm("com.zalnoren.mbs.services.da.items.Detector", properties);
      dcmIASZone.getMatchProperties().put("IASDetectorType", ZoneDetectors.DEFECT);
      dIASZone.add(dcmIASZone);
      return (DeviceClassMatch[])dIASZone.toArray(new DeviceClassMatch[dIASZone.size()]);
    case 1282:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.IASWarning";
      break;
    case 1794:
      List dMeter = new ArrayList();

      // CURRENT needs attribute 1024 and TOTAL_FLOW_OUT needs attribute 1, while TOTAL_FLOW_IN is
      // always offered. The list therefore holds one to three Sensor matches.
      if (isAttributeSupported(device, ep, profileId, clusterId, 1024)) {
        DeviceClassMatch dcmMetering = dcm("com.zalnoren.mbs.services.da.items.Sensor", properties);
        dcmMetering.getMatchProperties().put("MeterType", MeterType.CURRENT);
        dMeter.add(dcmMetering);
      }

      DeviceClassMatch dcmMetering = dcm("com.zalnoren.mbs.services.da.items.Sensor", properties);
      dcmMetering.getMatchProperties().put("MeterType", MeterType.TOTAL_FLOW_IN);
      dMeter.add(dcmMetering);

      if (isAttributeSupported(device, ep, profileId, clusterId, 1)) {
        dcmMetering = dcm("com.zalnoren.mbs.services.da.items.Sensor", properties);
        dcmMetering.getMatchProperties().put("MeterType", MeterType.TOTAL_FLOW_OUT);
        dMeter.add(dcmMetering);
      }
      return (DeviceClassMatch[])dMeter.toArray(new DeviceClassMatch[dMeter.size()]);
    case 2820:
      DeviceClassMatch dcmElectricalMeasurement = null;
      // Attribute 772 takes precedence over 1291. If neither is supported, the code breaks with
      // deviceClass null, giving the null match.
      if (isAttributeSupported(device, ep, profileId, clusterId, 772)) {
        dcmElectricalMeasurement = dcm("com.zalnoren.mbs.services.da.items.Sensor", properties);
        dcmElectricalMeasurement.getMatchProperties().put("ElectricalMeasurementType", ElectricalMeasurementType.TOTAL_ACTIVE_POWER); }
      else {
        if (isAttributeSupported(device, ep, profileId, clusterId, 1291)) {
          dcmElectricalMeasurement = dcm("com.zalnoren.mbs.services.da.items.Sensor", properties);
          dcmElectricalMeasurement.getMatchProperties().put("ElectricalMeasurementType", ElectricalMeasurementType.ACTIVE_POWER);
        }
      }
      if (dcmElectricalMeasurement != null) {
        return new DeviceClassMatch[] { dcmElectricalMeasurement };
      }
      break;
    case 2821:
      deviceClass = "com.zalnoren.mbs.services.zigbee.da.items.Diagnostics";
      break;
    case 768:
      List dColor = new ArrayList();
      // getColorCapabilities returns a cached or freshly derived bitmask; the ColorMode match is
      // added whatever its value.
      int capabilities = getColorCapabilities(device, ep, profileId, properties);
      // Only a device with both COLOR_CAPABILITY_HSV and COLOR_CAPABILITY_XY gets a
      // TransitionActuator carrying ColorCapabilities. getDeviceClassObject turns that one into a
      // ColorDI.
      if (isSet(capabilities, COLOR_CAPABILITY_HSV, COLOR_CAPABILITY_XY)) {
        DeviceClassMatch dcm = dcm("com.zalnoren.mbs.services.da.items.TransitionActuator", properties);
        dcm.getMatchProperties().put("ColorCapabilities", Integer.valueOf(capabilities));
        dColor.add(dcm);
      }
      // This second TransitionActuator carries no ColorCapabilities. getDeviceClassObject turns a
      // match without that property into a ColorTemperatureDI. So a device with HSV, XY and TEMP set
      // gets both.
      if (isSet(capabilities, COLOR_CAPABILITY_TEMP))
        dColor.add(dcm("com.zalnoren.mbs.services.da.items.TransitionActuator", properties));
      dColor.add(dcm("com.zalnoren.mbs.services.zigbee.da.items.ll.ColorMode", properties));
      return (DeviceClassMatch[])dColor.toArray(new DeviceClassMatch[dColor.size()]);
    }
    // For the simple clusters deviceClass was set in the switch. For an unknown cluster, or one
    // that found nothing, it is still null and dcm gives score 0.
    return dcms(deviceClass, properties);
  }

  /**
   * Maps the four window covering attribute ids probed in getDeviceClassMatch to their types; any
   * other id gives null.
   */
  private WindowCoveringType getWindowCoveringType(int windowCoveringAttribute)
  {
    switch (windowCoveringAttribute)
    {
    case 3:
      return WindowCoveringType.LIFT;
    case 4:
      return WindowCoveringType.TILT;
    case 8:
      return WindowCoveringType.LIFT_PERCENTAGE;
    case 9:
      return WindowCoveringType.TILT_PERCENTAGE;
    }
    return null;
  }

  public void setHomeDeviceAdminSpiAccess(HomeDeviceAdminSpiAccess homeDeviceAdminSpiAccess)
  {
    this.spi = homeDeviceAdminSpiAccess;
  }

  /**
   * Follows getParentHomeDevice recursively until a device has no parent. For example, an endpoint
   * device under a node under the root returns the root after three calls, and a root returns
   * itself.
   */
  private HomeDeviceSpiAccess getRoot(HomeDeviceSpiAccess zbHomeDevice)
  {
    HomeDeviceSpiAccess parent = zbHomeDevice.getParentHomeDevice();
    if (parent == null) {
      return zbHomeDevice;
    }
    return getRoot(parent);
  }

  /**
   * Reads attribute 1 of the IAS Zone cluster through the storage cache. Any failure, an
   * unsupported attribute or a value not listed below gives "unknown"; only the failure is logged,
   * at debug level.
   */
  private String getZoneType(ZigBeeDevice zbDevice, int endpoint, int profileId)
  {
    Integer type = null;
    try {
      type = (Integer)readAttributesStorage(zbDevice, endpoint, profileId, 1280, new int[] { 1 })[0];
    } catch (Throwable zbe) {
      if (this.log.getDebug()) {
        this.log.debug("[DIProvider] Could not get type attribute of IAS Zone cluster for device: " + ByteUtils.bytesToHexString(zbDevice.getIEEEAddress()), zbe);
      }
    }
    if (type == null) {
      return "unknown";
    }
    switch (type.intValue()) {
    case 0:
    case 549:
      return "alarm";
    case 13:
    case 45:
      return "motion";
    case 21:
      return "contact";
    case 40:
      return "fire";
    case 42:
      return "water";
    case 43:
      return "gas";
    case 44:
    case 271:
    case 277:
    case 541:
      return "panic";
    }
    return "unknown";
  }

  /**
   * A failed or unsupported read returns null, so the Lock match has no type. A value outside 0 to
   * 10 is logged as a warning and mapped to "other".
   */
  private String getLockType(ZigBeeDevice zbDevice, int endpoint, int profileId)
  {
    Integer type = null;
    try {
      type = (Integer)readAttributesStorage(zbDevice, endpoint, profileId, 257, new int[] { 1 })[0];
    }
    catch (Throwable zbe) {
      if (this.log.getDebug()) {
        this.log.debug("[DIProvider] Could not get type attribute of Door Lock cluster for device: " + ByteUtils.bytesToHexString(zbDevice.getIEEEAddress()), zbe);
      }
    }
    if (type == null) {
      return null;
    }
    switch (type.intValue()) {
    case 0:
      return "deadBolt";
    case 1:
      return "magnetic";
    case 2:
      return "other";
    case 3:
      return "mortise";
    case 4:
      return "rim";
    case 5:
      return "latchBolt";
    case 6:
      return "cylindricalLock";
    case 7:
      return "tubularLock";
    case 8:
      return "interconnectedLock";
    case 9:
      return "deadLatch";
    case 10:
      return "doorFurniture";
    }
    this.log.warning("[DIProvider] Unknown lock type: " + type + " of Door Lock cluster for device: " + ByteUtils.bytesToHexString(zbDevice.getIEEEAddress()), null);
    return "other";
  }

  /**
   * Returns the battery bitmask, read from the stored property when present. Otherwise it reads
   * five PowerConfiguration attributes in one uncached request. For example, if only values[0] and
   * values[4] are present, the result is 1 | 2 = 3.
   */
  private int getSupportedBatteryDIs(ZigBeeDevice zbDevice, int ep, int profileId)
  {
    HomeDeviceStorage storage = this.spi.getHomeDeviceStorage(zbDevice);
    Integer hasBatterySupport = (Integer)storage.readStoredProperty("has.battery.support");
    if (hasBatterySupport != null) {
      return hasBatterySupport.intValue();
    }
    int iHasBatterySupport = 0;
    Object[] values = null;
    try {
      values = readAttributes(zbDevice, ep, profileId, 1, new int[] { 62, 53, 32, 54, 33 });
    }
    catch (Throwable zbe) {
      // A failed read returns 0 without storing the property, so the read is tried again on the
      // next call.
      this.log.warning("[DIProvider] Could not get battery related attributes of PowerConfiguration cluster for device" + ByteUtils.bytesToHexString(zbDevice.getIEEEAddress()), zbe);

      return iHasBatterySupport;
    }
    
    if (values[0] != null) {
      iHasBatterySupport |= 1;

      // The values found are also stored as attributes, so items reading them later can use the
      // cache.
      storage.storeAttribute(ep, 1, 62, values[0]);
    }

    if (values[1] != null) {
      iHasBatterySupport |= 1;

      storage.storeAttribute(ep, 1, 53, values[1]);
    }
    
    // The first two probed attributes must both be present to count. The threshold, the second of
    // them, is stored under its own attribute id.
    if ((values[2] != null) && (values[3] != null)) {
      iHasBatterySupport |= 1;

      storage.storeAttribute(ep, 1, 54, values[3]);
    }
    if (values[4] != null) {
      iHasBatterySupport |= MASK_BATTERY_LEVEL;
    }
    
    // The mask is stored even when it is 0, so later calls return it without touching the device.
    storage.storeProperty("has.battery.support", iHasBatterySupport);

    return iHasBatterySupport;
  }

  /**
   * The result is read from the stored ColorCapabilities attribute (16394) when present, otherwise
   * from the device. For example, a reported 25 (HSV, XY and TEMP) on an endpoint without Level
   * Control becomes 25 & -4 = 24, keeping XY and TEMP. Only an IOException from the read is caught
   * here.
   */
  private int getColorCapabilities(ZigBeeDevice zbDevice, int ep, int profileId, Map properties)
  {
    Integer iCapabilities = null;
    
    HomeDeviceStorage storage = this.spi.getHomeDeviceStorage(zbDevice);
    iCapabilities = (Integer)storage.readStoredAttribute(ep, 768, 16394);
    if (iCapabilities != null) {
      return iCapabilities.intValue();
    }

    try
    {
      iCapabilities = (Integer)readAttributes(zbDevice, ep, profileId, 768, new int[] { 16394 })[0];
    } catch (IOException e) {
      if (this.log.getDebug()) {
        this.log.debug("[DIProvider] Could not read attributes ColorCapabilities attribute.", e);
      }
    }
    
    // properties must hold the endpoint's input cluster ids as an int array under "inputClusters".
    int[] inClusters = (int[])properties.get("inputClusters");
    boolean hasLevelControl = ByteUtils.contains(8, inClusters);

    if (iCapabilities != null) {
      int capabilities = iCapabilities.intValue();
      if (!hasLevelControl) {
        // hue/saturation modes need the Level Control cluster
        capabilities &= -4;
        iCapabilities = Integer.valueOf(capabilities);
      }
    } else {
      iCapabilities = Integer.valueOf(0);
    }
    // The value is zero here when the read failed, reported nothing, or lost all its bits to the
    // Level Control masking.
    if (iCapabilities.intValue() == 0)
    {
      // derive the capabilities from the supported color attributes
      boolean[] supported = isAttributesSupported(zbDevice, ep, profileId, 768, false, new int[] { 0, 16384, 3, 7 });

      int capabilities = 0;
      // The first two probed attributes count only with Level Control. That matches the masking
      // above, so the HSV and EHSV bits never appear without it.
      if (hasLevelControl) {
        if (supported[0]) {
          capabilities |= COLOR_CAPABILITY_HSV;
        }
        if (supported[1]) {
          capabilities |= COLOR_CAPABILITY_HSV;
          capabilities |= COLOR_CAPABILITY_EHSV;
        }
      }
      if (supported[2]) {
        capabilities |= COLOR_CAPABILITY_XY;
      }
      if (supported[3]) {
        capabilities |= COLOR_CAPABILITY_TEMP;
      }
      iCapabilities = Integer.valueOf(capabilities);
    }

    // The final value is stored, so the next call for this endpoint returns at the first storage
    // check.
    storage.storeAttribute(ep, 768, 16394, iCapabilities);

    return iCapabilities.intValue();
  }

  /**
   * Each setpoint's support is cached as a Boolean stored property per endpoint and attribute. If
   * either one is missing, both attributes 17 and 18 of cluster 513 are read with profile 260.
   * Status 134 stores false and status 0 stores true; any other status throws and is logged, and
   * then no Setpoint is added at all. A cooling result stored before a heating failure stays
   * stored.
   */
  private void setThermostatSetpoints(ZigBeeDevice device, int endpoint, List dThermostat, Map properties)
  {
    HomeDeviceStorage storage = this.spi.getHomeDeviceStorage(device);
    String cName = getSetpointStatusDB(endpoint, 17);
    Boolean cStatus = (Boolean)storage.readStoredProperty(cName);
    String hName = getSetpointStatusDB(endpoint, 18);
    Boolean hStatus = (Boolean)storage.readStoredProperty(hName);
    if ((cStatus == null) || (hStatus == null)) {
      try {
        AttributeStatusRecord[] records = ZCLGeneralCommandsUtils.readAttributes(this.spi.getZCLMetaDataService(), device, endpoint, 260, 513, new int[] { 17, 18 });

        AttributeStatusRecord cooling = records[0];
        if (cooling.getStatus() == 134) {
          cStatus = Boolean.FALSE;
          storage.storeProperty(cName, cStatus);
        } else if (cooling.getStatus() == 0) {
          cStatus = Boolean.TRUE;
          storage.storeProperty(cName, cStatus);
        }
        else {
          throw new ZigBeeException("Could not obtain ThermostatCluster#OCCUPIED_COOLING_SETPOINT attribute: " + cooling.getStatus());
        }

        AttributeStatusRecord heating = records[1];
        if (heating.getStatus() == 134) {
          hStatus = Boolean.FALSE;
          storage.storeProperty(hName, hStatus);
        } else if (heating.getStatus() == 0) {
          hStatus = Boolean.TRUE;
          storage.storeProperty(hName, hStatus);
        }
        else {
          throw new ZigBeeException("Could not obtain ThermostatCluster#OCCUPIED_HEATING_SETPOINT attribute: " + heating.getStatus());
        }
      }
      catch (ZigBeeException zbe) {
        this.log.error("[DIProvider] Could not read Thermostat Setpoint Attributes!", zbe);
        return;
      }
    }
    if (cStatus.booleanValue()) {
      dThermostat.add(dcm("com.zalnoren.mbs.services.da.items.Setpoint", "cooling", properties));
    }
    if (hStatus.booleanValue())
      dThermostat.add(dcm("com.zalnoren.mbs.services.da.items.Setpoint", "heating", properties));
  }

  /**
   * For example, endpoint 1 and attribute 17 give "ThermostatSetpoint#1#17".
   */
  private static String getSetpointStatusDB(int endpoint, int attributeId)
  {
    return "ThermostatSetpoint#" + endpoint + "#" + attributeId;
  }

  /**
   * Returns one value per requested id in request order. Stored attributes are taken from storage,
   * and only the missing ones are read from the device in a single request. A 134 status stores
   * null, so later calls return null without re-reading. Other non-zero statuses are neither
   * stored nor returned, so those attributes are read again next time.
   */
  private Object[] readAttributesStorage(ZigBeeDevice zbDevice, int ep, int profileId, int clusterId, int... aids)
    throws IOException
  {
    String sClusterId = toString(new int[] { clusterId });
    Object[] ret = new Object[aids.length];
    HomeDeviceStorage storage = this.spi.getHomeDeviceStorage(zbDevice);
    List ids = new ArrayList();
    for (int i = 0; i < aids.length; i++) {
      int aid = aids[i];
      if (storage.hasStoredAttribute(ep, clusterId, aid)) {
        ret[i] = storage.readStoredAttribute(ep, clusterId, aid);
        if (this.log.getDebug())
          this.log.debug("[DIProvider] Load stored: attribute " + toString(new int[] { aid }) + ", cluster " + sClusterId, null);
      }
      else {
        ids.add(Integer.valueOf(aid));
        if (this.log.getDebug()) {
          this.log.debug("[DIProvider] Reading: attribute " + toString(new int[] { aid }) + ", cluster " + sClusterId, null);
        }
      }
    }
    if (ids.isEmpty()) {
      return ret;
    }
    
    int ln = ids.size();
    int[] attribs = new int[ln];
    for (int i = 0; i < ln; i++) {
      attribs[i] = ((Integer)ids.get(i)).intValue();
    }

    AttributeStatusRecord[] records = null;
    try {
      records = ZCLGeneralCommandsUtils.readAttributes(this.spi.getZCLMetaDataService(), zbDevice, ep, profileId, clusterId, attribs);
    }
    catch (ZigBeeException zbe) {
      // A failed device read is wrapped in an IOException naming all requested attributes,
      // including those already taken from storage.
      throw ((IOException)new IOException("Could not obtain: attributes " + toString(aids) + ", cluster " + sClusterId).initCause(zbe));
    }

    for (int i = 0; i < ln; i++) {
      int attributeId = attribs[i];
      AttributeStatusRecord record = records[i];

      if (record != null) {
        // 134: attribute not supported, remembered as null
        if (record.getStatus() == 134) {
          storage.storeAttribute(ep, clusterId, attributeId, null);
        }
        else if (record.getStatus() == 0) {
          // Only the uncached subset was sent, so findIn maps the attribute id back to its
          // position in aids. For example, with aids {62, 53} and only 53 uncached, record 0 goes
          // to ret[1].
          ret[findIn(attributeId, aids)] = record.getAttributeValue();

          storage.storeAttribute(ep, clusterId, attributeId, record.getAttributeValue());
        }
      }
    }
    
    return ret;
  }

  /**
   * Returns the first index of id in ids, or -1 if it is absent.
   */
  private int findIn(int id, int[] ids) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Uncached read: each record with status 0 fills the same position in the result, and every
   * other position stays null. Records are indexed like aids, so the result lines up with the
   * request.
   */
  private Object[] readAttributes(ZigBeeDevice zbDevice, int ep, int profileId, int clusterId, int... aids)
    throws IOException
  {
    String sClusterId = toString(new int[] { clusterId });
    Object[] values = new Object[aids.length];
    try {
      AttributeStatusRecord[] records = ZCLGeneralCommandsUtils.readAttributes(this.spi.getZCLMetaDataService(), zbDevice, ep, profileId, clusterId, aids);

      for (int i = 0; i < records.length; i++) {
        AttributeStatusRecord record = records[i];
        if (record.getStatus() == 0) {
          values[i] = record.getAttributeValue();
        }
      }
      return values;
    }
    catch (ZigBeeException zbe)
    {
      throw ((IOException)new IOException("Could not read: attributes " + toString(aids) + ", cluster " + sClusterId).initCause(zbe));
    }
  }

  private boolean isAttributeSupported(ZigBeeDevice zbDevice, int ep, int profileId, int clusterId, int aid)
  {
    return isAttributesSupported(zbDevice, ep, profileId, clusterId, true, new int[] { aid })[0];
  }

  /**
   * An attribute counts as supported when its read value is non-null. store chooses the caching
   * reader over the direct one. An IOException leaves every entry false, so a failed read looks
   * the same as no support.
   */
  private boolean[] isAttributesSupported(ZigBeeDevice zbDevice, int ep, int profileId, int clusterId, boolean store, int... aids)
  {
    boolean[] supported = new boolean[aids.length];
    try {
      Object[] values = store ? readAttributesStorage(zbDevice, ep, profileId, clusterId, aids) : readAttributes(zbDevice, ep, profileId, clusterId, aids);

      for (int i = 0; i < values.length; i++) {
        supported[i] = values[i] != null;
        if (this.log.getDebug())
          this.log.debug("[DIProvider] Is attribute " + toString(new int[] { aids[i] }) + ", cluster " + toString(new int[] { clusterId }) + " supported: " + supported[i], null);
      }
    }
    catch (IOException e) {
    }
    return supported;
  }

  /**
   * Looks the metadata service up on every call. A missing service, an unknown profile or a
   * non-public one all give false, which makes getDeviceClassMatch return the null match.
   */
  private boolean isPublicProfile(int profileId)
  {
    ServiceReference zclMetaDataServiceRef = this.bc.getServiceReference(ZCLMetaDataService.class.getName());
    if (zclMetaDataServiceRef != null) {
      ZCLMetaDataService zclMetaDataService = (ZCLMetaDataService)this.bc.getService(zclMetaDataServiceRef);
      if (zclMetaDataService != null) {
        ProfileDescription profile = zclMetaDataService.getProfileDescription(profileId);
        return (profile != null) && (profile.isPublic());
      }
    }
    return false;
  }

  /**
   * Clusters without a clusterType property, or with any value other than "client", are treated as
   * server clusters.
   */
  private boolean isClientCluster(Map properties) {
    return "client".equals(properties.get("clusterType"));
  }

  /**
   * Each id is formatted by ByteUtils.toHexString behind a leading comma, then the first comma is
   * replaced by '[' and ']' is appended. For example, two ids give "[a,b]" with a and b in that
   * hex form. Null or empty input gives "".
   */
  private String toString(int... aids) {
    if ((aids == null) || (aids.length == 0)) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int aid : aids) {
      sb.append(',').append(ByteUtils.toHexString(aid, 4, true));
    }
    sb.setCharAt(0, '[');
    return sb.append(']').toString();
  }

  /**
   * Every mask must be fully present in value. For example, isSet(9, 1, 8) is true while isSet(8,
   * 1, 8) is false; with no masks the result is true.
   */
  private boolean isSet(int value, int... masks) {
    for (int mask : masks) {
      if ((value & mask) != mask) {
        return false;
      }
    }
    return true;
  }

  /**
   * Wraps one dcm result; with a null class this is the score-0 match used when nothing applies.
   */
  private DeviceClassMatch[] dcms(String deviceClass, Map properties)
  {
    return new DeviceClassMatch[] { dcm(deviceClass, properties) };
  }

  private DeviceClassMatch dcm(String name, Map properties) {
    return dcm(name, null, properties);
  }

  /**
   * The score is 1 for a named class and 0 for a null name; the properties map is passed on to the
   * match.
   */
  private DeviceClassMatch dcm(String name, String type, Map properties) {
    return new DeviceClassMatch(name, type, name == null ? 0 : 1, properties);
  }

  /**
   * Like dcm with score 1, but also sets targetDeviceId to "root" in the match properties; used
   * for the coordinator's root items and for power save.
   */
  private DeviceClassMatch dcmr(String name, Map properties) {
    DeviceClassMatch match = new DeviceClassMatch(name, null, 1, properties);
    match.getMatchProperties().put("targetDeviceId", "root");
    return match;
  }
}
