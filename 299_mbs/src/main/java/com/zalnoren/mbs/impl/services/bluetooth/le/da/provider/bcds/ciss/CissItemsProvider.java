/*
 * An OSGi component that tells the BLE device-class framework which services and item classes it
 * supports, and builds device-class objects for a device's Event Detection and I40 GATT services.
 * A device is accepted when its UUID list contains the battery service UUID; any other device gets
 * empty sets. Each call to createDeviceClassObjects builds objects for one service and stores the
 * detectors and sensors in maps keyed by device address. The change callbacks fan each incoming
 * value out to every stored object under every address, and disconnected drops one address from
 * all three maps. Each I40 service object is given whatever timer is bound when it is created.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.EventDetectionService;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.I40Service;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EnvironmentalData;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionConfiguration;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionNotification;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.InertialData;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.util.timer.Timer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(property = {"service.pid=" + CissItemsProvider.LOG_PID }, configurationPid = CissItemsProvider.LOG_PID, service = { BleDeviceClassProvider.class })
public class CissItemsProvider implements BleDeviceClassProvider {

  static final String LOG_PID = "mbs.bluetooth.le.da.items.provider.bcds.ciss";
  static final Logger LOG = LoggerFactory.getLogger(LOG_PID);

  // Holds "7700" and "7500". The supported-services getters return this same set instance, not a
  // copy.
  final Set<String> services = new HashSet<>();

  final Set<Class<? extends FunctionalItem>> items = new HashSet<>();

  // Concurrent maps keyed by device address, each holding one list per device. A later put for the
  // same address replaces the earlier list, so only the latest creation receives callbacks.
  final Map<String, List<EventDetectionNotificationDetector>> detectors = new ConcurrentHashMap<>();
  final Map<String, List<SensorDC>> sensors = new ConcurrentHashMap<>();
  final Map<String, List<SensorDC3D>> sensors3D = new ConcurrentHashMap<>();
  
  // The Bluetooth 16-bit Battery Service UUID 180F, written in the full 128-bit base-UUID form.
  static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
  
  // Set through the mandatory reference and cleared on unbind. An I40 service object created after
  // unbinding receives null.
  private Timer timer;
   
  public CissItemsProvider() {
    services.add("7700");
    services.add("7500");
    
    items.add(EventDetectionService.class);
    items.add(Detector.class);
    items.add(I40Service.class);
    items.add(Sensor.class);
  }
  
  @Reference
  void setTimer(Timer timer) {
    this.timer = timer;
  }

  void unsetTimer(Timer timer) {
    this.timer = null;
  }

  private static boolean containsUUID(String[] uuids, String uuid) {
    // A null UUID array means no match. Otherwise the comparison is an exact, case-sensitive
    // string match.
    if (uuids == null) {
      return false;
    }
    List<String> list = Arrays.asList(uuids);
    return list.contains(uuid);
  }
  
  // BleDeviceClassProvider methods
  
  @Override
  public String getProviderId() {
    return "BCDS.CISS";
  }

  @Override
  public Set<String> getSupportedBleServices() {
    return services;
  }
  
  @Override
  public Set<String> getSupportedBleServices(BluetoothLEDevice bleDevice) {
    // A CISS device gets the shared set. Any other device gets a fresh empty set on each call.
    if (isCISSDevice(bleDevice))
      return services;
    else
      return new HashSet<>();
  }

  @Override
  public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
    return items;
  }
  
  @Override
  public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses(BluetoothLEDevice bleDevice) {
    if (isCISSDevice(bleDevice))
      return items;
    else
      return new HashSet<>();
  }

  @Override
  public BleDcSpi[] createDeviceClassObjects(BluetoothLEDevice bleDevice, GattService bleService, Class<? extends FunctionalItem> dcClass) throws IllegalArgumentException {
    // Used as the key for all three maps, so objects from both services of one device group under
    // the same address.
    String address = bleDevice.getAddress();
    List<BleDcSpi> dcos = new LinkedList<>();
    com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionService edService;
    com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service i40s;
    // Chooses the build path by the runtime type of the GATT service. A service of neither type
    // yields an empty array.
    if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionService) {
      edService = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionService) bleService;
      EventDetectionConfigurationCharacteristic configChar = edService.getEventDetectionConfigurationCharacteristic();
      EventDetectionNotificationCharacteristic notificationChar = edService.getEventDetectionNotificationCharacteristic();
      EventDetectionConfiguration config = null;
      List<EventDetectionNotificationDetector> detectors = new LinkedList<>();
      try {
        // read configuration, characteristic mandatory
        config = configChar.getEventDetectionConfiguration();

        LOG.debug("EventDetectionConfiguration for {} : {}", address, config);
        // Creates eight detectors, one per sensor type, all sharing the same notification
        // characteristic. Each is added to both dcos and the local list.
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.ACCELEROMETER);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.GYROSCOPE);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.MAGNETOMETER);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.TEMPERATURE);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.HUMIDITY);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.PRESSURE);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.ILLUMINANCE);
        createDetector(edService, notificationChar, dcos, detectors, AbstractSensor.SensorType.NOISE_LEVEL);

        // Added after the detectors, so a successful call returns the eight detectors followed by
        // the service object.
        dcos.add(new EventDetectionServiceImpl(configChar, notificationChar, config));

        // Stored only after every detector was built, replacing any earlier list for this address.
        this.detectors.put(address, detectors);
      }
      catch (GattException e) {
        LOG.warn("Error reading Event Detection Configuration Characteristic {}", bleDevice.getAddress(), e);
      }
    }
    else if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service) {
      // Any Throwable in this block is logged and swallowed. Objects already added to dcos are
      // still returned, while the maps may be only partly updated. For example, a failure during
      // createSensor3D leaves the environmental list stored but no inertial list.
      try {
        i40s = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service) bleService;
        EnvironmentalDataCharacteristic envChar = i40s.getEnvironmentalDataCharacteristic();
        // Reads the characteristic only to log its value. A read failure still aborts the whole
        // block before any object is created.
        LOG.debug("EnvironmentalDataCharacteristic for {} : {}", address, envChar.getEnvironmentalData());
        
        InertialDataCharacteristic inertialChar = i40s.getInertialDataCharacteristic();
        LOG.debug("InertialDataCharacteristic for {} : {}", address, inertialChar.getInertialData());
        
        // On success the array holds the service object, the five environmental sensors and the
        // three inertial sensors: nine entries in that order.
        dcos.add(new I40ServiceImpl(i40s, timer));

        List<SensorDC> sensors = new LinkedList<>();
        // environmental data
        createSensor(i40s, envChar, dcos, sensors, AbstractSensor.SensorType.TEMPERATURE);
        createSensor(i40s, envChar, dcos, sensors, AbstractSensor.SensorType.HUMIDITY);
        createSensor(i40s, envChar, dcos, sensors, AbstractSensor.SensorType.ILLUMINANCE);
        createSensor(i40s, envChar, dcos, sensors, AbstractSensor.SensorType.PRESSURE);
        createSensor(i40s, envChar, dcos, sensors, AbstractSensor.SensorType.NOISE_LEVEL);
        
        this.sensors.put(address, sensors);
        
        List<SensorDC3D> sensors3D = new LinkedList<>();
        // inertial data
        createSensor3D(i40s, inertialChar, dcos, sensors3D, AbstractSensor.SensorType.ACCELEROMETER);
        createSensor3D(i40s, inertialChar, dcos, sensors3D, AbstractSensor.SensorType.GYROSCOPE);
        createSensor3D(i40s, inertialChar, dcos, sensors3D, AbstractSensor.SensorType.MAGNETOMETER);
        
        this.sensors3D.put(address, sensors3D);
      }  catch (Throwable t) {
        LOG.error("CISS items provider I40 service error ", t);
      }
    }
    LOG.debug("Created DC SPIs for {} / {} : {}", bleService, dcClass, dcos);
    // The array is sized from the list, so its length always equals the number of objects created.
    return dcos.toArray(new BleDcSpi[dcos.size()]);
  }

  // The same detector instance goes into both lists. That is how notifications later reach the
  // objects the framework holds.
  void createDetector(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionService edService, EventDetectionNotificationCharacteristic notificationChar, List<BleDcSpi> dcos, List<EventDetectionNotificationDetector> detectors, AbstractSensor.SensorType type) {
    EventDetectionNotificationDetector detector = new EventDetectionNotificationDetector(edService, notificationChar, type); 
    dcos.add(detector);
    detectors.add(detector);
  }

  // The sensor is shared between the returned array and the per-address list used for
  // environmental updates.
  void createSensor(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service i40s, EnvironmentalDataCharacteristic envChar, List<BleDcSpi> dcos, List<SensorDC> sensors, AbstractSensor.SensorType type) {
    SensorDC sensor = new SensorDC(i40s, envChar, type); 
    sensors.add(sensor);
    dcos.add(sensor);
  }
  
  // Same pattern as createSensor, but for three-axis inertial sensors, which are fed by
  // inertialDataChanged.
  void createSensor3D(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service i40s, InertialDataCharacteristic inertialChar, List<BleDcSpi> dcos, List<SensorDC3D> sensors3D, AbstractSensor.SensorType type) {
    SensorDC3D sensor = new SensorDC3D(i40s, inertialChar, type); 
    sensors3D.add(sensor);
    dcos.add(sensor);
  }
  
  void eventNotificationChanged(EventDetectionNotification notification) {
    LOG.debug("EventDetectionNotification received {}", notification );
    
    // The notification carries no address, so it is applied to every detector of every registered
    // device.
    detectors.forEach((key, detectorList) -> 
        detectorList.forEach(detector -> detector.modified(notification)));
    
  }
  
  void disconnected(String address) {
    // After removal, later data callbacks no longer reach this device's objects.
    detectors.remove(address);
    sensors.remove(address);
    sensors3D.remove(address);
  }
  
  public void inertialDataChanged(InertialData inertialData) {
    LOG.debug("InertialData received {}", inertialData );
    
    // Walks every address, so each inertial sample is passed to every three-axis sensor held in
    // the map.
    sensors3D.forEach((key, sensorList) -> 
        sensorList.forEach(sensor -> sensor.inertialUpdated(inertialData)));
  }
  
  public void envDataChanged(EnvironmentalData environmentalData) {
    LOG.debug("EnvironmentalData received {}", environmentalData );
    
    // Walks every address, so each environmental sample is passed to every environmental sensor
    // held in the map.
    sensors.forEach((key, sensorList) -> 
        sensorList.forEach(sensor -> sensor.envUpdated(environmentalData)));
  }
  
  private static boolean isCISSDevice(BluetoothLEDevice device) {
    // Relies on containsUUID, so a null UUID array counts as not a CISS device.
    String[] uuids = device.getUuids();
    // a CISS device is recognized by the battery service UUID
    return containsUUID(uuids, BATTERY_SERVICE_UUID);
  }
}
