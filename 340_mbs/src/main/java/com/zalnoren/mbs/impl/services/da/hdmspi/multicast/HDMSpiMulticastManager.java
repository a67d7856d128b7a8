/*
 * Tracks MulticastHandler services of protocol adapters, keyed by their "adapter.name" property,
 * and forwards device and group membership changes and group-wide device class object operations
 * to a MulticastHandlerThread together with that adapter's handler data. Public entry points
 * convert HomeDeviceInternal lists to HomeDeviceSpiImpl lists. Under managerLock they check
 * isClosed and look up the adapter's MulticastHandlerData before handing work to the thread.
 * Thread tasks call back checkHandlerAndStoreData, which confirms by identity that the same
 * handler data is still registered before recording results in it. The expected order is
 * setApiMulticastManager, openMulticast, startMulticastThread and finally close.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassOldMethods;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.AsyncMethodInvokePool;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.MulticastPoolManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AbstractMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AddDeviceMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AddGroupMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.DCOOperationMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.GroupOperationMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.RemoveDeviceMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.RemoveGroupMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.SetDCOPropertyMulticastCommand;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.multicast.ApiMulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.multicast.SpiMulticastManager;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.MulticastHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Multicast org.osgi.service.hdm.spi.MulticastHandler service objects and HomeDeviceSpi adding/removing are executed in separate thread.
 */
public class HDMSpiMulticastManager implements ServiceTrackerCustomizer<MulticastHandler, MulticastHandler>, SpiMulticastManager {

  /**
   * Positions of the arguments in the Object[] that invokeGroupOperation packs when security is on
   * and that invokeGroupOperationSecure(Object[]) unpacks. The eleven indices 0 to 10 must stay in
   * step with the array length of 11 and with both methods.
   */
  private static final int INDEX_GROUP_UID = 0;
  private static final int INDEX_DEVICE_CLASS = 1;
  private static final int INDEX_NAME = 2;
  private static final int INDEX_ARGUMENTS = 3;
  private static final int INDEX_PROPERTY_VALUE = 4;
  private static final int INDEX_INCLUDE_CHILD_ZONES = 5;
  private static final int INDEX_GROUPS = 6;
  private static final int INDEX_GROUP_DEVICES_BY_ADAPTER = 7;
  private static final int INDEX_GROUP_DEVICES_NO_ACCESS = 8;
  private static final int INDEX_GROUP_COMMON_DEVICES = 9;
  private static final int INDEX_IS_DCO_OPERATION = 10;

  /**
   * Null until open succeeds. It also stays null when ServiceTracker.open throws
   * IllegalStateException, in which case close skips it.
   */
  private ServiceTracker<MulticastHandler, MulticastHandler> tracker;

  /**
   * Map<String adapterName, MulticastHandlerData (multicast handler service and other data about the handler)>
   * It is set by a service tracker customized object.
   */
  private HashMap<String, MulticastHandlerData> handlers;
  /**
   * Supplies the bundle context used to get and unget MulticastHandler services in the tracker
   * callbacks; the tracker itself is created with the context passed to openMulticast.
   */
  private Activator activator;
  /**
   * Checked after opening to catch a close that happened meanwhile. It also supplies the pool
   * manager for the security wrapper and the FI helper used to read item metadata.
   */
  private DACore da;
  /**
   * Set after construction through setApiMulticastManager. It must be set before the tracker is
   * opened, because addingService calls getGroups on it without a null check, and the warning and
   * debug messages format group IDs through it.
   */
  private ApiMulticastManager apiMulticastManager;
  /**
   * Loads the device class interface named in a group operation, so the class's support for the
   * operation or property can be checked before any command is built.
   */
  private DeviceClassLoader dcLoader;
  /**
   * The manager's own pool manager, shared with the thread; its async method invoke pool is passed
   * to each AsyncMethodInvoke while waiting for group operations.
   */
  private MulticastPoolManager poolManager;
  /**
   * Created in the constructor but only started by startMulticastThread. Every add, remove and
   * group operation request is forwarded to it while managerLock is held.
   */
  private MulticastHandlerThread thread;
  /**
   * Null when no security is present. Every use is guarded by BaseSecurity.hasSecurity(), so that
   * check must give the same answer as it did at construction.
   */
  private MulticastSecurityImpl secImpl;
  /** Used to synchronize closing and the access to the handlers */
  private Object managerLock;
  /** Is true between opening the service tracker and closing it. Can be used when not synchronized */
  private boolean isTrackerOpened;
  /** Synchronized data that can be used when need to be executed atomically regarding closing */
  private boolean isClosed;

  public HDMSpiMulticastManager(DACore da, DeviceClassLoader dcLoader, Activator activator) {
    this.activator = activator;
    this.da = da;
    this.dcLoader = dcLoader;
    this.isTrackerOpened = false;
    this.poolManager = new MulticastPoolManager();
    this.managerLock = new Object();
    this.thread = new MulticastHandlerThread(activator, da, this, poolManager);
    this.secImpl = BaseSecurity.hasSecurity() ? new MulticastSecurityImpl(da.getPoolManager()) : null;
  }

  public void setApiMulticastManager(ApiMulticastManager apiMulticastManager) {
    this.apiMulticastManager = apiMulticastManager;
  }

  public void openMulticast(BundleContext bc) {
    // If close already ran, open returns without creating a tracker; the close below then only
    // sets the flag again and closes the thread again.
    open(bc);
    DACore da = this.da;
    if (da.isClosed()) {
      /* If the da has been closed meanwhile then the multicast should be closed, too. */
      close();
    }
  }

  private void open(BundleContext bc) {
    synchronized (managerLock) {
      // Once close has set isClosed, no tracker is created, so a close followed by an open leaves
      // nothing tracked.
      if (isClosed) return;  // da has been closed
    }

    try {
      // ServiceTracker.open calls addingService for every MulticastHandler already registered. The
      // handlers map may therefore be filled before isTrackerOpened becomes true.
      tracker = new ServiceTracker(bc, MulticastHandler.class.getName(), this);
      tracker.open();
      isTrackerOpened = true;
    } catch (IllegalStateException ex) {
      tracker = null;
    }
  }

  public boolean isTrackerOpened() {
    return isTrackerOpened;
  }

  /**
   * Construction only creates the thread; this is the only place in this class that starts it.
   */
  public void startMulticastThread() {
    thread.startThread();
  }

  public void close() {
    synchronized (managerLock) {
      // The flag is set first, under managerLock. Every later lock-holding method, including
      // addingService, removedService and checkHandlerAndStoreData, then sees the manager as
      // closed before the tracker and thread are shut down.
      isClosed = true;
    }

    if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager will be closed");
    ServiceTracker tracker = this.tracker;
    if (tracker != null) {
      // Closing the tracker calls removedService for each tracked handler. Because isClosed is
      // already true, removedService leaves the handlers map as it is and only ungets the service.
      tracker.close();
      isTrackerOpened = false;
    }

    // The thread is closed last, after no new handler can be tracked or forwarded.
    thread.close();
  }

  /**
   * Returns whether the manager is closed. The flag is read without synchronization.
   */
  public boolean isClosed() {
    return isClosed;
  }

  // ---------------- ServiceTrackerCustomizer implementation ----------------

  public MulticastHandler addingService(ServiceReference<MulticastHandler> reference) {
    // Returning null from addingService tells the ServiceTracker not to track the service. Each
    // rejecting path below therefore ungets the service it obtained and returns null; a returned
    // handler is later passed back to removedService.
    BundleContext bc = activator.getBundleContext();
    MulticastHandler multicastHandler;
    try {
      multicastHandler = bc.getService(reference);
    } catch (IllegalStateException ex) {
      /* The bundle context is no longer valid */
      return null;
    }
    // getService returns null when the service has been unregistered meanwhile. Nothing was
    // obtained in that case, so nothing is ungotten.
    if (multicastHandler == null) return null;
    // The adapter name is the key both of handlers and of the groups sent to the thread. A
    // non-String property value would throw ClassCastException here.
    String adapterName = (String) reference.getProperty("adapter.name");
    if (adapterName == null) {
      HDMSpiLog.errorMulticast("MulticastHandler service is tracked without service registration property 'adapter.name'", null);
      ungetMulticastHandlerService(bc, reference);
      return null;
    }

    boolean toUngetService = false;
    MulticastHandlerData handlerData = null;
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. MulticastHandler service for protocol adapter '" +
                adapterName + "' will not be tracked");
        toUngetService = true;

      } else {
        // The map is created lazily for the first accepted service. With capacity 4 and load
        // factor 1 its threshold is 4, so it holds four adapters and resizes when a fifth is
        // added.
        if (handlers == null) {
          handlers = new HashMap(4, 1);
        }
        // Only the first service per adapter name is kept. A second registration with the same
        // name is released and left untracked, and the first keeps its MulticastHandlerData.
        if (handlers.containsKey(adapterName)) {
          toUngetService = true;
          HDMSpiLog.errorDevices("MulticastHandler service for protocol adapter '" + adapterName +
                  "' is already tracked. The new service is skipped", null);
        } else {
          if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandler service for protocol adapter '" +
                  adapterName + "' is tracked");
          // A fresh MulticastHandlerData is created for each tracked service.
          // checkHandlerAndStoreData compares a task's data with this object by identity, so data
          // belonging to a handler that was removed and registered again no longer matches.
          handlerData = new MulticastHandlerData(multicastHandler);
          handlers.put(adapterName, handlerData);
        }
      }
    }// end synchronized(managerLock)

    // The service is ungotten outside the lock, after the decision was made under it.
    if (toUngetService) {
      ungetMulticastHandlerService(bc, reference);
      return null;
    }
    
    // check if in some of the registered groups there are HomeDeviceSpi objects from the current protocol adapter
    HashMap<String, ArrayList<HomeDeviceInternal>> groupInternals = apiMulticastManager.getGroups(adapterName);
    // With no existing groups the handler is tracked as it is, and nothing is sent to the thread.
    if (groupInternals == null || groupInternals.size() == 0) return multicastHandler;

    // Capacity equals the group count with load factor 1. For example, 3 groups are rounded up to
    // 4 buckets with a threshold of 4, so there is no resize. Groups left with no
    // HomeDeviceSpiImpl are not added.
    HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups = new HashMap(groupInternals.size(), 1);
    for (Map.Entry<String, ArrayList<HomeDeviceInternal>> entry : groupInternals.entrySet()) {
      ArrayList<HomeDeviceInternal> deviceInternals = entry.getValue();
      ArrayList<HomeDeviceSpiImpl> deviceSpiImpls =  getDeviceSpiImpls(deviceInternals);

      if (deviceSpiImpls.size() > 0) {
        groups.put(entry.getKey(), deviceSpiImpls);
      }
    }

    // Checked again because close may have run while the groups were being converted. Only if the
    // manager is still open are the groups passed to the thread, with this adapter's handler data.
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager is closed and multicast command groups for protocol adapter '" +
                adapterName + "' will not be set");
        toUngetService = true;

      } else {
        thread.setGroups(groups, adapterName, handlerData);
      }
    }
    // Returning null here makes the tracker forget the service that was just released.
    if (toUngetService) {
      ungetMulticastHandlerService(bc, reference);
      return null;
    }

    return multicastHandler;
  }

  /**
   * Property changes of a tracked MulticastHandler are not acted on.
   */
  public void modifiedService(ServiceReference<MulticastHandler> reference, MulticastHandler service) {
  }

  public void removedService(ServiceReference<MulticastHandler> reference, MulticastHandler service) {
    // The adapter name is read again from the reference to find the map entry to remove.
    String adapterName = (String) reference.getProperty("adapter.name");
    if (adapterName == null) {
      if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandler service without registration property " +
              "adapter.name is untracked.");
      // A service without the property was never accepted by addingService, but it is still
      // released here.
      ungetMulticastHandlerService(activator.getBundleContext(), reference);
      return;
    }

    synchronized (managerLock) {
      // After close the map is left unchanged; the service is only released below.
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastManager is closed. MulticastHandler service for protocol adapter '" +
                adapterName + "' will not be untracked");

      } else {
        // handlers is non-null when the manager is open. removedService is called only for
        // services whose addingService returned non-null, and that path always creates the map
        // first.
        Object removed = handlers.remove(adapterName);
        if (removed != null) {
          if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandler service for protocol adapter '" +
                  adapterName + "' is untracked.");
        } else {
          // A missing entry is only a warning, and the service is still ungotten.
          HDMSpiLog.warningMulticast("MulticastHandler service for protocol adapter '" +
                  adapterName + "' has been already untracked.");
        }
      }
    } // end synchronized(managerLock)

    // Every path ends with one unget, matching the getService in addingService.
    ungetMulticastHandlerService(activator.getBundleContext(), reference);
  }

  /**
   * Failures never propagate to the tracker callbacks or to the caller in addingService.
   */
  private static void ungetMulticastHandlerService(BundleContext bc, ServiceReference reference) {
    try {
      bc.ungetService(reference);
    } catch (Throwable t) {
      /* The bundle context may be invalid or the service may already be unavailable. */
    }
  }

  // ---------------- Device adding/removing ----------------

  /**
   * Adds the device to the multicast command group of its protocol adapter.
   */
  public void addDevice(String groupID, ArrayList<HomeDeviceInternal> deviceInternals, HomeDeviceInternal deviceInternal, String adapterName) {
    int size = deviceInternals.size();
    if (size < 2) return; // can't create group with less than two objects

    // The two lists are built in parallel: index i of deviceSpis holds the HomeDeviceSpi of index
    // i of deviceSpiImpls. Devices whose SPI side is not a HomeDeviceSpiImpl are skipped in both
    // lists.
    ArrayList<HomeDeviceSpiImpl> deviceSpiImpls = new ArrayList(size);
    ArrayList<HomeDeviceSpi> deviceSpis = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      HomeDeviceSpiInternal deviceSpiInternal = deviceInternals.get(i).getDeviceSpiInternal();
      if (deviceSpiInternal instanceof HomeDeviceSpiImpl) {
        HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
        deviceSpiImpls.add(deviceSpiImpl);
        deviceSpis.add(deviceSpiImpl.getHomeDeviceSpi());
      }
    }
    // The size is checked again after filtering. For example, 3 internals with one
    // non-HomeDeviceSpiImpl still yield 2 and go on, while 2 internals with one
    // non-HomeDeviceSpiImpl yield 1 and stop here.
    if (deviceSpiImpls.size() < 2) return; // can't create group with less than two objects

    // The device being added must itself be a HomeDeviceSpiImpl; otherwise nothing is forwarded.
    HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
    if (deviceSpiInternal instanceof HomeDeviceSpiImpl) {
      HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
      addDevice(groupID, deviceSpiImpls, deviceSpis, deviceSpiImpl, adapterName);
    }
  }

  /**
   * The closed check, the handler lookup and the handoff all happen inside one managerLock block.
   * The handler data passed to the thread is therefore the one registered at that moment, and
   * close cannot run between the check and the handoff.
   */
  private void addDevice(String groupID, ArrayList<HomeDeviceSpiImpl> groupDeviceSpiImpls, ArrayList<HomeDeviceSpi> groupDeviceSpis, HomeDeviceSpiImpl deviceSpiImpl, String adapterName) {
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' will not be added to multicast command group '" + groupID + "' for protocol adapter '" + adapterName + '\'');
        return;
      }
      // A null map means that no MulticastHandler service has been accepted yet.
      if (handlers == null) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("No MulticastHandler services available. HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' will not be added to multicast command group '" + groupID + "' for protocol adapter '" + adapterName + '\'');
        return;
      }

      // Without a handler for this adapter the request is dropped, not kept. A handler tracked
      // later receives the current groups through the setGroups call in addingService.
      MulticastHandlerData handlerData = handlers.get(adapterName);
      if (handlerData != null) {
        thread.addHomeDevice(groupID, deviceSpiImpl, groupDeviceSpiImpls, groupDeviceSpis,
                adapterName, handlerData);
      } else if (HDMSpiLog.getDebugMulticast()) {
        HDMSpiLog.debugMulticast("No MulticastHandler service for home protocol adapter '" + adapterName +
                "'. HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' will not be added to multicast command group '" + groupID + '\'');
      }
    }// end synchronized(managerLock)
  }

  public void removeDevice(String groupID, HomeDeviceInternal deviceInternal) {
    // Devices whose SPI side is not a HomeDeviceSpiImpl are ignored, as in addDevice.
    HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
    if (!(deviceSpiInternal instanceof HomeDeviceSpiImpl)) return;

    HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
    // The adapter is taken from the device itself, whereas addDevice gets it from the caller.
    String adapterName = deviceInternal.getAdapterName();
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' will not be removed from multicast command group '" + groupID + "' for protocol adapter '" + adapterName + '\'');
        return;
      }
      if (handlers == null) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("No MulticastHandler services available. HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' will not be removed from multicast command group '" + groupID + "' for protocol adapter '" + adapterName + '\'');
        return;
      }

      MulticastHandlerData handlerData = handlers.get(adapterName);
      if (handlerData != null) {
        // Both the wrapper and its HomeDeviceSpi are passed, so the thread has the object the
        // adapter knows as well as the internal one.
        thread.removeHomeDevice(groupID, deviceSpiImpl, deviceSpiImpl.getHomeDeviceSpi(), adapterName, handlerData);
      } else if (HDMSpiLog.getDebugMulticast()) {
        HDMSpiLog.debugMulticast("No MulticastHandler service for home protocol adapter '" + adapterName +
                "'. HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' will not be removed from multicast command group '" + groupID + '\'');
      }
    }// end synchronized(managerLock)
  }

  // ---------------- Group adding/removing ----------------

  public void addGroup(String groupID, HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapter) {
    // A null or empty map is a no-op.
    if (deviceInternalsByAdapter == null || deviceInternalsByAdapter.size() == 0) return;
    // Create separate group with HomeDeviceSpiImpl objects devided by protocol adapter
    for (Map.Entry<String, ArrayList<HomeDeviceInternal>> entry : deviceInternalsByAdapter.entrySet()) {

      ArrayList<HomeDeviceInternal> deviceInternals = entry.getValue();
      int size = deviceInternals.size();
      // Each adapter gets its own group under the same groupID. For example, with adapter a
      // holding 3 devices and adapter b holding 1, only a gets a group, and b is skipped without
      // affecting a.
      if (size < 2) continue; // can't create group with less than two objects

      ArrayList<HomeDeviceSpiImpl> deviceSpiImpls = new ArrayList(size);
      ArrayList<HomeDeviceSpi> deviceSpis = new ArrayList(size);
      for (int i = 0; i < size; i++) {
        HomeDeviceSpiInternal deviceSpiInternal = deviceInternals.get(i).getDeviceSpiInternal();
        if (deviceSpiInternal instanceof HomeDeviceSpiImpl) {
          HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
          deviceSpiImpls.add(deviceSpiImpl);
          deviceSpis.add(deviceSpiImpl.getHomeDeviceSpi());
        }
      }
      // Filtering can still bring an adapter below two members, for example 2 devices of which one
      // is not a HomeDeviceSpiImpl, and then that adapter gets no group.
      if (deviceSpiImpls.size() < 2) continue; // can't create group with less than two objects

      String adapterName = entry.getKey();
      addGroup(groupID, deviceSpiImpls, deviceSpis, adapterName);
    }
  }

  /**
   * Uses the same locking pattern as the private addDevice, so the group is handed over with the
   * handler data registered at that moment.
   */
  private void addGroup(String groupID, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls, ArrayList<HomeDeviceSpi> deviceSpis, String adapterName) {
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. Multicast command group '" +
                groupID + "' for protocol adapter '" + adapterName + "' will not be created");
        return;
      }
      if (handlers == null) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("No MulticastHandler services available. Multicast command group '" + groupID +
                "' for protocol adapter '" + adapterName + "' will not be created");
        return;
      }

      // An adapter without a tracked handler gets no group; the request is dropped.
      MulticastHandlerData handlerData = handlers.get(adapterName);
      if (handlerData != null) {
        thread.addGroup(groupID, deviceSpiImpls, deviceSpis, adapterName, handlerData);
      } else if (HDMSpiLog.getDebugMulticast()) {
        HDMSpiLog.debugMulticast("No MulticastHandler service for home protocol adapter '" + adapterName +
                "'. Multicast command group '" + groupID + "' for protocol adapter '" + adapterName + "' will not be created");
      }
    }//end synchronized(managerLock)
  }

  /**
   * The group ID carries no adapter, so the removal is sent for every tracked adapter, including
   * adapters that never received the group.
   */
  public void removeGroup(String groupID) {
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. Multicast command group '" +
                groupID + "' will not be removed");
        return;
      }
      if (handlers == null) {
        if (HDMSpiLog.getDebugMulticast()) HDMSpiLog.debugMulticast("No MulticastHandler services available. Multicast command group '" + groupID +
                "' will not be removed");
        return;
      }

      // executes the remove task on every tracked protocol adapter
      for (Map.Entry<String, MulticastHandlerData> entry : handlers.entrySet()) {
        String adapterName = entry.getKey();
        MulticastHandlerData handlerData = entry.getValue();
        thread.removeGroup(groupID, adapterName, handlerData);
      }
    }// end synchronized
  }

  // ---------------- Device class object operation invoking ----------------

  public ArrayList<GroupOperationMulticastCommand> invokeGroupOperation(String groupID, String deviceClass, String name, Object[] arguments, Object propertyValue, boolean includeChildZones, ArrayList<String> groups, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapter, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapterNoAccess, ArrayList<ArrayList<HomeDeviceInternal>> groupCommonDeviceInternals, boolean isDCOOperation) {
    // With security the call is wrapped by secImpl.privileged with MULTICAST_DCO_OPERATION, which calls back
    // invokeGroupOperationSecure(Object[]); secImpl is created only when security is present.
    if (BaseSecurity.hasSecurity()) {
      // Arguments are packed in the order of the INDEX constants. The booleans are stored as the
      // Boolean.TRUE/FALSE constants because invokeGroupOperationSecure compares isDCOOperation by
      // identity.
      Object[] params = new Object[11];
      params[INDEX_GROUP_UID] = groupID;
      params[INDEX_DEVICE_CLASS] = deviceClass;
      params[INDEX_NAME] = name;
      params[INDEX_ARGUMENTS] = arguments;
      params[INDEX_PROPERTY_VALUE] = propertyValue;
      params[INDEX_INCLUDE_CHILD_ZONES] = includeChildZones ? Boolean.TRUE : Boolean.FALSE;
      params[INDEX_GROUPS] = groups;
      params[INDEX_GROUP_DEVICES_BY_ADAPTER] = groupDeviceInternalsByAdapter;
      params[INDEX_GROUP_DEVICES_NO_ACCESS] = groupDeviceInternalsByAdapterNoAccess;
      params[INDEX_GROUP_COMMON_DEVICES] = groupCommonDeviceInternals;
      params[INDEX_IS_DCO_OPERATION] = isDCOOperation ? Boolean.TRUE : Boolean.FALSE;
      // The result of privileged is cast back to the list of commands that
      // invokeGroupOperationSecure builds.
      return (ArrayList<GroupOperationMulticastCommand>) secImpl.privileged(MulticastSecurityImpl.MULTICAST_DCO_OPERATION, this, params);
    }

    // Without security the private overload is called directly, using the same Boolean constants
    // as the packed path.
    return invokeGroupOperationSecure(groupID,
            deviceClass,
            name,
            arguments,
            propertyValue,
            includeChildZones ? Boolean.TRUE : Boolean.FALSE,
            groups,
            groupDeviceInternalsByAdapter,
            groupDeviceInternalsByAdapterNoAccess,
            groupCommonDeviceInternals,
            isDCOOperation ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Unpacks the eleven slots by their INDEX constants. The casts rely on invokeGroupOperation
   * having filled each slot with the matching type.
   */
  public ArrayList<GroupOperationMulticastCommand> invokeGroupOperationSecure(Object[] params) {
    return invokeGroupOperationSecure((String) params[INDEX_GROUP_UID],
            (String) params[INDEX_DEVICE_CLASS],
            (String) params[INDEX_NAME],
            (Object[]) params[INDEX_ARGUMENTS],
            params[INDEX_PROPERTY_VALUE],
            (Boolean) params[INDEX_INCLUDE_CHILD_ZONES],
            (ArrayList<String>) params[INDEX_GROUPS],
            (ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>>) params[INDEX_GROUP_DEVICES_BY_ADAPTER],
            (ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>>) params[INDEX_GROUP_DEVICES_NO_ACCESS],
            (ArrayList<ArrayList<HomeDeviceInternal>>) params[INDEX_GROUP_COMMON_DEVICES],
            (Boolean) params[INDEX_IS_DCO_OPERATION]);
  }

  /**
   * Checks and invokes device class object operation or sets device class object property for the groups of the zone
   */
  private ArrayList<GroupOperationMulticastCommand> invokeGroupOperationSecure(String groupID, String deviceClass, String name, Object[] arguments, Object propertyValue, Boolean includeChildZones, ArrayList<String> groups, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapter, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapterNoAccess, ArrayList<ArrayList<HomeDeviceInternal>> groupCommonDeviceInternals, Boolean isDCOOperation) {
    // groups, groupDeviceInternalsByAdapter and the two optional lists are read with the same
    // index i, so they must be parallel lists. An empty per-group list returns null before the
    // device class is even checked.
    int groupsSize = groupDeviceInternalsByAdapter.size();
    if (groupsSize == 0) return null;

    // Precondition check if the device class object operation can be executed
    if (isNotSupportedPropertyOrOperation(groupID, deviceClass, name, isDCOOperation)) return null;

    // The device class check above runs outside the lock. Everything from here on, including
    // reading handlers, happens under managerLock.
    synchronized (managerLock) {
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) {
          // The identity comparison works because both callers pass only Boolean.TRUE or
          // Boolean.FALSE.
          if (isDCOOperation == Boolean.TRUE) {
            HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. Invoke operation on " +
                    apiMulticastManager.formatMessage(groupID) + " for devices with device class '" +
                    deviceClass + "' and operation name '" + name + "' will not be executed");
          } else {
            HDMSpiLog.debugMulticast("MulticastHandlerManager is closed. Set property on " +
                    apiMulticastManager.formatMessage(groupID) + " for devices with device class '" +
                    deviceClass + "' and property name '" + name + "' will not be executed");
          }
        }
        return null;
      }

      // This is only the initial capacity. For example, 3 groups reserve 12 slots, and the list
      // grows if more commands are returned.
      ArrayList<GroupOperationMulticastCommand> groupOperations = new ArrayList(groupsSize * 4);
      for (int i = 0; i < groupsSize; i++) {
        HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapter = groupDeviceInternalsByAdapter.get(i);
        // A null entry skips that group, but its index is still consumed, so groups.get(i) stays
        // aligned.
        if (deviceInternalsByAdapter == null) continue;
        // groupID is overwritten with the current group's ID. The caller's value is used only by
        // the checks and messages before the loop.
        groupID = groups.get(i);
        // The no-access and common lists are optional. When present they are read at the same
        // index, and a null entry yields a null list, because getDeviceSpiImpls returns null for
        // null.
        HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapterNoAccess = (groupDeviceInternalsByAdapterNoAccess == null) ? null : groupDeviceInternalsByAdapterNoAccess.get(i);
        ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls = (groupCommonDeviceInternals == null) ? null : getDeviceSpiImpls(groupCommonDeviceInternals.get(i));

        // Checks and executes the method for each group depending on the host protocol adapter
        for (Map.Entry<String, ArrayList<HomeDeviceInternal>> entry : deviceInternalsByAdapter.entrySet()) {
          String adapterName = entry.getKey();
          ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls = getDeviceSpiImpls(entry.getValue());
          // An adapter whose devices all lack a HomeDeviceSpiImpl produces no command.
          if (accessibleDeviceSpiImpls.isEmpty()) continue;
          ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls = (deviceInternalsByAdapterNoAccess == null) ? null : getDeviceSpiImpls(deviceInternalsByAdapterNoAccess.get(adapterName));
          // Unlike the add and remove paths, a missing handler does not skip the adapter: null
          // handlerData is passed to the thread. Only non-null commands are collected.
          MulticastHandlerData handlerData = (handlers == null) ? null : handlers.get(adapterName);
          GroupOperationMulticastCommand groupOperation = (isDCOOperation == Boolean.TRUE) ?
                  thread.invokeDCOOperation(groupID, adapterName, deviceClass, name, arguments, includeChildZones, accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, handlerData) :
                  thread.setDCOProperty(groupID, adapterName, deviceClass, name, propertyValue, includeChildZones, accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, handlerData);
          if (groupOperation != null) groupOperations.add(groupOperation);
        }
      }
      // The list may be empty. null comes only from the early exits above, and
      // waitGroupOperationsSecure returns at once for either.
      return groupOperations;
    } //end synchronized(managerLock)
  }

  // ---------------- Helpers ----------------

  private static ArrayList<HomeDeviceSpiImpl> getDeviceSpiImpls(ArrayList<HomeDeviceInternal> deviceInternals) {
    // A null input returns null, not an empty list; the no-access and common callers pass that
    // null on to the thread.
    if(deviceInternals == null) return null;
    
    int size = deviceInternals.size();
    ArrayList<HomeDeviceSpiImpl> deviceSpiImpls = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      HomeDeviceSpiInternal deviceSpiInternal = deviceInternals.get(i).getDeviceSpiInternal();
      if (deviceSpiInternal instanceof HomeDeviceSpiImpl) {
        deviceSpiImpls.add((HomeDeviceSpiImpl) deviceSpiInternal);
      }
    }
    return deviceSpiImpls;
  }
  
  /**
   * Invokes the device class object operation on the passed groups.
   */
  public Object invokeDCOOperation(String groupID, String deviceClass, String operationName, Object[] arguments, boolean recursive,  ArrayList<String> groups, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapter, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapterNoAccess, ArrayList<ArrayList<HomeDeviceInternal>> groupCommonDeviceInternals) {
    // Fixes the operation flag to true and the property value to null. recursive becomes
    // includeChildZones, and the returned command list is typed as Object, which
    // waitGroupOperations casts back.
    return invokeGroupOperation(groupID, deviceClass, operationName, arguments, null, recursive, groups, groupDeviceInternalsByAdapter, groupDeviceInternalsByAdapterNoAccess, groupCommonDeviceInternals, true);
  }

  /**
   * Sets the device class object property on the passed groups.
   */
  public Object setDCOProperty(String groupID, String deviceClass, String propertyName, Object propertyValue, boolean recursive, ArrayList<String> groups, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapter, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groupDeviceInternalsByAdapterNoAccess, ArrayList<ArrayList<HomeDeviceInternal>> groupCommonDeviceInternals) {
    // Fixes the operation flag to false and the arguments to null, and passes the property name in
    // the name slot; otherwise this works like invokeDCOOperation.
    return invokeGroupOperation(groupID, deviceClass, propertyName, null, propertyValue, recursive, groups, groupDeviceInternalsByAdapter, groupDeviceInternalsByAdapterNoAccess, groupCommonDeviceInternals, false);
  }

  public void waitGroupOperations(Object request) {
    // request is expected to be a value returned by invokeDCOOperation or setDCOProperty. A value
    // that is not an ArrayList throws ClassCastException here.
    ArrayList<GroupOperationMulticastCommand> groupOperations = (ArrayList<GroupOperationMulticastCommand>) request;
    // With security the wait runs through secImpl.privileged with MULTICAST_WAIT_DCO_OPERATIONS, which calls
    // waitGroupOperationsSecure().
    if (BaseSecurity.hasSecurity()) {
      secImpl.privileged(MulticastSecurityImpl.MULTICAST_WAIT_DCO_OPERATIONS, this, groupOperations);
      return;
    }
    waitGroupOperationsSecure(groupOperations);
  }

  /**
   * Waits for the group operations to be executed and for their asynchronous method invocations.
   *
   * @param groupOperations the group operations to wait for.
   *                        If this array list is empty or null then this method returns immediately.
   */
  public void waitGroupOperationsSecure(ArrayList<GroupOperationMulticastCommand> groupOperations) {
    if (groupOperations == null || groupOperations.size() == 0) return;

    int size = groupOperations.size();
    // The pool is fetched once and reused for every async wait below.
    AsyncMethodInvokePool pool = poolManager.getAsyncMethodInvokePool();
    for (int i = 0; i < size; i++) {
      GroupOperationMulticastCommand groupOperation = groupOperations.get(i);
      // waits until the group operation is executed
      groupOperation.waitExecute();

      // Async invocations are read only after waitExecute returns, and each one is waited on in
      // list order.
      ArrayList<AsyncMethodInvoke> asyncThreads = groupOperation.getAsyncThreads();
      if (asyncThreads != null) {
        int asyncThreadsSize = asyncThreads.size();
        for (int j = 0; j < asyncThreadsSize; j++) {
          AsyncMethodInvoke asyncThread = asyncThreads.get(j);
          asyncThread.waitAsyncMethodInvoke(pool);
        }
      }// end (asyncThreads != null)

      // An operation is released only after all of its async invocations have been waited on.
      // Operations are handled one after another in list order.
      groupOperation.release();
    }// end for groupOperations
  }

  /**
   * Checks if the device class doesn't support the operation or the property setting.
   */
  private boolean isNotSupportedPropertyOrOperation(String groupID, String deviceClass, String name, boolean isDCOOperation) {
    Class dcInterface;
    try {
      // A missing device class logs a zones warning and returns true, so no command is created.
      dcInterface = dcLoader.loadDeviceClass(deviceClass);
    } catch (ClassNotFoundException ex) {
      if (isDCOOperation) {
        HDMSpiLog.warningZones("Device class '" + deviceClass + "' is not found. Device class object operation '" +
                name + "' will not be invoked on " + apiMulticastManager.formatMessage(groupID));
      } else {
        HDMSpiLog.warningZones("Device class '" + deviceClass + "' is not found. Device class object property '" +
                name + "' will not be set on " + apiMulticastManager.formatMessage(groupID));
      }
      return true;
    }
    // Item metadata, when found, counts as support without checking the name. Only device classes
    // without metadata fall back to looking up methods by name.
    ItemMetadata itemMetadata = da.getFIHelper().getItemMetadata(dcInterface, LogInternal.log, HDMSpiLog.ZONES);
    if (itemMetadata != null) return false;

    // Operations need an operation method of that name, and property setting needs a setter. If
    // either is missing, a zones warning is logged and the method returns true.
    DeviceClassOldMethods dcOldMethods = DeviceClassOldMethods.createDeviceClassOldMethods(dcInterface);
    if (isDCOOperation) {
      if (dcOldMethods.getOperationMethod(name) == null) {
        HDMSpiLog.warningZones("Device class operation '" + name + "' is not supported by device class '" +
                deviceClass + "'. The device class object operation will not be invoked on " +
                apiMulticastManager.formatMessage(groupID));
        return true;
      }
    } else if (dcOldMethods.getSetterMethod(name) == null) {
      HDMSpiLog.warningZones("Device class property '" + name + "' is not supported by device class '" +
              deviceClass + "'. The device class object property will not be set on " +
              apiMulticastManager.formatMessage(groupID));
      return true;
    }
    return false;
  }

  /**
   * Checks if the MulticastHandler service of the host protocol adapter is still available and valid.
   * The logged debug message depends on the multicast command type of the task.
   *
   * @return null if the manager is closed, Boolean.FALSE if the handler is unavailable or invalid, otherwise Boolean.TRUE
   */
  public Boolean checkHandlerAndStoreData(String adapterName, AbstractMulticastCommand task, int commandType, String groupID, HomeDeviceSpiImpl deviceSpiImpl, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls, boolean toStoreHandlerData) {
    // This is the handler data captured when the task was created. Validation and the optional
    // store both happen inside managerLock, so removedService or close cannot run between them.
    MulticastHandlerData handlerData = task.getMulticastHandlerData();
    synchronized (managerLock) {
      // null tells the caller that the manager is closed, as distinct from Boolean.FALSE for a
      // missing or replaced handler.
      if (isClosed) {
        if (HDMSpiLog.getDebugMulticast()) MulticastHandlerThread.logDebug(getManagerClosedDebugMessage(task), null);
        return null;
      }
      if (handlers == null) {
        if (HDMSpiLog.getDebugMulticast()) MulticastHandlerThread.logDebug("No MulticastHandler services available when check if multicast handler service for protocol adapter '" +
                adapterName + "' is valid", null);
        return Boolean.FALSE;
      }

      Object validHandlerData = handlers.get(adapterName);
      if (validHandlerData == null) {
        // Types 6 and 7 are the DCO operation and property tasks, as the casts in
        // getManagerClosedDebugMessage show. No unavailable message is logged for them, and the
        // message builder would return null for them anyway.
        int taskType = task.getMulticastCommandType();
        if (HDMSpiLog.getDebugMulticast() && taskType != 6 && taskType != 7) {
          MulticastHandlerThread.logDebug(getUnavailableMulticastHandlerDebugMessage(task), null);// no message for DCO operations
        }
        return Boolean.FALSE;
      }

      // The comparison is by identity. A handler removed and tracked again under the same adapter
      // name gets a new MulticastHandlerData, so tasks created for the old one are rejected here.
      if (validHandlerData != handlerData) {
        int taskType = task.getMulticastCommandType();
        if (HDMSpiLog.getDebugMulticast() && taskType != 6 && taskType != 7) {
          MulticastHandlerThread.logDebug(getInvalidMulticastHandlerDebugMessage(task), null);// no message for DCO operations
        }
        return Boolean.FALSE;
      }

      // The handler is valid and data may be stored
      if (toStoreHandlerData) storeMulticastHandlerData(task, commandType, groupID, deviceSpiImpl, deviceSpiImpls);

    } //end synchronized(managerLock)
    return Boolean.TRUE;
  }

  /**
   * commandType selects the update: 1 and 2 use deviceSpiImpl, 3 uses deviceSpiImpls and 4 uses
   * only groupID. Any other value, such as 5, changes nothing because the switch has no default.
   */
  private static void storeMulticastHandlerData(AbstractMulticastCommand task, int commandType, String groupID, HomeDeviceSpiImpl deviceSpiImpl, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls) {
    // The handler is valid and may be stored
    String adapterName = task.getAdapterName();
    MulticastHandlerData handlerData = task.getMulticastHandlerData();
    switch (commandType) {
      case 1: // add device
        if (HDMSpiLog.getDebugMulticast()) MulticastHandlerThread.logDebug("HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                "' has been added successfully to multicast command group '" + groupID + "' for protocol adapter '" +
                adapterName + '\'', null);

        handlerData.addDevice(groupID, deviceSpiImpl);
        break;

      case 2: // remove device
        if (HDMSpiLog.getDebugMulticast()) MulticastHandlerThread.logDebug("HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' has been successfully removed from multicast command group '" +
                groupID + "' for protocol adapter '" +
                adapterName + '\'', null);

        // Removes the device from the stored data
        handlerData.removeDevice(groupID, deviceSpiImpl);
        break;

      case 3: // add group
        if (HDMSpiLog.getDebugMulticast()) MulticastHandlerThread.logDebug("Multicast command group '" + groupID + "' for protocol adapter '" +
                adapterName + "' has been created successfully with HomeDeviceSpi objects '" +
                MulticastHandlerThread.getDevicesList(deviceSpiImpls) + '\'', null);

        // The whole member list is recorded for the newly created group.
        handlerData.addGroup(groupID, deviceSpiImpls);
        break;

      case 4: // remove group
        if (HDMSpiLog.getDebugMulticast()) MulticastHandlerThread.logDebug("Multicast command group '" + groupID + "' for protocol adapter '" +
                adapterName + "' has been successfully removed", null);

        handlerData.removeGroup(groupID);
        break;
    }// end switch
  }

  /**
   * Builds messages only for types 1 to 5, casting the task to the class that matches its type; a
   * task whose type and class disagree would throw ClassCastException. Other types return null.
   */
  private static String getInvalidMulticastHandlerDebugMessage(AbstractMulticastCommand task) {
    int taskType = task.getMulticastCommandType();
    String adapterName = task.getAdapterName();
    switch (taskType) {
      case 1:
        AddDeviceMulticastCommand addDeviceTask = (AddDeviceMulticastCommand) task;
        return "Invalid MulticastHandler service for protocol adapter '" + adapterName +
                "' and the HomeDeviceSpi '" + addDeviceTask.getHomeDeviceSpiImpl().getSpiUID() +
                "' will not be added to multicast command group '" + addDeviceTask.getGroupID() + '\'';

      case 2:
        RemoveDeviceMulticastCommand removeDeviceTask = (RemoveDeviceMulticastCommand) task;
        return "Invalid MulticastHandler service for protocol adapter '" + adapterName +
                "' and the home device'" + removeDeviceTask.getHomeDeviceSpiImpl().getSpiUID() +
                "' will not be removed from multicast command group '" + removeDeviceTask.getGroupID() + '\'';

      case 3:
        AddGroupMulticastCommand addGroupTask = (AddGroupMulticastCommand) task;
        return "Invalid MulticastHandler service for protocol adapter '" + adapterName +
                "' and multicast command group '" + addGroupTask.getGroupID() + "' will not be created";

      case 4:
        RemoveGroupMulticastCommand removeGroupTask = (RemoveGroupMulticastCommand) task;
        return "Invalid MulticastHandler service for protocol adapter '" + adapterName +
                "' and multicast command group '" + removeGroupTask.getGroupID() + "' will not be removed";

      case 5:
        return "Invalid MulticastHandler service for protocol adapter '" + adapterName +
                "' and multicast command groups for protocol adapter '" + adapterName + "' will not be set";
    }// end switch
    // there is no debug message for DCO operation
    return null;
  }

  /**
   * Has the same structure as the invalid-handler builder but with wording for a missing handler,
   * and covers types 1 to 5 only.
   */
  private static String getUnavailableMulticastHandlerDebugMessage(AbstractMulticastCommand task) {
    int taskType = task.getMulticastCommandType();
    String adapterName = task.getAdapterName();
    switch (taskType) {
      case 1:
        AddDeviceMulticastCommand addDeviceTask = (AddDeviceMulticastCommand) task;
        return "No MulticastHandler service available for protocol adapter '" + adapterName +
                "' and the home device '" + addDeviceTask.getHomeDeviceSpiImpl().getSpiUID() +
                "' will not be added to multicast command group '" + addDeviceTask.getGroupID() + '\'';

      case 2:
        RemoveDeviceMulticastCommand removeDeviceTask = (RemoveDeviceMulticastCommand) task;
        return "No MulticastHandler service available for protocol adapter '" + adapterName +
                "' and the home device'" + removeDeviceTask.getHomeDeviceSpiImpl().getSpiUID() +
                "' will not be removed from multicast command group '" + removeDeviceTask.getGroupID() + '\'';

      case 3:
        AddGroupMulticastCommand addGroupTask = (AddGroupMulticastCommand) task;
        return "No MulticastHandler service available for protocol adapter '" + adapterName +
                "' and multicast command group '" + addGroupTask.getGroupID() + "' will not be created";

      case 4:
        RemoveGroupMulticastCommand removeGroupTask = (RemoveGroupMulticastCommand) task;
        return "No MulticastHandler service available for protocol adapter '" + adapterName +
                "' and multicast command group '" + removeGroupTask.getGroupID() + "' will not be removed";

      case 5:
        return "No MulticastHandler service available for protocol adapter '" + adapterName +
                "' and multicast command groups for protocol adapter '" + adapterName + "' will not be set";
    }// end switch
    // there is no debug message for DCO operation
    return null;
  }

  /**
   * An instance method because cases 6 and 7 format group IDs through apiMulticastManager. Unlike
   * the other two builders it covers all seven types, since the closed message is logged for DCO
   * tasks too.
   */
  private String getManagerClosedDebugMessage(AbstractMulticastCommand task) {
    int taskType = task.getMulticastCommandType();
    String adapterName = task.getAdapterName();
    switch (taskType) {
      case 1:
        AddDeviceMulticastCommand addDeviceTask = (AddDeviceMulticastCommand) task;
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and the HomeDeviceSpi '" + addDeviceTask.getHomeDeviceSpiImpl().getSpiUID() +
                "' will not be added to multicast command group '" + addDeviceTask.getGroupID() + '\'';

      case 2:
        RemoveDeviceMulticastCommand removeDeviceTask = (RemoveDeviceMulticastCommand) task;
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and the home device'" + removeDeviceTask.getHomeDeviceSpiImpl().getSpiUID() +
                "' will not be removed from multicast command group '" + removeDeviceTask.getGroupID() + '\'';

      case 3:
        AddGroupMulticastCommand addGroupTask = (AddGroupMulticastCommand) task;
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and multicast command group '" + addGroupTask.getGroupID() + "' will not be created";

      case 4:
        RemoveGroupMulticastCommand removeGroupTask = (RemoveGroupMulticastCommand) task;
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and multicast command group '" + removeGroupTask.getGroupID() + "' will not be removed";

      case 5:
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and multicast command groups will not be set";

      case 6:
        DCOOperationMulticastCommand dcoOperationTask = (DCOOperationMulticastCommand) task;
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and dco operation on " + apiMulticastManager.formatMessage(dcoOperationTask.getGroupID()) +
                " on devices with device class '" + dcoOperationTask.getDeviceClass() +
                "' and operation name '" + dcoOperationTask.getOperationName() + "' will not be executed";

      case 7:
        SetDCOPropertyMulticastCommand setPropertyTask = (SetDCOPropertyMulticastCommand) task;
        return "MulticastHandlerManager for protocol adapter '" + adapterName +
                "' is closed and setting dco property on " + apiMulticastManager.formatMessage(setPropertyTask.getGroupID()) +
                " on devices with device class '" + setPropertyTask.getDeviceClass() +
                "' and property name '" + setPropertyTask.getPropertyName() + "' will not be executed";
    }// end switch
    // An unknown type gives null, which is passed to logDebug as it is.
    return null;
  }

  // -------------- Getters ----------------

  public MulticastHandlerThread getThread() {
    // Returns the same instance for the manager's whole lifetime, the one created in the
    // constructor.
    return thread;
  }

  public ApiMulticastManager getApiMulticastManager() {
    return apiMulticastManager;
  }

  public Activator getActivator() {
    return activator;
  }

}
