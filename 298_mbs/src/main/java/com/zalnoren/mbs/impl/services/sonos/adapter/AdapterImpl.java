/*
 * Translates Sonos driver events into calls on the home device admin SPI. Setting a non-null admin
 * creates and announces the group manager device, subscribes to the driver, and then scans the
 * devices already known on a pool thread. Later, device-added events create SingleDeviceImpl
 * entries asynchronously, removals drop them synchronously, and other events are looked up by
 * device id and dispatched by service type to property-change notifications on the device's
 * control items. The id-to-device map is shared between the event thread and pool threads and is
 * guarded by one lock object. Adding or removing devices through the admin is rejected.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.SonosEventDeviceListener;
import com.zalnoren.mbs.services.sonos.SonosManager;
import com.zalnoren.mbs.services.sonos.modulus.SonosServices;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterImpl implements HomeProtocolAdapter, SonosEventDeviceListener {

 /**
  * Built once in the constructor from the bundle context and returned unchanged by getInfo.
  */
 private final ProtocolAdapterInfo pai;

 /**
  * Null until the admin is set. Each SingleDeviceImpl receives the value current at its creation.
  */
 private HomeDeviceAdminSpi homeDeviceAdminSpi;

 private SonosManager driverManager;

 /**
  * Every read and write of idToDeviceSpi in this class holds this monitor.
  */
 private Object lock = new Object();

 private static final String MODULE = "[SonosAdapter]";
 private static final Logger logger = LoggerFactory.getLogger(AdapterImpl.class.getName());

 private GroupManagerDeviceImpl groupManager;
 /**
  * Keyed by SonosDevice.getDeviceId(). Event dispatch looks up entries with the deviceId argument
  * it receives.
  */
 private Map<String, SingleDeviceImpl> idToDeviceSpi;

 public AdapterImpl(final BundleContext context, SonosManager sonosManager) {
  this.driverManager = sonosManager;
  idToDeviceSpi = new HashMap<String, SingleDeviceImpl>();
  pai = new ProtocolAdapterInfoImpl(context);
 }

 public ProtocolAdapterInfo getInfo() {
  return pai;
 }

 public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi homeDeviceAdminSpi) {
  this.homeDeviceAdminSpi = homeDeviceAdminSpi;
  // A null admin only empties the device map under the lock. The group manager and the listener
  // registration are handled by dispose.
  if (homeDeviceAdminSpi != null) {
   logger.info("[SonosAdapter][setHomeDeviceAdminSpi] HDM Admin Spi added");
   groupManager = new GroupManagerDeviceImpl(this, driverManager, homeDeviceAdminSpi,
     SonosType.GROUP_MANAGER);
   // The group manager is announced before the driver listener is added. The listener is added
   // before the scan, so devices appearing during the scan are also reported. addSonosDevice
   // deduplicates by id, so a device seen by both paths is created once.
   groupManager.notifyHDMAdminSpiDeviceAdded();
   driverManager.addDeviceListener(this);
   initAvailableSonosDevices();
  } else {
   synchronized (lock) {
    idToDeviceSpi.clear();
   }
   logger.info(
     "[SonosAdapter][setHomeDeviceAdminSpi] HDM Admin removed and local cach is cleared");
  }
 }

 private void initAvailableSonosDevices() {
  // The group manager is initialised before any single devices are added, both on the same pool
  // thread.
  executeAsync(new Runnable() {
   @Override
   public void run() {
    // for each device create an appropriate spi of the Admin.
    groupManager.init();
    Set<SonosDevice> allDevices = driverManager.getAllDevices();
    for (SonosDevice sonosDevice : allDevices) {
     // A null group UID creates an ungrouped device and leaves an already known device unchanged.
     addSonosDevice(sonosDevice, null);
    }
   }
  }, MODULE + " [initAvailableSonosDevices]");
 }

 /**
  * Devices come only from the Sonos driver, so adding or removing them through the admin always
  * throws.
  */
 public HomeDeviceSpi addHomeDevice(Map deviceProperties) {
  logger.debug("[SonosAdapter][addHomeDevice]");
  throw new RuntimeException("Not supported operation");
 }

 public void removeHomeDevice(HomeDeviceSpi device) {
  logger.debug("[SonosAdapter][removeHomeDevice]" + device.getUID());
  throw new RuntimeException("Not supported operation");
 }

 /**
  * Only logs the call; discovery is driven by driver events.
  */
 public void searchHomeDevices(Map searchProperties) {
  logger.debug("[SonosAdapter][searchHomeDevices]");
 }

 /**
  * Releases the resources held by the Adapter.
  */
 void dispose() {
  // Each field is nulled after release, so a second call does nothing. The device map is not
  // touched here.
  if (groupManager != null) {
   groupManager.dispose();
   groupManager = null;
  }

  if (driverManager != null) {
   driverManager.removeDeviceListener(this);
   driverManager = null;
  }
 }

 @Override
 public void notifySonosPEventDevice(final String deviceId,
   SonosServices serviceId, final Map<String, Object> map) {
  logger.debug("notifySonosPEventDevice deviceId=" + deviceId);
  logger.debug("notifySonosPEventDevice serviceId=" + serviceId);
  logger.debug("notifySonosPEventDevice map=" + map);
  // Additions run on a pool thread, while removals run on the caller's thread. Both read the
  // device from the "SonosDevice" map entry.
  switch (serviceId) {
  case DEVICE_ADDED_SERVICE:
   executeAsync(new Runnable() {
    @Override
    public void run() {
     addSonosDevice((SonosDevice) map.get("SonosDevice"),
       null);
    }
   }, MODULE + " [addSonosDevice]");
   break;
  case DEVICE_REMOVED_SERVICE:
   removeSonosDevice((SonosDevice) map.get("SonosDevice"));
   break;
  default:
   DeviceSpi deviceSpi;
   // Lookups here lock on lock, like adds and removes, so they exclude
   // each other.
   synchronized (lock) {
    deviceSpi = idToDeviceSpi.get(deviceId);
   }
   // Dispatch happens after the lock is released, so property notifications do not hold it. An
   // unknown id gives a null deviceSpi, and the handlers log a warning for it.
   handleSonosEvent(deviceSpi, serviceId, map);
   break;
  }
 }

 /**
  * Both rendering control services share one handler, which warns about missing values only for
  * the group variant. Services not listed here are ignored.
  */
 public void handleSonosEvent(final DeviceSpi deviceSpi, SonosServices serviceId,
   final Map<String, Object> map) {
  switch (serviceId) {
  case RENDERING_CONTROL_SERVICE:
  case GROUP_RENDERING_CONTROL_SERVICE:
   handleRendingControl(deviceSpi, serviceId, map);
   break;
  case PLAY_CONTROL_SERVICE:
   handlePlayControl(deviceSpi, map);
   break;
  case CURRENT_QUEUE_SERVICE:
   handleQueue(deviceSpi, map);
   break;
  case FAVORITE_PLAYLIST_SERVICE:
   handleFavourites(deviceSpi, map);
   break;
  case SAVED_PLAYLIST_SERVICE:
   handlePlaylists(deviceSpi, map);
   break;
  case DEVICE_PROPERTIES_SERVICE:
   handleDeviceProperties(deviceSpi, map);
   break;
  default:
   break;
  }
 }

 /**
  * Get-or-create under the lock. For example, calling with device "A" and null creates and
  * announces "A"; calling again with "A" and "G1" only calls groupDevice("G1") on the existing
  * entry. A new device is announced to the admin while the lock is still held.
  */
 public void addSonosDevice(SonosDevice sonosDevice, String groupUID) {
  synchronized (lock) {
   SingleDeviceImpl deviceSpi = idToDeviceSpi.get(sonosDevice.getDeviceId());
   if (deviceSpi == null) {
    deviceSpi = new SingleDeviceImpl(sonosDevice, homeDeviceAdminSpi, groupUID);
    idToDeviceSpi.put(sonosDevice.getDeviceId(), deviceSpi);
    deviceSpi.notifyHDMAdminSpiDeviceAdded();
   } else {
    if (groupUID != null) {
     deviceSpi.groupDevice(groupUID);
    }
   }
  }
 }

 /**
  * An unknown UID is ignored.
  */
 public void ungroupDevice(String deviceUID) {
  synchronized (lock) {
   SingleDeviceImpl deviceSpi = idToDeviceSpi.get(deviceUID);
   if (deviceSpi != null) {
    deviceSpi.ungroupDevice();
   }
  }
 }

 /**
  * The entry is removed before the admin is told, so later events for that id find nothing and
  * only log warnings.
  */
 private void removeSonosDevice(SonosDevice sonosDevice) {
  synchronized (lock) {
   DeviceSpi deviceSpi = idToDeviceSpi.remove(sonosDevice.getDeviceId());
   if (deviceSpi != null) {
    deviceSpi.notifyHDMAdminSpiDeviceRemoved();
   }
  }
 }

 /**
  * Acts only when the event carries a "deviceName" key. The value is cast to String.
  */
 private void handleDeviceProperties(DeviceSpi deviceSpi, Map<String, Object> map) {
  if (map.containsKey("deviceName")) {
   if (deviceSpi != null) {
    String newDeviceName = (String) map
      .get("deviceName");
    deviceSpi.deviceNameChanged(newDeviceName);
   } else {
    logger.warn("[SonosAdapter][notifyPropertyChanged] Missing deviceSpi ");
   }
  }
 }

 /**
  * The whole event map is passed as the value of the "queue" property on play control items.
  */
 private void handleQueue(DeviceSpi deviceSpi, Map<String, Object> map) {
  notifyPropertyChanged(deviceSpi, SonosControl.PLAY_CONTROL, "queue",
    map);
 }

 /**
  * The three checks are independent, so one missing value logs a warning without skipping the
  * others. Event keys are renamed here: "playState" becomes "state" and "playMode" becomes "mode".
  */
 private void handlePlayControl(DeviceSpi deviceSpi, Map<String, Object> map) {
  String propertyName = "currentTrack";
  Object propertyValue = map.get("currentTrack");
  if (propertyValue != null) {
   notifyPropertyChanged(deviceSpi, SonosControl.PLAY_CONTROL, propertyName, propertyValue);
  } else {
   logger.warn("[SonosAdapter][handlePlayControl] Missing PlayControl Current track info. Device= "+uidOf(deviceSpi));
  }

  propertyName = "state";
  propertyValue = map.get("playState");
  if (propertyValue != null) {
   notifyPropertyChanged(deviceSpi, SonosControl.PLAY_CONTROL, propertyName, propertyValue);
  } else {
   logger.warn("[SonosAdapter][handlePlayControl] Missing PlayControl State info. Device= "+uidOf(deviceSpi));
  }

  propertyName = "mode";
  propertyValue = map.get("playMode");
  if (propertyValue != null) {
   notifyPropertyChanged(deviceSpi, SonosControl.PLAY_CONTROL, propertyName, propertyValue);
  } else {
   logger.warn("[SonosAdapter][handlePlayControl] Missing PlayControl Mode info. Device= "+uidOf(deviceSpi));
  }
 }

 /** The device UID for the warnings, or null when the device is missing. */
 private static String uidOf(DeviceSpi deviceSpi) {
  return deviceSpi != null ? deviceSpi.getUID() : null;
 }

 /**
  * "Volume" and "Mute" become "volume" and "mute" on play control items. A missing value is logged
  * only for the group service and is silent for the per-player one.
  */
 private void handleRendingControl(DeviceSpi deviceSpi, SonosServices serviceId, Map<String, Object> map) {
  String propertyName = "volume";
  Object propertyValue = map.get("Volume");
  if (propertyValue != null) {
   notifyPropertyChanged(deviceSpi, SonosControl.PLAY_CONTROL, propertyName, propertyValue);
  } else {
   if (SonosServices.GROUP_RENDERING_CONTROL_SERVICE == serviceId) {
    logger.warn("[SonosAdapter][handleRendingControl] Group Volume missing. Group= "+uidOf(deviceSpi));
   }
  }

  propertyName = "mute";
  propertyValue = map.get("Mute");
  if (propertyValue != null) {
   notifyPropertyChanged(deviceSpi, SonosControl.PLAY_CONTROL, propertyName, propertyValue);
  } else {
   if (SonosServices.GROUP_RENDERING_CONTROL_SERVICE == serviceId) {
    logger.warn("[SonosAdapter][handleRendingControl] Group Mute missing. Group= "+uidOf(deviceSpi));
    
   }
  }
 }

 /**
  * The event map is not read; the property is reported with a null value.
  */
 private void handleFavourites(DeviceSpi deviceSpi, Map<String, Object> map) {
  /**
   * No data available in the map
   */
  notifyPropertyChanged(deviceSpi, SonosControl.PLAYLIST_CONTROL,
    "sonosFavourites", null);
 }

 /**
  * As with favourites, the map is ignored and the value is null.
  */
 private void handlePlaylists(DeviceSpi deviceSpi, Map<String, Object> map) {
  /**
   * No data available in the map
   */
  notifyPropertyChanged(deviceSpi, SonosControl.PLAYLIST_CONTROL,
    "sonosPlaylists", null);
 }

 /**
  * Uses the thread pool from the activator's tracker when one is available. Otherwise it starts a
  * plain thread with the same name.
  */
 private void executeAsync(Runnable runnable, String threadName) {
  final ThreadPoolManager threadPoolManager = AdapterActivator.getTPMTracker().getService();
  if (threadPoolManager != null) {
   threadPoolManager.execute(runnable, threadName);
  } else {
   new Thread(runnable, threadName).start();
  }
 }

 /**
  * Every handler funnels its notifications through here, so a missing device produces a single
  * warning per property.
  */
 private void notifyPropertyChanged(DeviceSpi deviceSpi, SonosControl sonosControl,
   String propertyName, Object propertyValue) {
  if (deviceSpi != null) {
   deviceSpi.propertyChanged(sonosControl, propertyName, propertyValue);
  } else {
   logger.warn("[SonosAdapter][notifyPropertyChanged] Missing deviceSpi ");
  }
 }

}
