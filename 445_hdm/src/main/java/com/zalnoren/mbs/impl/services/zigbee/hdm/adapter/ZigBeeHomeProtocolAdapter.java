/*
 * Bridges ZigBee coordinator connections to the home device manager. One ServiceTracker follows
 * coordinator connections, the OTA upgrade admin and the thread pool, and connection changes,
 * device processing and removals become ConnectionEvents that a single ConnectionEventProcessor
 * thread handles in queue order. Devices are held twice under adapterLock: per connection in
 * connectionsAndDevices, and by IEEE-derived UID in physicalDevices. Each root device object is
 * initialised on a separate thread. init() must run before any event is queued, since it creates
 * the processor, and close() queues a close-all and waits briefly for the queue to drain.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config.ZigBeeDeviceConfigurable;
import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config.ZigBeeDeviceConfigurationEntry;
import com.zalnoren.mbs.impl.services.zigbee.hdm.deviceclasses.provider.DeviceClassProviderTracker;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterRemover;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeAdmin;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZLLFactoryNew;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * HomeProtocolAdapter service implementing ZigBee specific management functionality. The HomeProtocolAdapter service
 * tracks every coordinator connection. Whenever new devices are discovered it creates and maintains a device object
 * for each ZigBee device in the network.
 */
public class ZigBeeHomeProtocolAdapter
    implements HomeProtocolAdapter, HomeProtocolAdapterRemover, HomeDeviceAdminSpiAccess, ServiceTrackerCustomizer, EventHandler
{
  // 20 Minutes
  private static final long DISCOVERY_TIMEOUT = 1 * 60 * 20000;

  /** Main Home Device Manger service object. */
  private HomeDeviceAdminSpi          homeDeviceAdminSpi;
  /** Home protocol adapter info object. */
  private final ZigBeeHomeProtocolInfo zbProtocolInfo;
  /** Adapter configuration. */
  private final ZigBeeHomeProtocolConfiguration configuration;
  /** ZigBee Device Configurable service. */
  private final ZigBeeDeviceConfigurable zbDeviceConfigurable;

  /**
   * Maps each tracked CoordinatorConnection to its devices. openConnection stores the key with a
   * null value, and processDevice replaces that null with a LinkedHashMap from UID to
   * ZigBeeHomeDeviceSpi when the first device arrives, so iteration follows processing order. The
   * presence of the key is what marks a connection as open for processDevice, processDevices and
   * removedService.
   */
  private final HashMap connectionsAndDevices = new HashMap(3);
  /**
   * Root device objects across all connections, keyed by the UID that
   * DeviceClassUtils.bytesToString builds from the IEEE address. processDevice uses it to decide
   * whether a node is new, has a changed network address, or is already being initialised.
   */
  private final HashMap physicalDevices = new HashMap(20);

  private final ZCLMetaDataService zclMetaDataService;

  private DB                          db;

  private final BundleContext         bc;
  private final Log                   log;

  /**
   * Guards connectionsAndDevices, physicalDevices and removalEvent. Most methods copy lists out
   * under it and then call into device objects after releasing it.
   */
  private final Object                adapterLock = new Object();
  /**
   * Monitor for openConnection's wait on a running discovery. processDiscoveryFinished, close and
   * invalidateConnections call notifyAll on it so the waiter rechecks its exit conditions.
   */
  private final Object                discoveryLock = new Object();
  /**
   * Serialises replacing the db reference with its conversion through
   * ZigBeeHomeDeviceStorage.convert, so getDataBase never returns a database while its conversion
   * is still running under the lock.
   */
  private final Object                dbSynch = new Object();

  /**
   * Not final because close() sets it to null and init() recreates it, which lets the adapter be
   * reopened after a close.
   */
  private ZigBeeHomeDeviceStatusPolling statusPolling;

  /**
   * These three handlers are opened by openConnections and closed by closeConnections and
   * invalidateConnections, always as a group. Each receives this adapter in its constructor.
   */
  private final ZigBeeDiscoveryHandler    discoveryHandler;
  private final ZigBeeDevicesHandler      devicesHandler;
  private final ZigBeeMessagesHandler     notificationsHandler;
  /** Device class providers tracker. */
  private final DeviceClassProviderTracker providersTracker;
  /** Home device customizers tracker. */
  private final ZigBeeHomeDeviceCustomizerTracker customizersTracker;

  /** Connections tracker. */
  private final ServiceTracker connectionsTracker;

  /** Connection event processor. */
  private ConnectionEventProcessor connEventProcessor;

  /** Home protocols adapter invalidate state. */
  private boolean invalidate = false;
  /** Home protocols adapter close state. */
  private boolean close = false;

  /**
   * True only while openConnections() runs. addingService reads it so that connections reported
   * during connectionsTracker.open() are put at the front of the event queue.
   */
  private boolean openConnections = false;

  /**
   * Set by both deviceRemoved methods. processDevices clears it at its start and in its finally
   * block, so it can tell that the device snapshot it is walking may now hold removed nodes.
   */
  private boolean removalEvent = false;

  /** Devices that are removed via ZigBee nwk management and should not be tracked, because they are said to join. */
  private final List removedDevices = new ArrayList(2);

  /**
   * Registration of this object as an EventHandler for the controller reset and OTA status topics.
   * It is kept so that init() registers only once and close() can unregister.
   */
  private ServiceRegistration srEventHandler;

  /**
   * Both fields are set and cleared only from the tracker callbacks. When tpManager is present it
   * runs the device initialisation and OTA status jobs; otherwise a new Thread is started for each
   * job.
   */
  private OTAUpgradeAdmin otaUpgradeAdmin = null;
  private ThreadPoolManager tpManager = null;

  /**
   * Holds service PIDs from controller_reset events and is created on first use. closeConnection
   * consumes one matching entry per close; when it finds one, it removes the connection's devices
   * instead of only invalidating them. A PID reported twice needs two closes to be consumed.
   */
  private List lPendingReset;

  /**
   * Creates ZigBee Protocol Adapter object.
   *
   * @param configuration protocol configuration
   * @param zbDeviceConfigurable ZigBeeDeviceConfigurable service object
   * @param zclMetaDataService ZCLMetaDataService service object
   * @param log Log service instance object
   */
  public ZigBeeHomeProtocolAdapter(ZigBeeHomeProtocolConfiguration configuration,
      ZigBeeDeviceConfigurable zbDeviceConfigurable,
      ZCLMetaDataService zclMetaDataService, DB db, Log log, BundleContext bc)
  {
    // Stores collaborators and builds the trackers and handlers but opens none of them. Tracking
    // starts only when openConnections runs, which happens on an OPEN_ALL_CONNECTIONS event queued
    // by setHomeDeviceAdminSpi.
    this.log = log;
    this.bc = bc;
    this.zbDeviceConfigurable = zbDeviceConfigurable;
    this.db = db;
    this.configuration = configuration;
    this.zclMetaDataService = zclMetaDataService;

    this.statusPolling = new ZigBeeHomeDeviceStatusPolling(configuration, bc, log);

    this.providersTracker = new DeviceClassProviderTracker(bc, log, this);

    Filter filter;
    try {
      // A single OR filter lets connectionsTracker report OTAUpgradeAdmin, ThreadPoolManager and
      // CoordinatorConnection services. addingService, modifiedService and removedService then
      // sort each service out with instanceof.
      filter = bc.createFilter(
          "(|"
              + "(objectClass="
              + OTAUpgradeAdmin.class.getName()
              + ")"
              + "(objectClass="
              + ThreadPoolManager.class.getName()
              + ")"
              + "(objectClass="
              + CoordinatorConnection.class.getName()
              + ")"
              + ")");
    }
    catch (InvalidSyntaxException e) {
      log.error(e.getMessage(), e);
      // A syntax error surfaces as an IllegalArgumentException with the InvalidSyntaxException as
      // its cause, which aborts construction.
      throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
    }
    this.connectionsTracker = new ServiceTracker(bc, filter, this);
    this.customizersTracker = new ZigBeeHomeDeviceCustomizerTracker(bc, log);

    // The bundle version string goes into the protocol info object that getInfo returns.
    String bundleVersion = bc.getBundle().getVersion().toString();
    zbProtocolInfo = new ZigBeeHomeProtocolInfo(bundleVersion, providersTracker);

    discoveryHandler = new ZigBeeDiscoveryHandler(this, bc);
    devicesHandler = new ZigBeeDevicesHandler(this, bc);
    notificationsHandler = new ZigBeeMessagesHandler(this, zclMetaDataService, bc);
  }

  /**
   * Initializes home protocol adapter and opens connections tracker.
   */
  public void init() {
    // Stored device data is converted before anything is tracked. dbSynch keeps this from
    // overlapping with setDataBase doing the same conversion.
    synchronized (dbSynch) {
      if (db != null) {
        ZigBeeHomeDeviceStorage.convert(db, log);
      }
    }
    // Both flags must be cleared before events run, because processDevice and updateConnection
    // return early while either one is set.
    invalidate = false;
    close = false;
    // statusPolling is null after an earlier close(); recreating it here lets a restarted adapter
    // poll again.
    if (statusPolling == null) {
      statusPolling = new ZigBeeHomeDeviceStatusPolling(configuration, bc, log);
    }
    // Each init() creates a fresh processor and thread; the previous one left its loop once
    // close() marked it closed and its queue drained. Every add* method relies on this field, so
    // init() must come before them.
    connEventProcessor = new ConnectionEventProcessor();
    Thread th = new Thread(connEventProcessor, "ZigBee HDM Adapter ConnectionEventProcessor");
    th.start();

    // Registered only once. close() resets the field so a later init() registers again, and the
    // topics match those tested in handleEvent.
    if (srEventHandler == null) {
      Dictionary props = new Hashtable(1);
      props.put(
          EventConstants.EVENT_TOPIC,
          new String[] { "com/zalnoren/mbs/services/zigbee/controller_reset",
              "com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED" });
      srEventHandler =
          bc.registerService(EventHandler.class.getName(), this, props);
    }
  } // public void init()

  /**
   * Closes and Invalidates ZigBee Home Protocol Adapter.
   */
  public void close() {

    // Set first so that openConnection's wait loop, processDevice and processDiscoveryStarted all
    // see the adapter as closing.
    close = true;

    if (srEventHandler != null) {
      srEventHandler.unregister();
      srEventHandler = null;
    }

    // Polling stops before the devices are torn down. Until the next init(),
    // getZigBeeHomeDeviceStatusPolling returns null.
    statusPolling.close();
    statusPolling = null;

    // Wakes an openConnection blocked on a running discovery. Its loop breaks because close is
    // set, and any processDevice it still reaches returns early for the same reason.
    synchronized (discoveryLock) {
      discoveryLock.notifyAll();
    }

    // close all connections and deactivate all devices
    addCloseAllConnectionsEvent();

    // Without an admin, deviceClassObjectPropertyChanged, homeDeviceRefresh and the metadata
    // getters do nothing while the queued close-all runs.
    homeDeviceAdminSpi = null;

    // will finish when connections are closed and devices are removed.
    connEventProcessor.close();
    // The processor has just been marked closed, so it skips queued OPEN events but still runs
    // CLOSE_ALL_CONNECTIONS. waitToFinish limits the wait to about 2000 ms, so close() can return
    // before teardown has finished.
    connEventProcessor.waitToFinish();
  }

  /**
   * Sets Pesistance service instance object.
   *
   * @param db Pesistance service instance object
   */
  public void setDataBase(DB db) {
    // A null database is stored as given and skips conversion; a non-null one is converted at once
    // under the same lock.
    synchronized (dbSynch) {
      this.db = db;
      if (db != null) {
        ZigBeeHomeDeviceStorage.convert(db, log);
      }
    }
  }

  /**
   * @return Pesistance service instance object
   */
  public DB getDataBase() {
    synchronized (dbSynch) {
      return db;
    }
  }

  /**
   * Opens coordinator connection.
   *
   * @param conn coordinator connection
   * @throws ZigBeeException
   */
  void openConnection(CoordinatorConnection conn) throws ZigBeeException {

    // The connection is registered before the wait, so processDevice caches devices for it even
    // while this method is still waiting. Removing the key from elsewhere ends the wait.
    synchronized (adapterLock) {
      connectionsAndDevices.put(conn, null);
    }

    NodeDiscoveryService nodeDiscoveryService = conn.getNodeDiscoveryService();
    boolean isConnClosed = false;

    // wait if discovery is in progress
    synchronized (discoveryLock) {
      // Waits while a discovery runs, for at most DISCOVERY_TIMEOUT = 1 × 60 × 20000 = 1,200,000
      // ms (20 minutes). Each wake-up recomputes the elapsed time, so after 300,000 ms the next
      // wait is for the remaining 900,000 ms.
      long waited = 0;
      long started = System.currentTimeMillis();

      while (nodeDiscoveryService.discoveryInProgress()) {
        if ((waited >= DISCOVERY_TIMEOUT) || isConnClosed || close || invalidate) {
          break;
        }

        try {
          discoveryLock.wait(DISCOVERY_TIMEOUT - waited);
          waited = System.currentTimeMillis() - started;
        }
        catch (InterruptedException e) {
          log.error("[ZigBeeHomeProtocolAdapter] Interrupted while waiting for discovery in progress to finish.", e);
          break;
        }
        // The connection counts as closed once its key is no longer in connectionsAndDevices.
        isConnClosed = !connectionsAndDevices.containsKey(conn);
      }
    }

    // Skipped when the connection was dropped during the wait or the processor has been closed,
    // because the devices would have no connection entry to be cached under.
    if (!isConnClosed && !connEventProcessor.isClosed()) {
      // process ZigBee devices that are already discovered before
      // opening the connection.
      processDevices(conn);
    }
  } // void openConnection(CoordinatorConnection conn)

  /**
   * Processing already discovered devices.
   *
   * @param conn coordinator connection
   */
  void processDevices(CoordinatorConnection conn) {
    // Resetting removalEvent here and again in finally means only removals that happen during this
    // walk are counted.
    try {
      synchronized (adapterLock) {
        removalEvent = false;
      }

      // The array is a snapshot. A null or empty result ends the method without processing
      // anything.
      ZigBeeDevice[] devices = conn.getNodeDiscoveryService().getDevices();
      if ((devices != null) && (devices.length > 0)) {
        for (int i = 0; i < devices.length; i++) {
          synchronized (adapterLock) {
            if (!connectionsAndDevices.containsKey(conn)) {
              // the connection was closed while processing the devices
              break;
            }
            else if ((i > 0) && removalEvent) {
              // After a removal during the walk, each later entry is checked against a fresh
              // device list by network and IEEE address and skipped when absent, so a removed node
              // is not recreated from the stale snapshot. The first entry is never checked this
              // way.
              ZigBeeDevice[] devices1 = conn.getNodeDiscoveryService().getDevices();
              List deviceList = new ArrayList(Arrays.asList(devices1));
              if (!ZigBeeDriverUtils.exists(devices[i].getNetworkAddress(), devices[i].getIEEEAddress(), deviceList)) {
                continue;
              }
            }
          }

          // processDevice runs directly on the calling thread, which is the processor thread when
          // this is reached through openConnection. Any Throwable is logged so that one failing
          // node does not stop the others.
          try {
            // process ZigBee device
            processDevice(conn, devices[i], 0, false);
          }
          catch (Throwable zbe) {
            log.error("[ZigBeeHomeProtocolAdapter] Error while processing ZigBee device : " + devices[i], zbe);
          }
        }
      }
    }
    finally {
      synchronized (adapterLock) {
        removalEvent = false;
      }
    }
  }

  /**
   * Updates coordinator connection.
   *
   * @param conn coordinator connection
   */
  @SuppressWarnings("unchecked")
  void updateConnection(CoordinatorConnection conn) {

    // Ignored while closing or invalidated. Otherwise every cached device of the connection
    // refills its connection properties recursively. The list is copied under adapterLock and
    // walked outside it.
    Collection zbHomeDevices = null;

    synchronized (adapterLock) {
      if (close || invalidate) {
        return;
      }

      zbHomeDevices = getAllDevices(conn);
    }

    if ((zbHomeDevices != null) && !zbHomeDevices.isEmpty()) {
      Iterator values = zbHomeDevices.iterator();
      while (values.hasNext()) {
        ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) values.next();
        zbHomeDevice.fillConnectionPropertiesRecursive(true);
      }
    }

  }

  @SuppressWarnings("unchecked")
  void closeConnection(CoordinatorConnection conn) {
    // The device list is taken and the connection and its devices are dropped from both maps in
    // one locked step. After that, processDevice no longer caches devices under this connection,
    // because it adds only when the key exists.
    Collection zbHomeDevices = null;

    synchronized (adapterLock) {

      zbHomeDevices = getAllDevices(conn);

      // clear
      connectionsAndDevices.remove(conn);

      if ((zbHomeDevices != null) && !zbHomeDevices.isEmpty()) {
        Iterator values = zbHomeDevices.iterator();
        while (values.hasNext()) {
          physicalDevices.remove(((ZigBeeHomeDeviceSpi) values.next()).getUID());
        }
      }

    }

    if ((zbHomeDevices != null) && !zbHomeDevices.isEmpty()) {
      // A pending reset for this connection's panServicePid is consumed here. List.remove returns
      // true only if such an entry existed, and in that case every device of the connection is
      // removed rather than invalidated.
      boolean hasPendingReset = lPendingReset != null
          && lPendingReset.remove(conn.getConnectionProperties().get("panServicePid"));
      Iterator values = zbHomeDevices.iterator();
      while (values.hasNext()) {
        // Each device is deactivated, told that its connection closed, and set recursively to
        // status 1 with HomeDeviceError 2002 before it is removed or invalidated.
        ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) values.next();

        // deactivate home device
        zbHomeDevice.deactivateRecursive();

        // notify coordinator connection closed
        zbHomeDevice.connectionClosed();

        // update home device status
        zbHomeDevice.setStatusRecursive(
            1,
            true,
            new HomeDeviceError(2002));

        // remove home device if the reset is pending
        if (hasPendingReset) {
          // The connection key is already gone, so the queued deviceRemoved finds no
          // per-connection map and removes this object recursively itself. removeHomeDevice acts
          // only on root devices.
          removeHomeDevice(zbHomeDevice, true);
        }
        else {
          // Without a pending reset the objects stay known to listeners but are marked
          // invalidated, and processDevice recreates them on the next connection.
          zbHomeDevice.homeDeviceInvalidatedRecursive();
        }
      }
    }
  }

  /**
   * Invalidates all connections.
   */
  void invalidateConnections() {

    // Unlike closeConnections, this path gives devices no status change and no connection-closed
    // notice. Connections leave the map, every root device is deactivated and invalidated, and the
    // trackers are closed.
    invalidate = true;

    notificationsHandler.close();
    discoveryHandler.close();
    devicesHandler.close();

    // drop all coordinator connections.
    Collection connections = null;
    synchronized (adapterLock) {
      connections = getAllConnections();
    }
    if (connections != null) {
      Iterator iter = connections.iterator();
      while (iter.hasNext()) {
        CoordinatorConnection cc = (CoordinatorConnection) iter.next();
        try {
          // With the key removed, an openConnection waiting on this connection sees it as closed
          // at the wake-up triggered by the notifyAll just below.
          synchronized (adapterLock) {
            // clear only the connection and keep the devices
            connectionsAndDevices.remove(cc);
          }
          synchronized (discoveryLock) {
            discoveryLock.notifyAll();
          }
        }
        catch (Exception e) {
          log.error(
              "[ZigBeeHomeProtocolAdapter] Error while invalidating connection with properties : "
                  + cc.getConnectionProperties(),
              e);
        }
      }
    }

    // deactivate all ZigBee Devices.
    List devices;
    // physicalDevices is emptied under the lock, so lookups by IEEE address find nothing until
    // devices are processed again.
    synchronized (adapterLock) {
      devices = getAllPhysicalDevices();
      physicalDevices.clear();
    }
    Iterator i = devices.iterator();
    while (i.hasNext()) {
      ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) i.next();
      zbHomeDevice.deactivateRecursive();
      // notify home device invalidated
      zbHomeDevice.homeDeviceInvalidatedRecursive();
    }

    // Closing connectionsTracker calls removedService for each tracked service. The connections
    // are no longer in the map, so no CLOSE_CONNECTION events are queued, while tpManager and
    // otaUpgradeAdmin are reset.
    connectionsTracker.close();
    providersTracker.close();
    customizersTracker.close();
  }

  /**
   * The add* methods only build ConnectionEvents and queue them, so callers never block on the
   * work. The work runs later on the processor thread in queue order.
   */
  void addCloseAllConnectionsEvent() {
    ConnectionEvent connEvent = new ConnectionEvent(ConnectionEvent.CLOSE_ALL_CONNECTIONS, null);
    connEventProcessor.add(connEvent);
  }

  void addCloseConnectionEvent(CoordinatorConnection conn) {
    ConnectionEvent connEvent = new ConnectionEvent(ConnectionEvent.CLOSE_CONNECTION, conn);
    connEventProcessor.add(connEvent);
  }

  void addOpenConnectionsEvent() {
    ConnectionEvent connEvent = new ConnectionEvent(ConnectionEvent.OPEN_ALL_CONNECTIONS, null);
    connEventProcessor.add(connEvent);
  }

  /**
   * isFirst puts the event ahead of everything already queued. addingService passes true while
   * openConnections() runs, so those connections are opened next.
   */
  void addOpenConnectionEvent(CoordinatorConnection cc, boolean isFirst) {
    ConnectionEvent connEvent = new ConnectionEvent(ConnectionEvent.OPEN_CONNECTION, cc);
    if (isFirst) {
      connEventProcessor.addFirst(connEvent);
    }
    else {
      connEventProcessor.add(connEvent);
    }
  }

  /**
   * Removal always goes through the queue, so it is serialised with open, close and process events
   * on one thread.
   */
  void addRemoveDeviceEvent(CoordinatorConnection cc, ZigBeeHomeDeviceSpi hdSpi, boolean notify) {
    ConnectionEvent connEvent =
        new ConnectionEvent(ConnectionEvent.REMOVE_DEVICE, cc, hdSpi, notify);
    connEventProcessor.add(connEvent);
  }

  void addInvalidationConnectionsEvent() {
    ConnectionEvent connEvent =
        new ConnectionEvent(ConnectionEvent.INVALIDATE_ALL_CONNECTIONS, null);
    connEventProcessor.add(connEvent);
  }

  void addProcessDeviceEvent(CoordinatorConnection cc, ZigBeeDevice zbDevice, int refreshMask,
      boolean announced, boolean isJoinToNetwork) {
    ConnectionEvent connEvent =
        new ConnectionEvent(ConnectionEvent.PROCESS_DEVICE, cc, zbDevice, refreshMask, announced,
            isJoinToNetwork);
    connEventProcessor.add(connEvent);
  }

  /**
   * Handlers are closed first and physicalDevices is cleared. Each connection is then closed
   * through closeConnection, which still finds its per-connection list. A failure on one
   * connection is logged and the rest continue.
   */
  void closeConnections() {

    notificationsHandler.close();
    discoveryHandler.close();
    devicesHandler.close();

    // close all coordinator connections.
    Collection connections = null;
    synchronized (adapterLock) {
      connections = getAllConnections();
      physicalDevices.clear();

    }
    if (connections != null) {
      Iterator iter = connections.iterator();
      while (iter.hasNext()) {
        CoordinatorConnection cc = (CoordinatorConnection) iter.next();
        try {
          closeConnection(cc);
        }
        catch (Exception e) {
          log.error(
              "[ZigBeeHomeProtocolAdapter] Error while closing connection with properties : "
                  + cc.getConnectionProperties(),
              e);
        }
      }
    }

    // The connections just closed are gone from the map, so the removedService calls made while
    // the tracker closes queue nothing for them.
    connectionsTracker.close();
    providersTracker.close();
    customizersTracker.close();
  }

  /**
   * Runs on the processor thread for OPEN_ALL_CONNECTIONS. Providers and customizers, which
   * ZigBeeHomeDeviceSpi objects receive, are opened before connectionsTracker. The finally block
   * resets openConnections even if one of the opens throws.
   */
  void openConnections() {
    openConnections = true;
    try {
      invalidate = false;
      close = false;

      providersTracker.open();
      customizersTracker.open();
      discoveryHandler.open();
      connectionsTracker.open();
      notificationsHandler.open();
      devicesHandler.open();
    }
    finally {
      openConnections = false;
    }
  }

  /**
   * Only the first connection whose controller.id equals controllerId is considered, so
   * controllerId must not be null. Its cached coordinator device is found and a network discovery
   * is requested through it. A coordinator in pairing mode aborts the request with an error log.
   * discoverDevices is called while adapterLock is held.
   */
  void refreshConnection(String controllerId) {
    synchronized (adapterLock) {
      Iterator connections = this.connectionsAndDevices.keySet().iterator();
      while (connections.hasNext()) {
        CoordinatorConnection connection = (CoordinatorConnection) connections.next();
        Dictionary conProperties = connection.getConnectionProperties();
        if (!controllerId.equals(conProperties
            .get("controller.id"))) {
          continue;
        }
        HashMap devices =
            (HashMap) this.connectionsAndDevices.get(connection);
        if ((devices != null) && (devices.size() > 0)) {
          Iterator iter = devices.values().iterator();
          while (iter.hasNext()) {
            ZigBeeHomeDeviceSpi device = (ZigBeeHomeDeviceSpi) iter.next();
            if (!DeviceClassUtils.isCoordinator(device.getZigBeeDevice())) {
              continue;
            }
            if (device.pairingInProgress()) {
              log.error("[ZigBeeHomeProtocolAdapter] Pairing mode in progress for controller "
                  + device.getUID(), null);
              return;
            }
            try {
              NodeDiscoveryService nodeDiscoveryService = connection.getNodeDiscoveryService();
              nodeDiscoveryService.discoverDevices();
            }
            catch (ZigBeeException e) {
              log.error("[ZigBeeHomeProtocolAdapter] Error while requesting connection refresh: "
                  + connection, e);
            }
            break;
          }
        }
        break;
      }
    }
  } // void refreshConnection()

  /**
   * Applies the same step to every connection. The return on a pairing coordinator ends the whole
   * loop, so connections after it are not refreshed in this call.
   */
  void refreshConnections() {

    synchronized (adapterLock) {
      Iterator connections = this.connectionsAndDevices.keySet().iterator();
      while (connections.hasNext()) {
        CoordinatorConnection connection = (CoordinatorConnection) connections.next();
        HashMap devices =
            (HashMap) this.connectionsAndDevices.get(connection);
        if ((devices != null) && (devices.size() > 0)) {
          Iterator iter = devices.values().iterator();
          while (iter.hasNext()) {
            ZigBeeHomeDeviceSpi device = (ZigBeeHomeDeviceSpi) iter.next();
            if (!DeviceClassUtils.isCoordinator(device.getZigBeeDevice())) {
              continue;
            }
            if (device.pairingInProgress()) {
              log.error("[ZigBeeHomeProtocolAdapter] Pairing mode in progress for controller "
                  + device.getUID(), null);
              return;
            }
            try {
              NodeDiscoveryService nodeDiscoveryService = connection.getNodeDiscoveryService();
              nodeDiscoveryService.discoverDevices();
            }
            catch (ZigBeeException e) {
              log.error("[ZigBeeHomeProtocolAdapter] Error while requesting connection refresh: "
                  + connection, e);
            }
            break;
          }
        }
      }
    }
  } // void refreshConnections()

  /**
   * A linear scan that returns the first connection whose property equals value. A null name or
   * value returns null without scanning.
   */
  @SuppressWarnings("unchecked")
  private CoordinatorConnection getConnectionByProperty(Object name, Object value) {
    if ((name == null) || (value == null)) {
      return null;
    }
    CoordinatorConnection connection;
    synchronized (adapterLock) {
      Iterator connections = this.connectionsAndDevices.keySet().iterator();
      while (connections.hasNext()) {
        connection = (CoordinatorConnection) connections.next();
        if (value.equals(connection.getConnectionProperties().get(name))) {
          return connection;
        }
      }
    }
    return null;
  }

  /**
   * Connections are looked up by their OSGi service.pid, which the PID-based processDevice,
   * deviceRemoved and discovery methods receive as connectionPid.
   */
  protected CoordinatorConnection getConnection(String connectionPid) {
    return getConnectionByProperty(Constants.SERVICE_PID, connectionPid);
  }

  /**
   * Always throws, because nodes enter only through discovery and processDevice.
   */
  public HomeDeviceSpi addHomeDevice(Map deviceProperties) throws UnsupportedOperationException,
      IllegalArgumentException
  {
    // in ZigBee the devices join the network on their own
    throw new UnsupportedOperationException("In ZigBee the devices join the network on their own. Use searchDevice");
  }

  public ProtocolAdapterInfo getInfo() {
    return zbProtocolInfo;
  }

  public void removeHomeDevice(HomeDeviceSpi homeDeviceSpi) {
    removeHomeDevice(homeDeviceSpi, false);
  }

  /**
   * A node already known by this IEEE address is removed at once on the calling thread, bypassing
   * the event queue and without notifying the admin. Its address is then remembered so that the
   * next processDevice treats it as a fresh, announced device.
   */
  public void processNewNode(byte[] ieeeAddress) {
    ZigBeeHomeDeviceSpi zbHomeDevice = getDeviceByIEEEAddress(ieeeAddress);
    if (zbHomeDevice != null) {
      CoordinatorConnection cc =
          ((ZigBeeHomeDeviceSpi.MonitoredCoordinatorConnection) zbHomeDevice.getZigBeeDevice()
              .getCoordinatorConnection()).getCoordinatorConnection();
      deviceRemoved(cc, zbHomeDevice, false);

      // this device is removed with zigbee management - however, he says that he joins
      synchronized (removedDevices) {
        removedDevices.add(ieeeAddress);
      }
    }
  }

  public void removeHomeDevice(String uid) {
    // UIDs containing '#' are ignored. Other UIDs are looked up in physicalDevices, whose keys are
    // root-device UIDs.
    if (uid.indexOf('#') == -1) {
      ZigBeeHomeDeviceSpi zbHomeDevice = null;
      synchronized (adapterLock) {
        zbHomeDevice = (ZigBeeHomeDeviceSpi) physicalDevices.get(uid);
      }
      if (zbHomeDevice != null) {
        removeHomeDevice(zbHomeDevice, false);
      }
    }
  }

  public void removeHomeDevice(HomeDeviceSpi homeDeviceSpi, boolean notify) {

    // Devices with a parent UID are ignored; only root devices are removed.
    String parentUID = homeDeviceSpi.getParentUID();
    if (parentUID != null) {
      return;
    }

    ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) homeDeviceSpi;
    ZigBeeDevice zbDevice = zbHomeDevice.getZigBeeDevice();

    CoordinatorConnection cc =
        ((ZigBeeHomeDeviceSpi.MonitoredCoordinatorConnection) zbHomeDevice.getZigBeeDevice()
            .getCoordinatorConnection()).getCoordinatorConnection();

    boolean sendMgmtLeave = true;
    // Controllers cannot be removed while online and get no management leave request
    if ("Controller".equals(zbHomeDevice.type)) {
      // A controller with status 2 is refused with IllegalStateException. A controller in any
      // other status is removed without a leave request.
      if (2 == zbHomeDevice.status) {
        throw new IllegalStateException(
            "ZigBee Controller devices cannot be removed when online.");
      }
      sendMgmtLeave = false;
    }

    // remove device from the cached devices
    addRemoveDeviceEvent(cc, zbHomeDevice, notify);

    // The REMOVE_DEVICE event is queued before the leave request, so the cached objects are
    // removed even if the request fails or throws below. No request is sent when
    // coordinatorRemoved() is true.
    if (!zbHomeDevice.coordinatorRemoved()) {
      if (sendMgmtLeave) {
        try {
          // call ZigBeeDevice.remove()
          zbDevice.remove();
        }
        catch (ZigBeeException e) {
          // status 132: the device does not handle the management leave request
          if (e.getStatus() == 132) {
            // For status 132, a Light Link device gets a factory-new reset. IllegalStateException
            // is thrown only when the device is not Light Link or the reset returns false. Any
            // other ZigBeeException is only logged at debug level.
            boolean throwExc = true;
            if (ZLLFactoryNew.isLightLink(zbDevice)) {
              // try a factory-new reset for ZigBee Light Link devices
              ZLLFactoryNew fn =
                  new ZLLFactoryNew(zbDevice.getIEEEAddress(), cc.getTransmitService(),
                      zclMetaDataService, bc, log);
              if (fn.reset()) {
                throwExc = false;
              }
            }
            if (throwExc) {
              throw new IllegalStateException("ZigBee device " + zbHomeDevice.getUID()
                  + " does not handles Mgmt_leave-req!");

            }
          }
          if (log.getDebug()) {
            log.debug("[ZigBeeHomeProtocolAdapter] Error while removing ZigBee device "
                + zbHomeDevice.getUID() + " from the newtork!", e);
          }
        }
      }
    }
  } // public void removeHomeDevice( HomeDeviceSpi homeDeviceSpi, boolean notify )

  /**
   * Setting the same admin again does nothing. Replacing one queues CLOSE_ALL and then OPEN_ALL,
   * and because events run in order, the old devices are torn down before tracking restarts.
   * Setting null only queues the close.
   */
  public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdmSpi) {
    if (homeDeviceAdminSpi != null) {
      if (hdmSpi != homeDeviceAdminSpi) {
        // uncache all devices
        addCloseAllConnectionsEvent();
      }
    }
    if (hdmSpi != null) {
      if (hdmSpi != homeDeviceAdminSpi) {
        // open all connections for the new admin service
        addOpenConnectionsEvent();
      }
    }
    homeDeviceAdminSpi = hdmSpi;
  }

  /**
   * Searches for new devices by discovering the ZigBee network.
   *
   * @param searchCriteria DM device search scheme
   */
  public void searchHomeDevices(Map searchCriteria) {
    // A controller.id entry limits discovery to that controller's connection. A null map or a
    // missing id refreshes every connection.
    String controllerId = null;
    if (searchCriteria != null) {
      controllerId =
          (String) searchCriteria.get("controller.id");
    }

    if (controllerId != null) {
      refreshConnection(controllerId);
    }
    else {
      refreshConnections();
    }
  }

  /**
   * Processes ZigBee device removing.
   *
   * @param cc coordinator connection
   * @param zbHomeDevice ZigBeeHomeDeviceSpi service object
   * @param notifyAdminSpi notification flag
   */
  protected void deviceRemoved(CoordinatorConnection cc, ZigBeeHomeDeviceSpi zbHomeDevice,
      boolean notifyAdminSpi)
  {
    // Runs for REMOVE_DEVICE events and directly from processNewNode. Storage is cleaned before
    // the device leaves the maps.
    if (log.getDebug()) {
      log.debug("[ZigBeeHomeProtocolAdapter] Removing ZigBee home device: \n" + zbHomeDevice, null);
    }
    // customize the device for deactivation
    zbHomeDevice.customizeDevice(4, false);

    String uid = zbHomeDevice.getUID();
    zbHomeDevice.cleanStorage();

    synchronized (adapterLock) {
      // Setting removalEvent tells a processDevices walk that is running to recheck its snapshot.
      removalEvent = true;
      physicalDevices.remove(uid);

      // After clearing the persistence storage of the device the node is
      // able to join the network again.
      // Therefore, allow the node to be removed to clear the cache
      if (!zbHomeDevice.coordinatorRemoved()) {
        // When the map exists, the object taken out of it is the one removed, and if the UID was
        // not cached there, map.remove gives null and no recursive removal happens. When the
        // connection has no map, or coordinatorRemoved() is true, the passed object itself is
        // removed.
        Map map = (Map) connectionsAndDevices.get(cc);
        if (map != null) {
          zbHomeDevice = (ZigBeeHomeDeviceSpi) map.remove(uid);
        }
      }
    }

    // remove device recursive if it is contained in the connection cache
    if (zbHomeDevice != null) {
      zbHomeDevice.removeRecursive(notifyAdminSpi);
    }
  }

  /**
   * Removes ZigBee Home Device service object.
   *
   * @param connectionPid coordinator connection Service PID name
   * @param ieeeAddress node IEEE address
   */
  protected void deviceRemoved(String connectionPid, byte[] ieeeAddress) {

    // An unknown connection PID is logged and ignored.
    CoordinatorConnection cc = getConnection(connectionPid);
    if (cc == null) {
      log.warning("[ZigBeeHomeProtocolAdapter] No coordinator connection tracked for pid "
          + connectionPid, null);
      return;
    }

    // removalEvent is set even when no device is found, so a concurrent processDevices still
    // rechecks its snapshot.
    synchronized (adapterLock) {
      removalEvent = true;
    }

    ZigBeeHomeDeviceSpi device = getDeviceByIEEEAddress(ieeeAddress);
    if (device == null) {
      log.warning("[ZigBeeHomeProtocolAdapter] No ZigBee home device with IEEE address "
          + ByteUtils.bytesToHexString(ieeeAddress), null);
      // A node with no object in memory can still have stored data, which is deleted directly by
      // the UID built from its IEEE address.
      String uid = DeviceClassUtils.bytesToString(ieeeAddress);
      ZigBeeHomeDeviceStorage storage = new ZigBeeHomeDeviceStorage(this, log, uid);
      storage.removeDevice(uid);
      return;
    }
    // Queued with notify true, unlike processNewNode, which removes the device directly without
    // notifying.
    addRemoveDeviceEvent(cc, device, true);
  } // protected void deviceRemoved( String connectionPid, byte[] ieeeAddress )

  /**
   * The one-argument form also cleans storage. processDevice uses the two-argument form with false
   * when only the network address changed, which keeps the stored data.
   */
  public void clearHomeDevice(ZigBeeHomeDeviceSpi zbHomeDevice) {
    clearHomeDevice(zbHomeDevice, true);
  }

  public void clearHomeDevice(ZigBeeHomeDeviceSpi zbHomeDevice, boolean cleanStorage) {
    // Takes no lock itself. Its callers here, processDevice and handleEvent, hold adapterLock when
    // they call it.
    physicalDevices.remove(zbHomeDevice.getUID());

    // uncache device from provider
    Map map = (Map) connectionsAndDevices.get(zbHomeDevice.getZigBeeDevice()
        .getCoordinatorConnection());
    // The per-connection map is looked up with the device's getCoordinatorConnection() value, and
    // nothing is removed from it when no map is registered under that object.
    if (map != null) {
      map.remove(zbHomeDevice.getUID());
    }

    // deactivate
    zbHomeDevice.deactivateRecursive();
    // notify home device invalidated
    zbHomeDevice.homeDeviceInvalidatedRecursive();

    // clean the persistence db
    if (cleanStorage) {
      zbHomeDevice.cleanStorage();
    }
  }

  /**
   * Processes a ZigBee network device.
   *
   * @param cc coordinator connection
   * @param zbDevice ZigBee device to process
   * @param refreshMask device refresh mask
   * @param announced announcement flag
   *
   * @throws ZigBeeException
   */
  protected void processDevice(CoordinatorConnection cc, ZigBeeDevice zbDevice, int refreshMask,
      boolean announced) throws ZigBeeException
  {
    // Runs on the processor thread. The first locked block chooses between reusing, rebuilding or
    // skipping the object, the second caches it under its connection, and initialisation then runs
    // on another thread.
    ZigBeeHomeDeviceSpi zbHomeDevice = null;

    if (log.getDebug()) {
      log.debug("[ZigBeeHomeProtocolAdapter] Processing ZigBee device: \n" + zbDevice, null);
    }

    byte[] ieeeAddr = zbDevice.getIEEEAddress();
    // The UID is derived only from the IEEE address, so a node keeps the same key in
    // physicalDevices when its network address changes.
    String uid = DeviceClassUtils.bytesToString(ieeeAddr);

    // existing device objects are updated unless they have to be created anew
    boolean update = true;

    synchronized (adapterLock) {

      if (close || invalidate) {
        // Events still queued when close or invalidation began are dropped here.
        return;
      }

      zbHomeDevice = (ZigBeeHomeDeviceSpi) physicalDevices.get(uid);
      if (zbHomeDevice != null) {
        String oldNwkAddr = (String) zbHomeDevice.getProperties().get("nwk.address");

        if (refreshMask == 65535) {
          // Force device refresh
          log
              .info("[ZigBeeHomeProtocolAdapter] Clear device data in preparation for full device refresh: \n"
                  + zbDevice);
          // A refreshMask of 65535 discards the object and its stored data, so the node is rebuilt
          // from scratch. handleEvent requests this same mask after a successful OTA upgrade.
          clearHomeDevice(zbHomeDevice);
          zbHomeDevice = null;
        }
        else if (!ByteUtils.bytesToHexString(zbDevice.getNetworkAddress()).equals(oldNwkAddr)) {
          // If network address changes - this is new device with same IEEE
          // address
          log.info(
              "[ZigBeeHomeProtocolAdapter] New network address detected clear device objects: \n"
                  + zbDevice);
          // A known IEEE address reporting a network address different from the stored nwk.address
          // string drops the in-memory objects but keeps storage, because cleanStorage is false.
          clearHomeDevice(zbHomeDevice, false);
          zbHomeDevice = null;
        }
        else if (zbHomeDevice.inInitialization()) {
          log
              .info("[ZigBeeHomeProtocolAdapter] Device initialization is already in progress for device: \n"
                  + zbDevice);
          // While an earlier initialisation of the same node is still running, this event is
          // dropped rather than re-queued.
          return;
        }
      }

      // A node recorded by processNewNode is matched here once. It is forced into full
      // initialisation, treated as announced, and its entry is removed so that later events update
      // it normally.
      synchronized (removedDevices) {
        for (int i = 0; i < removedDevices.size(); i++) {
          byte[] removedZbDevice = (byte[]) removedDevices.get(i);
          if (ByteUtils.match(removedZbDevice, zbDevice.getIEEEAddress())) {
            update = false;
            announced = true;
            removedDevices.remove(i);
            break;
          }
        }
      }

      if (zbHomeDevice == null) {
        // The new object is registered in physicalDevices before the lock is released, so the next
        // event for this IEEE address finds it.
        update = false;
        zbHomeDevice =
            new ZigBeeHomeDeviceSpi(zbDevice, this, providersTracker, customizersTracker, log);

        physicalDevices.put(zbHomeDevice.getUID(), zbHomeDevice);
      }

    } // synchronized( adapterLock )

    synchronized (adapterLock) {
      // The device is cached per connection only while the connection is tracked. The map is
      // created on the first device and replaces the null value that openConnection stored.
      if (connectionsAndDevices.containsKey(cc)) {
        Map map = (Map) connectionsAndDevices.get(cc);
        if (map == null) {
          map = new LinkedHashMap();
          connectionsAndDevices.put(cc, map);
        }

        map.put(zbHomeDevice.getUID(), zbHomeDevice);
      }
    }

    // Reached even when the connection was no longer tracked, so such a node is still initialised
    // and stays in physicalDevices.
    initHomeDevice(zbHomeDevice, update, zbDevice, announced);

  } // protected void processDevice( CoordinatorConnection cc, ZigBeeDevice zbDevice, int refreshMask, boolean announced )
    // throws ZigBeeException

  /** Initializes or updates the home device objects asynchronously. */
  private void initHomeDevice(final ZigBeeHomeDeviceSpi zbHomeDevice, final boolean update,
      final ZigBeeDevice zbDevice, final boolean announced)
  {
    Runnable runnable = new Runnable() {
      public void run() {
        // The acquire and release pair brackets the work, and the release runs even when
        // initialisation throws. update decides between refreshing existing objects and building
        // them anew.
        try {
          zbHomeDevice.acquireInitializationSlot();
          if (update) {
            // device objects already exist in memory
            zbHomeDevice.updateRootHomeDevice(zclMetaDataService, zbDevice, announced);
          }
          else {
            // device objects are created from scratch
            zbHomeDevice.initRootHomeDevice(announced);
          }
        }
        catch (Throwable th) {
          log.error("[ZigBeeHomeProtocolAdapter] Error while processing an event for device "
              + (update ? "updated!" : "added!"), th);
        }
        finally {
          zbHomeDevice.releaseInitializationSlot();
        }
      }
    };

    // tpManager is null before a ThreadPoolManager is tracked or after it leaves; a dedicated
    // thread named after the UID is used then.
    if (tpManager != null) {
      tpManager.execute(runnable, "ZigBee HomeDevice Initialization: " + zbHomeDevice.getUID());
    }
    else {
      Thread th =
          new Thread(runnable, "ZigBee HomeDevice Initialization: " + zbHomeDevice.getUID());
      th.start();
    }
  } // private void initHomeDevice( final ZigBeeHomeDeviceSpi zbHomeDevice, final boolean update,
    // final ZigBeeDevice zbDevice, final boolean announced )

  /**
   * Processes a node from given connection.
   *
   * @param connectionPid coordinator connection Service PID name
   * @param deviceIEEE ZigBee node IEEE address
   * @param refreshMask Device reload mask
   * @param announced true - device just joined the network and was announced
   *          false - discovered in the network
   *
   * @throws ZigBeeException
   */
  protected void processDevice(String connectionPid, byte[] deviceIEEE, int refreshMask,
      boolean announced, boolean isJoinToNetwork) throws ZigBeeException
  {
    // The node is looked up in the connection's discovery service and the work is queued as
    // PROCESS_DEVICE, so processing happens on the processor thread rather than the caller's.
    CoordinatorConnection cc = getConnection(connectionPid);
    if (cc == null) {
      log.warning("[ZigBeeHomeProtocolAdapter] No coordinator connection tracked for pid "
          + connectionPid, null);
      return;
    }

    ZigBeeDevice device = cc.getNodeDiscoveryService().getDeviceByIEEEAddress(deviceIEEE);

    if (device == null) {
      log.error(
          "[ZigBeeHomeProtocolAdapter] NodeDiscoveryService contains no ZigBee device with IEEE address : "
              + ByteUtils.bytesToHexString(deviceIEEE),
          null);
      return;
    }

    addProcessDeviceEvent(cc, device, refreshMask, announced, isJoinToNetwork);
  } // protected void processDevice(String connectionPid, byte[] deviceIEEE, int refreshMask, boolean announced)

  /**
   * Processes discovery start for given coordinator connection.
   *
   * @param connectionPid coordinator connection Service PID name
   *
   * @throws ZigBeeException
   */
  protected void processDiscoveryStarted(String connectionPid) throws ZigBeeException {
    // Each cached device announces status 5 with no error, but only if the configuration enables
    // initialisation during search or the device is the coordinator. Nothing is announced once
    // close or invalidate is set.
    Collection zbHomeDevices = null;
    synchronized (adapterLock) {
      CoordinatorConnection conn = getConnection(connectionPid);
      if (conn == null) {
        log.warning("[ZigBeeHomeProtocolAdapter] No coordinator connection tracked for pid "
            + connectionPid, null);
        return;
      }

      zbHomeDevices = getAllDevices(conn);
    }
    if ((zbHomeDevices != null) && !zbHomeDevices.isEmpty()) {
      Iterator values = zbHomeDevices.iterator();
      while (values.hasNext()) {
        ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) values.next();
        if (!close && !invalidate
            && (configuration.initializingDuringDeviceSearch()
            || DeviceClassUtils.isCoordinator(zbHomeDevice.getZigBeeDevice()))) {
          // announce the discovery status without error
          zbHomeDevice.announceStatusRecursive(5, null);
        }
      }

    }
  }

  /**
   * Processes discovery finish for given connection.
   *
   * @param connectionPid coordinator connection Service PID name
   *
   * @throws ZigBeeException
   */
  protected void processDiscoveryFinished(String connectionPid) throws ZigBeeException {
    List zbHomeDevices = null;
    CoordinatorConnection conn = null;
    synchronized (adapterLock) {
      conn = getConnection(connectionPid);
      if (conn != null) {
        zbHomeDevices = getAllDevices(conn);
      }
    }
    synchronized (discoveryLock) {
      // This notifyAll releases an openConnection waiting for discovery to end, and it happens
      // even when the PID is unknown.
      discoveryLock.notifyAll();
    }
    if ((zbHomeDevices != null) && !zbHomeDevices.isEmpty()) {

      int size = zbHomeDevices.size();
      // The insertion-ordered list is walked backwards, so the device processed last announces
      // first. Each one re-announces its current status and error under the same filter as
      // processDiscoveryStarted.
      for (int i = size - 1; i >= 0; i--) {
        ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) zbHomeDevices.get(i);
        if (!close && !invalidate
            && (configuration.initializingDuringDeviceSearch()
            || DeviceClassUtils.isCoordinator(zbHomeDevice.getZigBeeDevice()))) {
          // notify status announced
          zbHomeDevice.announceStatusRecursive(zbHomeDevice.status, zbHomeDevice.error);
        }
      }
    }
  } // protected void processDiscoveryFinished( String connectionPid )

  /**
   * @return the connections
   */
  @SuppressWarnings("unchecked")
  public List getAllConnections() {
    // Copies the keys without locking. Callers here hold adapterLock so the map cannot change
    // during the copy.
    List result = new ArrayList(connectionsAndDevices.size());
    Iterator connections = connectionsAndDevices.keySet().iterator();
    while (connections.hasNext()) {
      result.add(connections.next());
    }
    return result;
  }

  /**
   * @param connection connection to get list for
   * @return the devices - containing the coordinator
   */
  @SuppressWarnings("unchecked")
  public List getAllDevices(CoordinatorConnection connection) {
    // Returns null for an unknown connection or for one whose value is still null because it has
    // no devices yet. Otherwise it returns a copy in processing order; the HashMap cast holds
    // because LinkedHashMap extends HashMap.
    HashMap devices = (HashMap) connectionsAndDevices.get(connection);
    if (devices != null) {
      List result = new ArrayList(devices.size());
      Iterator iter = devices.values().iterator();
      while (iter.hasNext()) {
        result.add(iter.next());
      }
      return result;
    }
    return null;
  }

  /**
   * @return the phisical devices contained in the adapter
   */
  @SuppressWarnings("unchecked")
  public List getAllPhysicalDevices() {
    // Callers take adapterLock around this copy and can then walk it after releasing the lock.
    List result = new ArrayList(physicalDevices.size());
    Iterator devices = physicalDevices.values().iterator();
    while (devices.hasNext()) {
      result.add(devices.next());
    }
    return result;
  }

  /**
   * Returns ZigBeeHomeDeviceSpi service object by given IEEE address.
   *
   * @param ieeeAddress ZigBee network node IEEE address
   * @return ZigBeeHomeDeviceSpi service object by given IEEE address
   */
  @Override
  public ZigBeeHomeDeviceSpi getDeviceByIEEEAddress(byte[] ieeeAddress) {
    // A null address returns null before bytesToString is reached.
    if (ieeeAddress == null) {
      return null;
    }
    String uid = DeviceClassUtils.bytesToString(ieeeAddress);
    synchronized (adapterLock) {
      return (ZigBeeHomeDeviceSpi) physicalDevices.get(uid);
    }
  }

  /**
   * Returns ZigBeeHomeDeviceSpi service object collection.
   *
   * @param controllerId ZigBee controller identifier
   * @return ZigBeeHomeDeviceSpi service object collection
   */
  @SuppressWarnings("unchecked")
  public Collection getDevicesByControllerId(String controllerId) {
    // Only the first connection with a matching controller.id counts. null is returned when none
    // matches or when that connection has no devices.
    synchronized (adapterLock) {
      Iterator connections = this.connectionsAndDevices.keySet().iterator();
      while (connections.hasNext()) {
        CoordinatorConnection connection = (CoordinatorConnection) connections.next();
        Dictionary conProperties = connection.getConnectionProperties();
        if (!controllerId.equals(conProperties
            .get("controller.id"))) {
          continue;
        }
        HashMap devices =
            (HashMap) this.connectionsAndDevices.get(connection);
        if ((devices != null) && (devices.size() > 0)) {
          Collection result = new ArrayList(devices.size());
          Iterator iter = devices.values().iterator();
          while (iter.hasNext()) {
            result.add(iter.next());
          }
          return result;
        }
        break;
      }
    }
    return null;
  }

  /**
   * Removes ZigBeeHomeDeviceSpi service objects by given controller identifier.
   *
   * @param controllerId ZigBee controller identifier
   */
  @SuppressWarnings("unchecked")
  public void removeDevicesByControllerId(String controllerId) {

    // Removes every non-coordinator device of the controller's connection with notify true. An
    // error from one device, such as the IllegalStateException from removeHomeDevice, is logged
    // and the loop continues.
    CoordinatorConnection connection =
        getConnectionByProperty("controller.id", controllerId);
    if (connection != null) {

      Collection zbHomeDevices = null;
      synchronized (adapterLock) {
        zbHomeDevices = getAllDevices(connection);
      }

      if (zbHomeDevices != null) {
        Iterator iter = zbHomeDevices.iterator();
        while (iter.hasNext()) {
          ZigBeeHomeDeviceSpi zbHomeDevice = (ZigBeeHomeDeviceSpi) iter.next();
          if (!DeviceClassUtils.isCoordinator(zbHomeDevice.getZigBeeDevice())) {
            try {
              removeHomeDevice(zbHomeDevice, true);
            }
            catch (Throwable t) {
              log.warning("Error while removing device " + zbHomeDevice.getUID()
                  + " from the ZB network.", t);
            }
          }
        }
      }
    }
  }

  /**
   * @see com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess#getDefaultPropertyMetaData(java.lang.String,
   *      java.lang.String, java.lang.String)
   */
  public Map getDefaultPropertyMetaData(String dc, String deviceClassType, String property) {
    // Returns a copy. The result is null when no admin is set, when the admin throws, or when it
    // has no metadata.
    Map metadata = null;
    HomeDeviceAdminSpi homeDeviceAdminSpi = getHomeDeviceAdminSpi();
    if (homeDeviceAdminSpi != null) {
      try {
        metadata = homeDeviceAdminSpi.getDefaultPropertyMetaData(dc, deviceClassType, property);
      }
      catch (RuntimeException re) {
        log.warning(
            "[ZigBeeHomeProtocolAdapter] Error while calling HomeDeviceAdminSpi#getDefaultPropertyMetaData!", re);
      }
    }
    return metadata == null ? null : new HashMap(metadata);
  }

  /**
   * @see com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess#getDefaultOperationMetaData(java.lang.String,
   *      java.lang.String, java.lang.String)
   */
  public Map getDefaultOperationMetaData(String deviceClass, String deviceClassType,
      String operation)
  {
    Map metadata = null;
    HomeDeviceAdminSpi homeDeviceAdminSpi = getHomeDeviceAdminSpi();
    if (homeDeviceAdminSpi != null) {
      try {
        metadata = homeDeviceAdminSpi.getDefaultOperationMetaData(deviceClass, deviceClassType, operation);
      }
      catch (RuntimeException re) {
        log.warning(
            "[ZigBeeHomeProtocolAdapter] Error while calling HomeDeviceAdminSpi#getDefaultOperationMetaData!", re);
      }
    }
    // Unlike getDefaultPropertyMetaData, this returns an empty map instead of null.
    return (metadata == null ? new HashMap(5) : new HashMap(metadata));
  }

  /**
   * Forwards a device class object property change to the HomeDeviceAdminSpi.
   *
   * @param device HomeDeviceSpiAccess service object
   * @param dco DeviceClassObjectSpi object
   * @param propertyName property name
   * @param value property value
   */
  public void deviceClassObjectPropertyChanged(HomeDeviceSpiAccess device,
      DeviceClassObjectSpi dco, String propertyName, Object value)
  {
    // Forwarded only while an admin is set. A RuntimeException from the admin is logged rather
    // than passed back to the device that reported the change.
    HomeDeviceAdminSpi homeDeviceAdminSpi = getHomeDeviceAdminSpi();

    if (homeDeviceAdminSpi != null) {
      try {
        homeDeviceAdminSpi.deviceClassObjectPropertyChanged(device, dco, propertyName, value);
      }
      catch (RuntimeException re) {
        log.warning(
            "[ZigBeeHomeProtocolAdapter] Error while calling deviceClassObjectPropertyChanged for device with UID "
          + device.getUID(), re);
      }
    }
  } // public void deviceClassObjectPropertyChanged( HomeDeviceSpiAccess device, DeviceClassObjectSpi dco,
    // String propertyName, Object value )

  /**
   * Forwards a home device refresh to the HomeDeviceAdminSpi.
   *
   * @param device HomeDeviceSpiAccess service object
   * @param deviceClassObjectSpi DeviceClassObjectSpi object
   * @param changedProperty changed property name
   */
  public void homeDeviceRefresh(HomeDeviceSpiAccess device,
      DeviceClassObjectSpi deviceClassObjectSpi, String changedProperty)
  {
    HomeDeviceAdminSpi homeDeviceAdminSpi = getHomeDeviceAdminSpi();
    if (homeDeviceAdminSpi != null) {
      try {
        homeDeviceAdminSpi.homeDeviceRefresh(device, deviceClassObjectSpi, changedProperty);
      }
      catch (RuntimeException re) {
        log.warning(
            "[ZigBeeHomeProtocolAdapter] Error while calling deviceClassObjectPropertyChanged for device with UID "
          + device.getUID(), re);
      }
    }
  }

  /**
   * Notifies the protocol adapter that the device has been removed from the home device manager.
   *
   * @param zbHomeDevice the device to be removed.
   */
  public void homeDeviceRemoved(HomeDeviceSpiAccess zbHomeDevice) {
    // The given object is matched to the cached one by IEEE address, and an unknown address throws
    // IllegalArgumentException. Otherwise removal is queued with notify true for the connection
    // unwrapped from MonitoredCoordinatorConnection.
    ZigBeeDevice device = zbHomeDevice.getZigBeeDevice();
    ZigBeeHomeDeviceSpi spi = getDeviceByIEEEAddress(device.getIEEEAddress());

    if (spi == null) {
      throw new IllegalArgumentException("Cannot find ZigBee home device with IEEE address "
          + ByteUtils.bytesToHexString(device.getIEEEAddress()));
    }

    CoordinatorConnection cc =
        ((ZigBeeHomeDeviceSpi.MonitoredCoordinatorConnection) device
            .getCoordinatorConnection()).getCoordinatorConnection();
    addRemoveDeviceEvent(cc, spi, true);
  }

  /**
   * @return the zclMetaDataService
   */
  @Override
  public ZCLMetaDataService getZCLMetaDataService() {
    return zclMetaDataService;
  }

  /**
   * @param zbDevice ZigBee device
   * @return the zbDevice storage
   */
  public HomeDeviceStorage getHomeDeviceStorage(ZigBeeDevice zbDevice) {
    return new ZigBeeHomeDeviceStorage(this, log, zbDevice);
  }

  // Protected methods.
  /**
   * @return HomeDeviceAdminSpi service object
   */
  HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
    return homeDeviceAdminSpi;
  }

  /**
   * @return ThreadPoolManager service object
   */
  ThreadPoolManager getThreadPoolManager() {
    return tpManager;
  }

  /**
   * @return OTAUpgradeAdmin service object
   */
  OTAUpgradeAdmin getOTAUpgradeAdmin() {
    return otaUpgradeAdmin;
  }

  /**
   * @return ZigBeeHomeDeviceStatusPolling service object
   */
  ZigBeeHomeDeviceStatusPolling getZigBeeHomeDeviceStatusPolling() {
    return statusPolling;
  }

  /**
   * @return ZigBeeHomeProtocolConfiguration service object
   */
  ZigBeeHomeProtocolConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * @return ZigBeeDeviceConfigurable service object
   */
  public ZigBeeDeviceConfigurable getDeviceClassConfiguration() {
    return zbDeviceConfigurable;
  }

  /**
   * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
   */
  public void handleEvent(Event event) {
    // A controller_reset event records its panServicePid, so the next closeConnection for that PID
    // removes the devices instead of invalidating them. Events without that property are ignored.
    if ("com/zalnoren/mbs/services/zigbee/controller_reset".equals(event.getTopic())) {
      Object panId = event.getProperty("panServicePid");
      if (panId != null) {
        if (lPendingReset == null) {
          lPendingReset = new ArrayList();
        }
        lPendingReset.add(panId);
      }
    }
    else if ("com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED"
        .equals(event.getTopic())) {
      OTAUpgradeStatus.State state =
          (OTAUpgradeStatus.State) event.getProperty("state");
      byte[] ieeeAddress =
          (byte[]) event.getProperty("ieee.address");
      Boolean readoutDisabled =
          (Boolean) event.getProperty("readout.disabled");
      ZigBeeHomeDeviceSpi zbDevice = getDeviceByIEEEAddress(ieeeAddress);
      // Events for unknown nodes, or events without a state, are ignored.
      if ((zbDevice == null) || (state == null)) {
        return;
      }
      // After a successful upgrade, unless readout.disabled is true, the node's objects and
      // storage are cleared under adapterLock and a full refresh with mask 65535 is requested. The
      // method then returns without a status update.
      if (state == OTAUpgradeStatus.State.SUCCESSFUL) {
        // Read out Endpoints, Clusters, Trust Center information
        if ((readoutDisabled == null) || !readoutDisabled.booleanValue()) {
          // remove the device objects from the storage
          synchronized (adapterLock) {
            clearHomeDevice(zbDevice);
          }
          try {
            zbDevice.getZigBeeDevice().refresh(65535);
          }
          catch (ZigBeeException e) {
            log.error(
                "[ZigBeeHomeProtocolAdapter] Device refresh failed for device with UID "
              + zbDevice.getUID(), e);
          }
          return;
        }
        else {
          log
              .info("[ZigBeeHomeProtocolAdapter] Device refresh isn't performed on a successful OTAU for device with UID "
              + zbDevice.getUID());
        }
      }
      // All other states, and a successful upgrade with readout disabled, update only the firmware
      // status.
      setFirmwareUpdatingStatus(zbDevice, state);
    }
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
   */
  public Object addingService(ServiceReference reference) {
    // ServiceTracker calls this for services already registered when it opens as well as for later
    // ones. The returned object is what it passes to modifiedService and removedService.
    Object service = bc.getService(reference);
    if (service instanceof CoordinatorConnection) {
      CoordinatorConnection cc = (CoordinatorConnection) service;
      try {
        // connections tracked while opening all connections are processed first
        addOpenConnectionEvent(cc, openConnections);
      }
      catch (Exception e) {
        log.error(
            "[ZigBeeHomeProtocolAdapter] Error while processing connection opened with properties "
                + cc.getConnectionProperties(),
            e);
      }
    }
    if (service instanceof OTAUpgradeAdmin) {
      setOTAUpgradeAdmin((OTAUpgradeAdmin) service);
    }
    if (service instanceof ThreadPoolManager) {
      this.tpManager = (ThreadPoolManager) service;
    }
    return service;
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
   *      java.lang.Object)
   */
  public void modifiedService(ServiceReference reference, Object service) {
    // A change to a connection's properties refreshes each cached device's connection properties.
    // OTA admin and thread pool updates simply set the reference again.
    if (service instanceof CoordinatorConnection) {
      CoordinatorConnection cc = (CoordinatorConnection) service;
      try {
        updateConnection(cc);
      }
      catch (Exception e) {
        log.error(
            "[ZigBeeHomeProtocolAdapter] Error while processing connection updated with properties "
                + cc.getConnectionProperties(),
            e);
      }
    }
    if (service instanceof OTAUpgradeAdmin) {
      setOTAUpgradeAdmin((OTAUpgradeAdmin) service);
    }
    if (service instanceof ThreadPoolManager) {
      this.tpManager = (ThreadPoolManager) service;
    }
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
   *      java.lang.Object)
   */
  public void removedService(ServiceReference reference, Object service) {
    if (service instanceof CoordinatorConnection) {
      CoordinatorConnection cc = (CoordinatorConnection) service;
      boolean connectionPresent = false;
      // Only connections still in the map get a CLOSE_CONNECTION. After closeConnections or
      // invalidateConnections have dropped them, closing the tracker queues nothing.
      synchronized (adapterLock) {
        connectionPresent = connectionsAndDevices.containsKey(cc);
      }
      try {
        if (connectionPresent) {
          addCloseConnectionEvent(cc);
        }
      }
      catch (Exception e) {
        log
            .error(
                "[ZigBeeHomeProtocolAdapter] Error while processing connection closed with properties "
                    + cc.getConnectionProperties(),
                e);
      }
    }
    if (service instanceof OTAUpgradeAdmin) {
      // Clearing the admin recomputes statuses with no admin, which returns devices at status 8 to
      // status 2.
      setOTAUpgradeAdmin(null);
    }
    if (service instanceof ThreadPoolManager) {
      this.tpManager = null;
    }
  }

  private void setOTAUpgradeAdmin(final OTAUpgradeAdmin ota) {
    // Records the admin and recomputes every device's firmware status in the background. The loop
    // stops as soon as otaUpgradeAdmin no longer equals the admin this job was started for,
    // leaving the rest to the newer job.
    this.otaUpgradeAdmin = ota;

    Runnable runnable = new Runnable() {
      @SuppressWarnings("unchecked")
      public void run() {
        synchronized (adapterLock) {
          Iterator i = getAllPhysicalDevices().iterator();
          while (i.hasNext() && ota == otaUpgradeAdmin) {
            ZigBeeHomeDeviceSpi zbDevice = (ZigBeeHomeDeviceSpi) i.next();
            // Nodes without cluster 25, or every node when no admin is present, leave status 8 and
            // are skipped.
            if (!DeviceClassUtils.hasCluster(zbDevice.getZigBeeDevice(), false,
                25) || (otaUpgradeAdmin == null)) {
              // no upgrade possible: leave the firmware update status
              if (zbDevice.getStatus() == 8) {
                zbDevice.setStatusRecursive(2, true, null);
              }
              continue;
            }
            OTAUpgradeStatus status = null;
            try {
              // An IllegalArgumentException from getStatus is logged and the device keeps its
              // status, as it also does when the status is null.
              status =
                  otaUpgradeAdmin.getStatus(zbDevice.getZigBeeDevice().getIEEEAddress());
            }
            catch (IllegalArgumentException e) {
              log.warning("[ZigBeeHomeProtocolAdapter] Unable to get OTA Upgrade status for device: "
                  + zbDevice.getUID(), e);
            }
            if (status != null) {
              setFirmwareUpdatingStatus(zbDevice, status.getState());
            }
          }
        }
      }
    };

    if (tpManager != null) {
      tpManager.execute(runnable,
          "[ZigBeeHomeProtocolAdapter] Update devices state on OTAUpgradeAdmin.");
    }
    else {
      Thread th =
          new Thread(runnable,
              "[ZigBeeHomeProtocolAdapter] Update devices state on OTAUpgradeAdmin.");
      th.start();
    }
  }

  private void setFirmwareUpdatingStatus(ZigBeeHomeDeviceSpi zbDevice,
      OTAUpgradeStatus.State state) {
    // WAITING_TO_UPGRAGE sets status 8 recursively unless it is already 8, and any other state
    // returns a device at 8 to status 2. A null state changes nothing.
    if (state != null) {
      if (state == OTAUpgradeStatus.State.WAITING_TO_UPGRAGE) {
        if (zbDevice.getStatus() != 8) {
          zbDevice.setStatusRecursive(8, true, null);
        }
      }
      else if (zbDevice.getStatus() == 8) {
        zbDevice.setStatusRecursive(2, true, null);
      }
    }
  }

  /**
   * Device connection events.
   */
  static class ConnectionEvent {

    /** Open connection event */
    static final int OPEN_CONNECTION = 0;
    /** Open all connections event */
    static final int OPEN_ALL_CONNECTIONS = 16;
    /** Close connection event */
    static final int CLOSE_CONNECTION = 1;
    /** Close all connections event */
    static final int CLOSE_ALL_CONNECTIONS = 17;
    /** Invalidate connection event */
    static final int INVALIDATE_CONNECTION = 2;
    /** Invalidate all connections event */
    static final int INVALIDATE_ALL_CONNECTIONS = 18;
    /** Process device event */
    static final int PROCESS_DEVICE = 3;
    /** Remove device event */
    static final int REMOVE_DEVICE = 4;

    /**
     * One class carries every event kind, and the constructor used decides which fields are set:
     * connection only, PROCESS_DEVICE fields, or REMOVE_DEVICE fields. Fields that are not set
     * keep their defaults of null, false and 0.
     */
    int type = OPEN_CONNECTION;
    CoordinatorConnection cc;

    // PROCESS_DEVICE Variables
    ZigBeeDevice zbDevice;
    boolean announced;
    // REMOVE_DEVICE Variables
    ZigBeeHomeDeviceSpi hdSpi;
    boolean notify;
    int refreshMask = 0;

    boolean isJoinToNetwork;

    ConnectionEvent(int type, CoordinatorConnection cc) {
      this.type = type;
      this.cc = cc;
    }

    ConnectionEvent(int type, CoordinatorConnection cc, ZigBeeDevice zbDevice, int refreshMask,
        boolean announced, boolean isJoinToNetwork)
    {
      this.type = type;
      this.cc = cc;
      this.zbDevice = zbDevice;
      this.announced = announced;
      this.refreshMask = refreshMask;
      this.isJoinToNetwork = isJoinToNetwork;
    }

    ConnectionEvent(int type, CoordinatorConnection cc, ZigBeeHomeDeviceSpi hdSpi, boolean notify) {
      this.type = type;
      this.cc = cc;
      this.hdSpi = hdSpi;
      this.notify = notify;
    }

    int getType() {
      return type;
    }

    CoordinatorConnection getCoordinatorConnection() {
      return cc;
    }

    ZigBeeDevice getDevice() {
      return zbDevice;
    }

    ZigBeeHomeDeviceSpi getHomeDeviceSpi() {
      return hdSpi;
    }

    boolean getNotify() {
      return notify;
    }

    int getRefreshMask() {
      return refreshMask;
    }

    boolean getAnnounced() {
      return announced;
    }

    boolean getIsJoinToNetwork() {
      return isJoinToNetwork;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ConnectionEvent");
      sb.append(": ");
      sb.append("Type: ");
      sb.append(getTypeString(type));

      return sb.toString();
    }

    /**
     * A type without a case prints as its number; for example, 5 gives "5".
     */
    String getTypeString(int type) {
      switch (type) {
        case OPEN_CONNECTION:
          return "OPEN_CONNECTION";
        case CLOSE_CONNECTION:
          return "CLOSE_CONNECTION";
        case INVALIDATE_CONNECTION:
          return "INVALIDATE_CONNECTION";
        case PROCESS_DEVICE:
          return "PROCESS_DEVICE";
        case REMOVE_DEVICE:
          return "REMOVE_DEVICE";
        case OPEN_ALL_CONNECTIONS:
          return "OPEN_ALL_CONNECTIONS";
        case CLOSE_ALL_CONNECTIONS:
          return "CLOSE_ALL_CONNECTIONS";
        case INVALIDATE_ALL_CONNECTIONS:
          return "INVALIDATE_ALL_CONNECTIONS";
      }
      return Integer.toString(type); // default
    }

  } // static class ConnectionEvent {

  /**
   * Connections events processor.
   */
  class ConnectionEventProcessor implements Runnable {

    /**
     * FIFO of pending events guarded by synch. add appends to it and addFirst prepends.
     */
    LinkedList queue = new LinkedList();
    /**
     * Once true, OPEN events still queued are skipped and the loop ends when the queue is empty.
     * Other events added before then are still processed.
     */
    boolean closed = false;
    Object synch = new Object();

    // The main logic:
    @SuppressWarnings("unchecked")
    public void run() {

      while (true) {
        ConnectionEvent connectionEvent = null;
        synchronized (synch) {
          // Waits until an event arrives or the processor is closed. An interrupt is logged and
          // the wait resumes.
          while (queue.isEmpty() && !closed) {
            try {
              synch.wait();
            }
            catch (InterruptedException e) {
              log.warning(
                  "[ZigBeeHomeProtocolAdapter] Interrupted while waiting for connection events.",
                  e);
            }
          }
          if (!queue.isEmpty()) {
            connectionEvent = (ConnectionEvent) queue.removeFirst();
          }
        } // synchronized( synch ) {

        // Events are handled outside synch, so other threads calling add() never wait for a long
        // openConnection or processDevice.
        if (connectionEvent != null) {
          try {
            if (log.getDebug()) {
              log.debug("[ZigBeeHomeProtocolAdapter] Will process event " + connectionEvent, null);
            }
            switch (connectionEvent.getType()) {
              case ConnectionEvent.OPEN_CONNECTION:
                if (!closed) {
                  processOpenConnection(connectionEvent.getCoordinatorConnection());
                }
                break;
              case ConnectionEvent.CLOSE_CONNECTION:
                processCloseConnection(connectionEvent.getCoordinatorConnection());
                break;
              case ConnectionEvent.PROCESS_DEVICE:
                processDevice0(connectionEvent.getCoordinatorConnection(), connectionEvent
                    .getDevice(), connectionEvent.getRefreshMask(), connectionEvent.getAnnounced());
                break;
              case ConnectionEvent.REMOVE_DEVICE:
                processRemoveDevice(connectionEvent.getCoordinatorConnection(), connectionEvent
                    .getHomeDeviceSpi(), connectionEvent.getNotify());
                break;
              case ConnectionEvent.OPEN_ALL_CONNECTIONS:
                if (!closed) {
                  openConnections();
                }
                break;
              case ConnectionEvent.CLOSE_ALL_CONNECTIONS:
                processCloseConnections();
                break;
              case ConnectionEvent.INVALIDATE_ALL_CONNECTIONS:
                processInvalidateConnections();
                break;
            }
          }
          catch (Throwable th) {
            // prevent thread death
            log.error("[ZigBeeHomeProtocolAdapter] Error while processing connection event!", th);
          }

        } // if( connectionEvent != null )

        // The thread exits only when it is closed and the queue is drained, and the notifyAll here
        // is what ends waitToFinish early.
        synchronized (synch) {
          if (closed && queue.isEmpty()) {
            synch.notifyAll();
            break;
          }
        }
      } // while( true )

    } // public void run()

    /**
     * notifyAll wakes both the run loop and a waitToFinish caller, which rechecks the queue.
     */
    public void add(ConnectionEvent event) {
      synchronized (synch) {
        if (log.getDebug()) {
          log.debug("[ZigBeeHomeProtocolAdapter] Adding " + event, null);
        }
        queue.add(event);
        synch.notifyAll();
      }
    }

    /**
     * Used for connections found while all connections are being opened, so they are handled
     * before anything queued earlier.
     */
    public void addFirst(ConnectionEvent event) {
      synchronized (synch) {
        queue.addFirst(event);
        synch.notifyAll();
      }
    }

    public void close() {
      synchronized (synch) {
        closed = true;
        synch.notifyAll();
      }
    }

    /**
     * Waits at most 2000 ms in total. close() marks the processor closed first, so run notifies
     * only after the final event has finished, which ends this wait early. After an interrupt the
     * loop continues with the elapsed time; for example, 700 ms waited leaves 1300 ms.
     */
    public void waitToFinish() {
      synchronized (synch) {
        long startTime = System.currentTimeMillis();
        long waited = 0;
        while (!queue.isEmpty() && (waited < 2000)) {
          try {
            synch.wait(2000 - waited);
            waited = System.currentTimeMillis() - startTime;
          }
          catch (InterruptedException e) {
            log.error("[ZigBeeHomeProtocolAdapter] Unexpected exception!", e);
          }
        }
        synch.notifyAll();
      } // synchronized( synch ) {
    } // public void waitToFinish()

    public boolean isClosed() {
      return closed;
    }

    /**
     * These wrappers run the adapter's methods on the processor thread, and any exception they
     * throw reaches the catch in run, which logs it.
     */
    private void processOpenConnection(CoordinatorConnection cc) throws ZigBeeException {
      openConnection(cc);
    }

    private void processCloseConnections() {
      closeConnections();
    }

    private void processInvalidateConnections() {
      invalidateConnections();
    }

    private void processCloseConnection(CoordinatorConnection coordinatorConnection) {
      ZigBeeHomeProtocolAdapter.this.closeConnection(coordinatorConnection);
    }

    private void processDevice0(CoordinatorConnection cc, ZigBeeDevice zbDevice, int refreshMask,
        boolean announced) throws ZigBeeException
    {
      ZigBeeHomeProtocolAdapter.this.processDevice(cc, zbDevice, refreshMask, announced);
    }

    private void processRemoveDevice(CoordinatorConnection cc, ZigBeeHomeDeviceSpi zbHomeDeviceSpi,
        boolean notify) throws ZigBeeException
    {
      ZigBeeHomeProtocolAdapter.this.deviceRemoved(cc, zbHomeDeviceSpi, notify);
    }

  } // class ConnectionEventProcessor implements Runnable

  /**
   * Applies a new device configuration entry to all physical devices.
   */
  public void processZigBeeConfiguration(ZigBeeDeviceConfigurationEntry zbEntry) {
    if (log.getDebug()) {
      log.debug(
          "[ZigBeeHomeProtocolAdapter] Processing new device configuration " + zbEntry, null);
    }
    List homeDevices = null;
    // The device list is copied under adapterLock and configure runs outside it, so devices added
    // after the copy are not configured by this call.
    synchronized (adapterLock) {
      homeDevices = getAllPhysicalDevices();
    }

    ZigBeeHomeDeviceSpi zbHomeDevice;
    for (Iterator<ZigBeeHomeDeviceSpi> iter = homeDevices.iterator(); iter.hasNext();) {
      zbHomeDevice = iter.next();
      zbHomeDevice.configure(zbEntry);
    }
  } // public void processZigBeeConfiguration( ZigBeeDeviceConfigurationEntry zbEntry )

}
