/*
 * Connects KNX data links to a home device manager: it registers itself as an OSGi event handler
 * for KNX frame, connect and disconnect events and as a HomeProtocolAdapter. Each frame is matched
 * to known devices twice, by individual source address to update online status and controller
 * ownership, and by group destination address, through a cache, to dispatch read, response and
 * write handling. Shared state is the UID-to-device map, the group address cache derived from each
 * device's addresses, one controller per driver id and one lazily created ping service per data
 * link. Most notifications to the admin SPI happen only after setHomeDeviceAdminSpi has set a
 * non-null admin, which also replays every known controller and device. Outgoing frames go through
 * dataRequest, which prefers links whose controller has seen the target device.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.APCI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClass;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Home Device Manager Protocol Adapter implementation for the KNX Protocol.
 */
public final class KnxProtocolAdapter
    implements HomeProtocolAdapter, EventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(KnxProtocolAdapter.class);

  /**
   * Passed to the admin with the offline status of a device or controller; online updates pass
   * null instead.
   */
  static final HomeDeviceError ERROR_NOT_ACCESSIBLE = new HomeDeviceError(2002);

  /**
   * Package-visible; supplies the bundle context, the configurables that parse and delete devices,
   * and the security properties read by getTimeoutProperty.
   */
  final Context context;

  private final KnxProtocolAdapterInfo knxProtocolAdapterInfo;
  /**
   * The same list instance is handed to knxProtocolAdapterInfo in the constructor, so changes here
   * are visible through getInfo; every access here locks the list itself.
   */
  private final List<KnxDeviceClassProvider> deviceClassProviders;
 
  /**
   * Group address to the devices that use it, derived from KnxDeviceImpl.getAddresses; updated
   * incrementally, rebuilt after invalidation and cleared on unregister. Guarded by its own
   * monitor, and emptied lists are removed rather than kept.
   */
  private final Map<Integer, List<KnxDeviceImpl>> addressToDevicesList;
  /**
   * Keyed by device UID and holding both external and configured devices; wrapped as a
   * synchronized map because frame events, admin changes and device additions reach it from
   * different threads.
   */
  private final Map<String, KnxDeviceImpl> homeDevices;
  private final List<KnxControllerDevice> controllers;
  /**
   * One ping service per data link, created on demand by getPingService and removed and closed
   * when that link's controller disconnects or is removed.
   */
  private final Map<DataLink, P2PConnectedService> pingServices;
  /**
   * Stays null until setHomeDeviceAdminSpi supplies an admin; most notification paths check it
   * before calling.
   */
  private HomeDeviceAdminSpi hdaSpi;

  private ServiceRegistration<EventHandler> eventHandlerServReg;
  private ServiceRegistration<HomeProtocolAdapter> homeProtocolAdapterServReg;

  /**
   * At most one status update thread is kept; it is replaced or stopped only inside the adapter's
   * synchronized methods.
   */
  private KnxDeviceStatusUpdateThread deviceStatusUpdateThread = null;

  /**
   * Only builds empty state; nothing is published until register is called.
   */
  public KnxProtocolAdapter(final Context context) {
    this.context = context;

    deviceClassProviders = new ArrayList<>();
    knxProtocolAdapterInfo =
        new KnxProtocolAdapterInfo(context.getBundleContext().getBundle(),
            deviceClassProviders);

    addressToDevicesList = new HashMap<>();
    homeDevices = Collections.synchronizedMap(new HashMap<>());
    controllers = Collections.synchronizedList(new ArrayList<>(3));
    pingServices = new HashMap<>();
  }

  /**
   * Idempotent: each service is registered only when its reference is null, so repeated calls
   * never register twice. The event handler is published before the adapter service.
   */
  public void register() {
    if(eventHandlerServReg == null) {
      LOGGER.debug("[KNX][Adapter] Registering EventHandler ...");

      Hashtable<String, Object> props = new Hashtable<String, Object>(2);
      // handleEvent sends FrameEvent to frame handling and treats the other two topics as
      // controller connect or disconnect.
      props.put(
          EventConstants.EVENT_TOPIC,
          new String[] {
              "com/zalnoren/mbs/services/knx/layerData/FrameEvent",
              "com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
              "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent" });
      eventHandlerServReg =
          context.getBundleContext()
              .registerService(EventHandler.class, this, props);

      LOGGER.info("[KNX][Adapter] EventHandler is registered.");
    }

    if(homeProtocolAdapterServReg == null) {
      LOGGER.debug("[KNX][Adapter] Registering HomeProtocolAdapter ...");

      homeProtocolAdapterServReg =
          context.getBundleContext()
              .registerService(HomeProtocolAdapter.class, this, null);

      LOGGER.info("[KNX][Adapter] HomeProtocolAdapter is registered.");
    }
  }

  /**
   * Unregisters in reverse order and then clears the group address cache; devices stay in
   * homeDevices, but the cache fills again only through addHomeDevice, notifyDeviceClassAdded or
   * rebuildGroupAddressCache.
   */
  public void unregister() {
    if(homeProtocolAdapterServReg != null) {
      LOGGER.debug("[KNX][Adapter] Unregistering HomeProtocolAdapter ...");

      homeProtocolAdapterServReg.unregister();
      homeProtocolAdapterServReg = null;

      LOGGER.info("[KNX][Adapter] HomeProtocolAdapter is unregistered.");
    }

    if(eventHandlerServReg != null) {
      LOGGER.debug("[KNX][Adapter] Unregistering EventHandler ...");

      eventHandlerServReg.unregister();
      eventHandlerServReg = null;

      LOGGER.info("[KNX][Adapter] EventHandler is unregistered.");
    }

    clearGroupAddressCache();
  }

  public HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
    return hdaSpi;
  }

  public void addDeviceClassProvider(
      KnxDeviceClassProvider deviceClassProvider) {
    synchronized(deviceClassProviders) {
      deviceClassProviders.add(deviceClassProvider);
    }
  }

  public void removeDeviceClassProvider(
      KnxDeviceClassProvider deviceClassProvider, boolean isStopping) {
    synchronized(deviceClassProviders) {
      deviceClassProviders.remove(deviceClassProvider);
    }
  }

  /**
   * Case-insensitive match on the provider name; the first match in list order wins, null when
   * none matches. The argument must not be null.
   */
  public KnxDeviceClassProvider getProviderByName(String deviceClassProviderName) {
    synchronized(deviceClassProviders) {
      for(KnxDeviceClassProvider deviceClassProvider : deviceClassProviders) {
        if(deviceClassProviderName.equalsIgnoreCase(deviceClassProvider.getName())) {
          return deviceClassProvider;
        }
      }
    }

    return null;
  }

  /**
   * Matches either the exact full class name or the text after the last dot, ignoring case; for a
   * provider class "a.b.Switch", the request "switch" matches via "Switch". Providers without a
   * class are skipped, and a null argument throws from toLowerCase.
   */
  public KnxDeviceClassProvider getProviderByDeviceClass(
      String deviceClass) {
    String deviceClazz = deviceClass.toLowerCase();
    synchronized(deviceClassProviders) {
      for(KnxDeviceClassProvider deviceClassProvider : deviceClassProviders) {
        String clazz = deviceClassProvider.getDeviceClass();

        if(clazz != null) {
          if(clazz.equals(deviceClass)
              || getSimpleClass(clazz).equalsIgnoreCase(deviceClazz)) {
            return deviceClassProvider;
          }
        }
      }
    }
    return null;
  }

  /**
   * Example: "a.b.C" gives "C"; a name with no dot is returned whole.
   */
  private static final String getSimpleClass(final String clazz) {
    int dot = clazz.lastIndexOf('.');
    return dot < 0 ? clazz : clazz.substring(dot + 1);
  }

  /**
   * The manual configurable parses the properties; the device is stored and cached with notify
   * false, so the admin is not told here and the caller gets the new device back.
   */
  public HomeDeviceSpi addHomeDevice(Map<String, ?> deviceProperties) {
     KnxConfigurableManual configurable = (KnxConfigurableManual) context.getKnxConfigurable(true);
     
     KnxDeviceImpl newDevice = configurable.parseDevice(this, deviceProperties);
     
     addHomeDevice(newDevice, false);
     return newDevice;

  }

  public ProtocolAdapterInfo getInfo() {
    return knxProtocolAdapterInfo;
  }

  // Handle EventHandler

  public void handleEvent(Event event) {
    // Handling time is measured in the finally block so a warning is logged even when a handler
    // throws; anything over 10000 ms logs the last topic segment and, for frame events, the frame.
    final long start = Time.getTick();
    final String topic = event.getTopic();

    try {
      // Any topic other than FrameEvent counts as a controller event, which depends on the three
      // topics subscribed in register.
      if("com/zalnoren/mbs/services/knx/layerData/FrameEvent".equals(topic)) {
        handleFrameEvent(event);
      } else {
        handleControllerEvent(event);
      }
    } finally {
      final long time = Time.getTick() - start;
      if(time > 10000/*ms*/ && LOGGER.isWarnEnabled()) {
        LOGGER.warn(
            "[KNX][Adapter][{}] took {} ms. {}",
            new Object[] {
                topic.substring(topic.lastIndexOf('/') + 1),
                String.valueOf(time),
                "com/zalnoren/mbs/services/knx/layerData/FrameEvent".equals(topic)
                    ? event.getProperty("frame")
                    : ""});
      }
    }
  }

  /**
   * Every exception is caught and logged here so nothing propagates back to the event dispatcher;
   * the controller is looked up by the event's driver_pid and may be null.
   */
  private void handleFrameEvent(Event event) {
    try {
      KnxControllerDevice controller =
          getController((String) event.getProperty("driver_pid"));

      Object frame = event.getProperty("frame");
      if (!(frame instanceof L_Data_cEMI)) {
        LOGGER.debug("[KNX][Adapter][FrameEvent] Ignore non-L_Data_cEMI frame: {}", frame);
        return;
      }

      L_Data_cEMI eventFrame = (L_Data_cEMI)frame;

      // A connected-service frame has a non-zero source, an individual rather than group
      // destination, and at least one of the two high TPCI bits set. Such frames go to the ping
      // service of the controller's link, but only if one already exists, since one is never
      // created here.
      boolean isConnectedServiceFrame =
          eventFrame.getSource() != 0 && !eventFrame.isDAF()
              && 0 != (eventFrame.getTPCI() & 0xC0);

      if(controller != null && isConnectedServiceFrame) {
        P2PConnectedService pingService;
        synchronized(pingServices) {
          pingService = pingServices.get(controller.dco.getDataLink());
        }

        if(pingService != null) {
          pingService.handleEvent(event);
        }
      }

      Object timestampValue = event.getProperty("timestamp");
      // A missing or non-Long timestamp becomes 0.
      long timestamp = timestampValue instanceof Long ? ((Long)timestampValue).longValue() : 0L;

      int source = eventFrame.getSource();
      // Iterates a snapshot, so the containsKey check below skips devices removed after the copy
      // was taken.
      List<KnxDeviceImpl> devices = new ArrayList<>(homeDevices.values());

      // Source 0 is skipped. A device sending this frame is recorded on the controller, which
      // makes dataRequest and getConnectedDataLink prefer that link for it. Ordinary frames mark
      // it online without refresh when an admin exists; connected-service frames, or a missing
      // admin, only update its last-access time.
      if(source > 0 && devices.size() > 0) {
        for(KnxDeviceImpl knxDevice : devices) {
          if(knxDevice.getAddress() == source && homeDevices.containsKey(knxDevice.getUID())) {
            if(controller != null) {
              controller.addDevice(knxDevice);
            }

            if(hdaSpi != null && !isConnectedServiceFrame) {
              notifyHomeDeviceStatusChanged(knxDevice, true, false);
            } else {
              knxDevice.setLastAccessed();
            }
          }
        }
      }

      // Only group-addressed frames continue to per-device dispatch.
      if (!eventFrame.isDAF()) {
        return;
      }

      Integer groupAddress = new Integer(eventFrame.getDestination());
      // Gets a copy, so device handlers may change the cache while this loop runs.
      List<KnxDeviceImpl> knxDevicesList = getDevicesByGroupAddress(groupAddress);

      if(knxDevicesList != null) {
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug("[KNX][Adapter][FrameEvent] Group address {} is used in devices \"{}\"",
              toGroupAddressString(groupAddress.intValue()), knxDevicesList);
        }

        for(KnxDeviceImpl knxDevice : knxDevicesList) {
          handleKnxEvent(knxDevice, groupAddress, eventFrame, timestamp);
        }
      }
    } catch (Exception t) {
      LOGGER.error("[KNX][Adapter][FrameEvent] Error handling event {}!", event, t);
    }
  }

  /**
   * Events for unknown driver ids are ignored. A disconnect first drops the controller's learned
   * devices and its ping service, then the admin is told the controller's new status and the
   * status update thread is restarted; a connect only notifies.
   */
  private void handleControllerEvent(Event event) {
    KnxControllerDevice controller =
        getController((String) event.getProperty("driver_pid"));

    if(controller != null) {
      boolean isConnect = "com/zalnoren/mbs/services/knx/layerData/ConnectEvent".equals(event.getTopic());

      if(!isConnect) {
        handleControllerDisconnected(controller);
      }

      if(hdaSpi != null) {
        notifyHomeDeviceStatusChanged(controller, isConnect);
        notifyHomeDevicesStatusChanged(controller, isConnect);
      }
    }
  }

  private void handleControllerDisconnected(KnxControllerDevice controller) {
    // After this the controller knows no devices, so dataRequest stops preferring its link until
    // frames from those devices arrive again.
    controller.devices.clear();

    synchronized(pingServices) {
      P2PConnectedService pingService = pingServices.remove(controller.dco.getDataLink());
      if(pingService != null) {
        pingService.closeConnections();
      }
    }
  }

  // Handle HomeProtocolAdapter

  /**
   * Removes one of the devices of this adapter. Controller devices cannot be removed.
   *
   * @param device
   *          the device to be removed.
   */
  public void removeHomeDevice(HomeDeviceSpi device) {
    // Controllers are managed only through addController and removeController.
    if(device instanceof KnxControllerDevice) {
      throw new IllegalStateException("KNX Network Controller device is not allowed to be removed");
    }

    removeHomeDevice((KnxDeviceImpl)device, true);
  }

  /**
   * With isConfirmed false the device is only detached from the cache and the controllers: its map
   * entry stays for the caller's iterator to remove, and the configurable is not told. With true
   * it is removed from the map and deleted from the configurable matching its isExternal flag.
   */
  private void removeHomeDevice(KnxDeviceImpl knxDevice, boolean isConfirmed) {
    removeDeviceFromGroupAddressCache(knxDevice.getAddresses(), knxDevice);

    knxDevice.handleDeviceRemoved();

    if(isConfirmed) {
      homeDevices.remove(knxDevice.getUID());
    }

    synchronized(controllers) {
      for(KnxControllerDevice controllerDevice : controllers) {
        controllerDevice.removeDevice(knxDevice);
      }
    }

    if(isConfirmed) {
      context.getKnxConfigurable(knxDevice.isExternal).deviceDeleted(knxDevice);
    }
  }

  /**
   * Device search is not supported by this adapter.
   *
   * @param searchProperties
   *          the search criteria.
   */
  public void searchHomeDevices(Map<String, String> searchProperties) {
    throw new RuntimeException("Not supported operation");
  }

  /**
   * Sets or clears the HomeDeviceAdminSpi used to report devices.
   *
   * @param spi
   *          an instance of HomeDeviceAdminSpi interface, or null when it is removed.
   */
  public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi spi) {
    // Set before the replay below so the notify helpers can use it.
    hdaSpi = spi;

    if(spi != null) {
      LOGGER.info("[KNX][Adapter] Home Device Admin Spi added.");

      // Replays controllers first, then parent devices, then child devices, so the admin learns
      // about parents before their children; only parents are pinged.
      synchronized(controllers) {
        for(KnxControllerDevice controllerDevice : controllers) {
          notifyHomeDeviceAdded(controllerDevice);
        }
      }

      List<KnxDeviceImpl> parentDevices = null,
          childDevices = null;

      for(KnxDeviceImpl knxDevice : homeDevices.values()) {
        if(knxDevice.getParentUID() == null) {
          knxDevice.ping();

          if(parentDevices == null) {
            parentDevices = new ArrayList<>();
          }
          parentDevices.add(knxDevice);
        } else {
          if(childDevices == null) {
            childDevices = new ArrayList<>(2);
          }
          childDevices.add(knxDevice);
        }
      }

      if(parentDevices != null) {
        for(KnxDeviceImpl knxDevice : parentDevices) {
          notifyHomeDeviceAdded(knxDevice);
        }
      }

      if(childDevices != null) {
        for(KnxDeviceImpl knxDevice : childDevices) {
          notifyHomeDeviceAdded(knxDevice);
        }
      }
    } else {
      LOGGER.info("[KNX][Adapter] Home Device Admin Spi removed.");

      // The status thread is stopped, then external devices are detached without confirmation and
      // dropped through the iterator; non-external devices stay for the next admin.
      stopHomeDevicesStatusUpdate();

      for(Iterator<Map.Entry<String, KnxDeviceImpl>> iterator = homeDevices.entrySet().iterator(); iterator.hasNext();) {
        KnxDeviceImpl knxDevice = iterator.next().getValue();

        // Remove all external devices
        if(knxDevice.isExternal) {
          removeHomeDevice(knxDevice, false);
          iterator.remove();
        }
      }
    }
  }

  /**
   * APCI 0 is handled as a read. Otherwise the mask 0x03C0 keeps the service bits and drops low
   * data bits, so 0x81 becomes 0x80 and is handled as a write, while 0x40 is a response. Other
   * services are logged and ignored. Exceptions are caught for each device so one failing device
   * does not stop the rest.
   */
  private static void handleKnxEvent(
      KnxDeviceImpl knxDevice, Integer address, L_Data_cEMI eventFrame, long timestamp) {
    try {
      int apci = eventFrame.getAPCI();
      if (apci == 0) {
        knxDevice.handleReadEvent(address, eventFrame, timestamp);
      } else {
        apci &= 0x03C0;

        switch (apci) {
        case 0x40:
          knxDevice.handleResponseEvent(address, eventFrame, timestamp);
          break;
        case 0x80:
          knxDevice.handleWriteEvent(address, eventFrame, timestamp);
          break;
        default:
          if(LOGGER.isWarnEnabled()) {
            LOGGER.warn(
                "[KNX][Adapter][FrameEvent] Ignore APCI {}!", APCI.asString(eventFrame.getAPCI()));
          }
          break;
        }
      }
    } catch (Exception t) {
      LOGGER.error(
          "[KNX][Adapter][FrameEvent] Error handling frame {} for device {}!",
          new Object[]{eventFrame, knxDevice, t});
    }
  }

  /**
   * Returns null for an unknown UID.
   */
  KnxDevice getKnxDevice(String uid) {
    return homeDevices.get(uid);
  }

  /**
   * A device with an existing UID replaces the old map entry. The admin is told only when notify
   * is true and an admin is set, and a parent device is pinged before that.
   */
  void addHomeDevice(KnxDeviceImpl newDevice, boolean notify) {
    homeDevices.put(newDevice.getUID(), newDevice);
    addDeviceToGroupAddressCache(newDevice.getAddresses(), newDevice);

    if(notify && hdaSpi != null){
    	if(newDevice.getParentUID() == null) {
    		newDevice.ping();
    	}
    	notifyHomeDeviceAdded(newDevice);
    }
  }

  /**
   * Removes all non-external devices and reports their removal to the HomeDeviceAdminSpi.
   */
  void invalidateHomeDevices() {
    // Read once so the whole loop uses one admin reference; without an admin nothing is removed. A
    // failed removal notice is logged and the device is still dropped.
    HomeDeviceAdminSpi admin = hdaSpi;
    if(admin != null) {
      boolean isModified = false;

      for(Iterator<Map.Entry<String, KnxDeviceImpl>> iterator = homeDevices.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<String, KnxDeviceImpl> entry = iterator.next();
        KnxDeviceImpl device = entry.getValue();

        if(!device.isExternal) {
          isModified = true;
          try {
            admin.homeDeviceRemoved(device);
          } catch (Exception e) {
            LOGGER.error("[KNX][Adapter][Invalidate] Error removing device {}.", device, e);
          }

          iterator.remove();
        }
      }

      // The cache is rebuilt from the remaining devices once, instead of removing addresses device
      // by device.
      if(isModified) {
        rebuildGroupAddressCache();
      }
    }
  }

  /**
   * With an admin, the controller is reported and the status update thread is restarted.
   */
  public void addController(String driverId, DataLink driver) {
    KnxControllerDevice controller = new KnxControllerDevice(driverId, driver, this);
    controllers.add(controller);

    if(hdaSpi != null) {
      notifyHomeDeviceAdded(controller);

      notifyHomeDevicesStatusChanged(controller, driver.isConnected());
    }
  }

  /**
   * Unknown ids do nothing. The admin is told of the removal, the status update restarts only when
   * not stopping, and the controller's learned devices and ping service are always dropped last.
   */
  public void removeController(String driverId, boolean isStopping) {
    KnxControllerDevice controller = getController(driverId);

    if(controller != null) {
      controllers.remove(controller);

      if(hdaSpi != null) {
        try {
          hdaSpi.homeDeviceRemoved(controller);
        } catch (Exception e) {
          LOGGER.error("[KNX][Adapter] Error removing controller device {}.", controller.getUID(), e);
        }

        if(!isStopping) {
          notifyHomeDevicesStatusChanged(controller, false);
        }
      }

      handleControllerDisconnected(controller);
    }
  }

  /**
   * Failures are logged with the device's kind: controller, parent or child.
   */
  private void notifyHomeDeviceAdded(HomeDeviceSpi device) {
    try {
      hdaSpi.homeDeviceAdded(device);
    } catch (Exception e) {
      String deviceType = device instanceof KnxControllerDevice ? "controller" :
          device.getParentUID() == null ? "parent" : "child";
      LOGGER.error("[KNX][Adapter][DeviceAdded] Error adding new {} device {}.",
          new Object[]{deviceType, device.getUID(), e});
    }
  }

  /**
   * Status 2 is sent when online and 1 with ERROR_NOT_ACCESSIBLE when offline; refresh is never
   * requested for a controller.
   */
  private void notifyHomeDeviceStatusChanged(KnxControllerDevice controller, final boolean isOnline) {
    try {
      hdaSpi.homeDeviceStatusChanged(
          controller, isOnline ? 2 : 1,
              isOnline ? null : ERROR_NOT_ACCESSIBLE, false);
    } catch (Exception e) {
      LOGGER.error("[KNX][Adapter][StatusChanged] Error changing status of controller device {} to {}.",
          new Object[]{controller.getUID(), isOnline ? "ONLINE" : "OFFLINE", e});
    }
  }

  /**
   * Refresh is requested only for an online change. The admin is called only when setOnline
   * returns true, and the same update is applied to each child UID found in homeDevices; missing
   * children are skipped and each failure is logged on its own.
   */
  void notifyHomeDeviceStatusChanged(KnxDeviceImpl device, final boolean isOnline, boolean hasToRefresh) {
    hasToRefresh = hasToRefresh && isOnline;

    try {
      if(device.setOnline(isOnline)) {
        hdaSpi.homeDeviceStatusChanged(
            device, isOnline ? 2 : 1,
                isOnline ? null : ERROR_NOT_ACCESSIBLE, hasToRefresh);
      }
    } catch (Exception e) {
      LOGGER.error("[KNX][Adapter][StatusChanged] Error changing status of device {} to {}.",
          new Object[]{device.getUID(), isOnline ? "ONLINE" : "OFFLINE", e});
    }

    String[] children = device.getChildUIDs();

    if(children != null) {
      for(String childUid : children) {
        KnxDeviceImpl child = homeDevices.get(childUid);
        if(child != null) {
          try {
            if(child.setOnline(isOnline)) {
              hdaSpi.homeDeviceStatusChanged(
                  child, isOnline ? 2 : 1,
                      isOnline ? null : ERROR_NOT_ACCESSIBLE, hasToRefresh);
            }
          } catch (Exception e) {
            LOGGER.error("[KNX][Adapter][StatusChanged] Error changing status of device {} to {}.",
                new Object[]{child.getUID(), isOnline ? "ONLINE" : "OFFLINE", e});
          }
        }
      }
    }
  }

  /**
   * Synchronized on the adapter with stopHomeDevicesStatusUpdate, so a running thread is stopped
   * before a new one is started, and none starts without an admin.
   */
  private synchronized void notifyHomeDevicesStatusChanged(KnxControllerDevice controller, final boolean isOnline) {
    stopHomeDevicesStatusUpdate();

    if(hdaSpi != null) {
      deviceStatusUpdateThread = new KnxDeviceStatusUpdateThread(this);
      deviceStatusUpdateThread.startStatusUpdate();
    }
  }

  private synchronized void stopHomeDevicesStatusUpdate() {
    if(deviceStatusUpdateThread != null) {
      deviceStatusUpdateThread.stopStatusUpdate();
      deviceStatusUpdateThread = null;
    }
  }

  /**
   * Returns a connected data link, preferring the one of a controller that knows the device,
   * or null if no controller is connected.
   */
  public DataLink getConnectedDataLink(KnxDevice knxDevice) {
    // Returns at once the first connected link whose controller knows the device; otherwise the
    // first connected link of any other controller. For A knowing the device but disconnected and
    // B connected, B is returned.
    DataLink result = null;
    synchronized(controllers) {
      for(KnxControllerDevice controller : controllers) {
        DataLink dataLink = controller.dco.getDataLink();

        if(controller.devices.contains(knxDevice)) {
          if(dataLink.isConnected()) {
            return dataLink;
          }
        } else if(result == null && dataLink.isConnected()) {
          result = dataLink;
        }
      }

      return result;
    }
  }

  /**
   * Sends on every connected link whose controller knows the device. Until one succeeds, known but
   * offline links (unless skipOffline) go to list0 and other links to list1; if none succeeds it
   * falls back to list0 when non-empty, else list1. Any success returns true; otherwise the first
   * IOException, then the first InterruptedException, is thrown, else false.
   */
  public boolean dataRequest(L_Data_cEMI frame, KnxDevice knxDevice, boolean skipOffline) 
      throws IOException, InterruptedException {
    List<DataLink> list0 = null, list1 = null;
    IOException ioException = null;
    InterruptedException interruptedException = null;

    boolean result = false;
    // The local copy shadows the field so link I/O runs without holding the list's monitor.
    List<KnxControllerDevice> controllers = new ArrayList<>(this.controllers);

    for(KnxControllerDevice controller : controllers) {
      DataLink dataLink = controller.dco.getDataLink();

      if(controller.devices.contains(knxDevice)) {
        if(dataLink.isConnected()) {
          try {
            if(dataLink.dataRequest(frame)) {
              result = true;
            }
          } catch(IOException e) {
            if(ioException == null) {
              ioException = e;
            }
          } catch(InterruptedException e) {
            if(interruptedException == null) {
              interruptedException = e;
            }
          }
        } else if(!skipOffline && !result) {
          if(list0 == null) {
            list0 = new LinkedList<>();
          }
          list0.add(dataLink);
        }
      } else if(!result) {
        if(list1 == null) {
          list1 = new LinkedList<>();
        }
        list1.add(dataLink);
      }
    }

    if(!result) {
      // Fall back to the links of controllers that know the device, otherwise to all others
      List<DataLink> list = list0 != null ? list0 : list1;

      if(list != null) {
        for(DataLink dataLink : list) {
          try {
            if(dataLink.dataRequest(frame)) {
              result = true;
            }
          } catch(IOException e) {
            if(ioException == null) {
              ioException = e;
            }
          } catch(InterruptedException e) {
            if(interruptedException == null) {
              interruptedException = e;
            }
          }
        }
      }
    }

    if(result) {
      return true;
    }
    if(ioException != null) {
      throw ioException;
    }
    if(interruptedException != null) {
      throw interruptedException;
    }

    return false;
  }

  /**
   * Matches the driver id against each controller's UID; a null id gives null.
   */
  private KnxControllerDevice getController(String driverId) {
    if(driverId != null) {
      synchronized(controllers) {
        for(KnxControllerDevice controller : controllers) {
          if(driverId.equals(controller.getUID())) {
            return controller;
          }
        }
      }
    }

    return null;
  }

  /**
   * The same service is returned for a link until a disconnect or controller removal drops it.
   */
  P2PConnectedService getPingService(DataLink driver) {
    synchronized(pingServices) {
      P2PConnectedService pingService = pingServices.get(driver);

      if(pingService == null) {
        pingService = new P2PConnectedService(driver);
        pingServices.put(driver, pingService);
      }

      return pingService;
    }
  }

  void notifyDeviceClassAdded(KnxDeviceImpl device,
      KnxDeviceClass deviceClass, List<Integer> newAddresses) {
    // The new addresses are cached before the admin is told, so frames on them are dispatched to
    // the device.
    addDeviceToGroupAddressCache(newAddresses, device);

    if(hdaSpi != null) {
      try {
        hdaSpi.deviceClassObjectAdded(device, deviceClass);
      } catch (Exception e) {
        LOGGER.error("[KNX][Adapter][DeviceClassAdded] Error adding new device class object on device {}, device class object {}.",
            new Object[]{device.getUID(), deviceClass, e});
      }
    }
  }

  void notifyDeviceClassRemoved(KnxDeviceImpl device,
      KnxDeviceClass deviceClass, List<Integer> oldAddresses) {
    // The old addresses leave the cache before the admin is told of the removal.
    removeDeviceFromGroupAddressCache(oldAddresses, device);

    if(hdaSpi != null) {
      try {
        hdaSpi.deviceClassObjectRemoved(device, deviceClass);
      } catch (Exception e) {
        LOGGER.error("[KNX][Adapter][DeviceClassAdded] Error removing device class object on device {}, device class {}.",
            new Object[]{device.getUID(), deviceClass, e});
      }
    }
  }

  static String toGroupAddressString(int groupAddress) {
    // Used here to format group addresses in debug logging.
    return KnxUtil.toString(groupAddress, 3, '/');
  }

  // Utility methods

  private List<KnxDeviceImpl> getDevicesByGroupAddress(Integer address) {
    // Returns null for an unknown or empty entry, otherwise a copy that callers may iterate
    // freely.
    synchronized(addressToDevicesList) {
      List<KnxDeviceImpl> knxDevicesList = addressToDevicesList.get(address);
      if(knxDevicesList == null || knxDevicesList.size() == 0) {
        return null;
      }
      return new ArrayList<>(knxDevicesList);
    }
  }

  private void clearGroupAddressCache() {
    synchronized(addressToDevicesList) {
      addressToDevicesList.clear();
    }
  }

  private void rebuildGroupAddressCache() {
    synchronized(addressToDevicesList) {
      // Holds the cache lock while refilling it from homeDevices; addDeviceToGroupAddressCache
      // takes the same monitor again, which Java locks allow.
      addressToDevicesList.clear();

      for(KnxDeviceImpl device : homeDevices.values()) {
        addDeviceToGroupAddressCache(device.getAddresses(), device);
      }
    }
  }

  void addDeviceToGroupAddressCache(Collection<Integer> addresses, KnxDeviceImpl knxDevice) {
    synchronized(addressToDevicesList) {
      // Null or empty address sets are ignored; lists are created on demand and never hold a
      // device twice.
      if(addresses != null && addresses.size() > 0) {
        for(Integer address : addresses) {
          List<KnxDeviceImpl> list = addressToDevicesList.get(address);

          if(list == null) {
            list = new ArrayList<>();
            addressToDevicesList.put(address, list);
          }

          if(!list.contains(knxDevice)) {
            list.add(knxDevice);
          }
        }
      }
    }
  }

  private void removeDeviceFromGroupAddressCache(Collection<Integer> oldAddresses, KnxDeviceImpl knxDevice) {
    if(oldAddresses != null) {
      for(Integer address : oldAddresses) {
        // Locks per address; a list emptied by the removal is dropped from the map.
        synchronized(addressToDevicesList) {
          List<KnxDeviceImpl> list = addressToDevicesList.get(address);

          if(list != null && list.remove(knxDevice) && list.size() == 0) {
            addressToDevicesList.remove(address);
          }
        }
      }
    }
  }

  long getTimeoutProperty(String property, long defValue) {
    // Reads the property from the security context; blank or missing gives the default. The
    // trimmed text is parsed and 0 or more is returned, so " 500 " gives 500, while "-1" or "abc"
    // log a warning and give the default.
    String prop = context.getSecurity().getProperty(property);

    if(prop != null && prop.trim().length() != 0) {
      prop = prop.trim();
      long timeout = defValue;
      try {
        timeout = Long.parseLong(prop);
        if(timeout >= 0) {
          return timeout;
        }
        if(LOGGER.isWarnEnabled()) {
          LOGGER.warn("Negative value for property {} = {}, using default {}.",
              property, prop, String.valueOf(defValue));
        }
      } catch (NumberFormatException nex) {
        if(LOGGER.isWarnEnabled()) {
          LOGGER.warn("Invalid value for property {} = {}, using default {}.",
              property, prop, String.valueOf(defValue));
        }
        return timeout;
      }
    }

    return defValue;
  }

  List<KnxDeviceImpl> getDevices() {
    // Returns a snapshot copy of the devices.
    return new ArrayList<>(homeDevices.values());
  }

  boolean hasDevice(String uid) {
    return homeDevices.containsKey(uid);
  }

  boolean hasControllers() {
    return controllers.size() > 0;
  }
}
