/*
 * Keeps the protocol adapters reported by the tracker in a map keyed by ID, and drives each one
 * through an adding process. addingService registers an adapter under the shared lock. If open has
 * already finished, it runs addAdapter in the calling thread; otherwise it queues the ID in
 * adaptersAdding and starts an AddProtocolAdapterThread. open starts the tracker and blocks until
 * that queue empties, the timeout passes or closeInternal runs, while addAdapter dequeues each
 * finished ID and notifies. removedService undoes the registration, drops the adapter's devices
 * and mapping, and closes its element.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.hpa.HomeProtocolAdapterTracker;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.osgi.framework.BundleContext;

public class ProtocolAdapterStorage {
  private Activator activator;
  private HDMSpiDeviceManager spiDeviceManager;
  private CorePoolManager pool;
  private HomeProtocolAdapterTracker hpaTracker;
  private HashMap<String, ProtocolAdapterStorageElement> trackedAdapters;
  private Object lock;
  private DeviceAddingManager deviceAddingManager;
  private ArrayList<String> adaptersAdding;
  private Object adaptersAddingLock;
  private boolean isClosed;
  private boolean trackerOpened;

  public ProtocolAdapterStorage(Activator activator, BundleContext bc, HDMSpiDeviceManager spiDeviceManager, CorePoolManager pool, Object lock, DeviceAddingManager deviceAddingManager) {
    this.activator = activator;
    this.spiDeviceManager = spiDeviceManager;
    this.pool = pool;
    this.lock = lock;
    this.deviceAddingManager = deviceAddingManager;

    // Initial capacity 8 with load factor 1 lets 8 adapters fit before the first rehash.
    trackedAdapters = new HashMap<String, ProtocolAdapterStorageElement>(8, 1);
    // Guards adaptersAdding and isClosed, and is the monitor that open waits on.
    adaptersAddingLock = new Object();
    hpaTracker = new HomeProtocolAdapterTracker(bc, this, spiDeviceManager);
  }

  /**
   * Blocks for at most timeout ticks of Time.getTick while adapters queued during tracker opening
   * are still being added.
   */
  public void open(long timeout) {
    trackerOpened = false;
    // Borrowed from the pool and released in the finally block, unless closeInternal has already
    // set it to null.
    adaptersAdding = pool.getArrayListPool().getList(8, false);
    long timestamp = Time.getTick();
    long initTimeout = timeout;
    isClosed = false;

    // While trackerOpened is false, addingService queues each adapter reported here instead of
    // adding it directly.
    hpaTracker.open();
    try {
      while (true) {
        synchronized (adaptersAddingLock) {
          try {
            if (isClosed || adaptersAdding.size() == 0) {
              return;
            }

            // Example: with initTimeout 5000 and 1200 ticks elapsed, the wait is 3800; once 5000
            // or more ticks have elapsed, the loop returns.
            timeout = initTimeout - (Time.getTick() - timestamp);
            if (timeout <= 0) {
              return;
            }

            // Woken by addAdapter, removedService or closeInternal; the loop then re-checks
            // closure, queue size and remaining time.
            adaptersAddingLock.wait(timeout);
          } catch (InterruptedException e) {
            // An interrupt during manager shutdown ends the wait silently; any other interrupt is
            // logged and waiting resumes.
            if (spiDeviceManager.isClosed()) {
              return;
            }

            HDMSpiLog.errorDevices("Interrupted while adding adapters. " + e.getMessage(), e);
          }
        }
      }
    } finally {
      // From here on, addingService adds adapters directly in its calling thread.
      trackerOpened = true;
      synchronized (adaptersAddingLock) {
        // After closeInternal the list is already null, so it is neither cleared nor released.
        if (!isClosed) {
          adaptersAdding.clear();
          pool.getArrayListPool().release(adaptersAdding);
        }
      }
    }
  }

  public void close() {
    hpaTracker.close();
  }

  /**
   * Sets isClosed and wakes any waiter in open so it returns at once, then closes every tracked
   * element while holding the adding lock.
   */
  public void closeInternal() {
    synchronized (adaptersAddingLock) {
      isClosed = true;
      adaptersAdding = null;
      adaptersAddingLock.notifyAll();
      if (trackedAdapters != null) {//closeInternal can be invoked more than one time
        for (ProtocolAdapterStorageElement element : trackedAdapters.values()) {
          element.close();
        }
      }
    }

    // removedService checks this null before touching the map.
    trackedAdapters = null;
  }

  /**
   * Returns 3 when the manager is closed and 2 when the ID is already tracked. Otherwise it
   * returns 1, including when the queue is closed or already holds the ID.
   */
  public byte addingService(String hpaID, AdapterSpiInternal adapterSpiInternal, String logServiceName) {
    ProtocolAdapterStorageElement trackedAdapter;
    synchronized (lock) {
      if (spiDeviceManager.isClosed()) {
        return 3;
      }

      if (trackedAdapters.containsKey(hpaID)) {
        return 2;
      }

      trackedAdapter = new ProtocolAdapterStorageElement(hpaID, adapterSpiInternal);
      trackedAdapters.put(hpaID, trackedAdapter);

      // Called under the lock before the adding process starts; addAdapter later calls
      // protocolAdapterAdded with the arguments reversed once devices are in.
      spiDeviceManager.protocolAdapterAdded(hpaID, adapterSpiInternal);
    }
    HDMSpiLog.infoDevices("Service " + logServiceName + " '" + hpaID + "' is tracked");

    if (trackerOpened) {
      addAdapter(trackedAdapter, false);
    } else {
      synchronized (adaptersAddingLock) {
        if (isClosed) {
          return 1;
        }

        // An ID already in the queue gets no second thread.
        if (adaptersAdding.indexOf(hpaID) > -1) {
          return 1;
        }

        adaptersAdding.add(hpaID);
      }

      AddProtocolAdapterThread.open(activator, spiDeviceManager.getDeviceManager(), this, trackedAdapter, adaptersAddingLock);
    }

    return 1;
  }

  /**
   * Creates the admin SPI and sets it on the element while an adding tracker is attached. It then
   * waits for the adapter's devices unless the device adding manager is closed, reports the
   * adapter as added, and dequeues its ID.
   */
  public void addAdapter(ProtocolAdapterStorageElement trackedAdapter, boolean inThread) {
    String hpaID = trackedAdapter.getName();
    AdapterSpiInternal adapterSpiInternal = trackedAdapter.getAdapterSpiInternal();

    if (HDMSpiLog.getDebugDevices()) {
      HDMSpiLog.debugDevices("Adding process of protocol adapter '" + hpaID + "' is started");
    }

    synchronized (adaptersAddingLock) {
      if (isClosed) {
        return;
      }

      // For a queued adapter, an ID already gone from the queue (removedService removes it) means
      // nothing is done.
      if (inThread) {
        if (adaptersAdding.indexOf(hpaID) == -1) {
          return;
        }
      }
    }

    //ADMIN SPI
    AdminSpiImpl adminSpi = new AdminSpiImpl(activator, spiDeviceManager, adapterSpiInternal, hpaID);

    ProtocolAdapterAddingElement addingAdapter = new ProtocolAdapterAddingElement(hpaID);
    // The notify adapter is registered before setHomeDeviceAdminSpi runs and is removed only after
    // the wait ends.
    boolean isDeviceAddingManagerClosed = deviceAddingManager.setNotifyAdapter(hpaID, addingAdapter);
    adminSpi.trackAddingAdapter(addingAdapter);

    try {
      trackedAdapter.setHomeDeviceAdminSpi(adminSpi);
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices("HomeDeviceAdminSpi is set for protocol adapter '" + hpaID + '\'');
      }
    } catch (Throwable t) {
      // During shutdown it returns without dequeueing; otherwise the failure is logged and adding
      // continues.
      if (spiDeviceManager.isClosed()) {
        return;
      }

      HDMSpiLog.errorDevices(t.getMessage(), t);
    } finally {
      // Detaches the adding tracker whether the set succeeded or failed.
      adminSpi.trackAddingAdapter(null);
    }

    // If the device adding manager was already closed, there is nothing to wait for.
    if (isDeviceAddingManagerClosed) {
      addingAdapter.closed();
    } else {
      addingAdapter.waitDevicesToBeAdded();
    }
    deviceAddingManager.removeNotifyAdapter(hpaID, addingAdapter);

    try {
      spiDeviceManager.protocolAdapterAdded(adapterSpiInternal, hpaID);
      HDMSpiLog.infoDevices("Adding process of protocol adapter '" + hpaID + "' is finished and adapter is added with its devices");
    } catch (Throwable t) {
      if (spiDeviceManager.isClosed()) {
        return;
      }

      HDMSpiLog.errorDevices(t.getMessage(), t);
    }

    synchronized (adaptersAddingLock) {
      if (isClosed) {
        return;
      }

      adaptersAdding.remove(hpaID);
      // Lets a waiting open re-check the queue size.
      adaptersAddingLock.notify();
    }
  }

  /**
   * Order: detach from the map and the device manager under the lock, drop the mapping, dequeue
   * any pending ID, then clear the admin SPI and close the element. Failures in the release step
   * are logged.
   */
  public void removedService(String hpaID) {
    ProtocolAdapterStorageElement trackedAdapter = null;
    AdminSpiImpl adminSpiImpl;
    synchronized (lock) {
      if (trackedAdapters != null) {//can be invoked more than one time
        trackedAdapter = trackedAdapters.remove(hpaID);
        if (!spiDeviceManager.isClosed()) {
          if (trackedAdapter != null) {
            if (HDMSpiLog.getDebugDevices()) {
              HDMSpiLog.debugDevices("Removing adapter '" + hpaID + '\'');
            }

            HashMap<String, HomeDeviceSpiImpl> deviceSpiImpls = trackedAdapter.removeDeviceSpiImpls();
            if (deviceSpiImpls.size() > 0) {
              spiDeviceManager.protocolAdapterRemoved(deviceSpiImpls);
            }
            spiDeviceManager.protocolAdapterRemoved(hpaID);
          }
        }
      }

      // The admin SPI is read under the lock so it can still be passed to protocolAdapterRemoved
      // after being cleared on the element.
      adminSpiImpl = trackedAdapter == null ? null : trackedAdapter.getHomeDeviceAdminSpi();
    }

    //mapping
    MappingManager mappingManager = spiDeviceManager.getDeviceManager().getMappingManager();
    if (mappingManager != null) {
      mappingManager.protocolAdapterRemoved(hpaID);
    }

    //release the removed adapter
    if (trackedAdapter != null) {
      try {
        synchronized (adaptersAddingLock) {//isClosed check - don't notify when closed
          if (!isClosed) {
            adaptersAdding.remove(hpaID);
            adaptersAddingLock.notifyAll();
          }
        }
        trackedAdapter.setHomeDeviceAdminSpi(null);
        spiDeviceManager.protocolAdapterRemoved(adminSpiImpl, hpaID);
        trackedAdapter.close();
      } catch (Throwable t) {
        HDMSpiLog.errorDevices(t.getMessage(), t);
      }
    }
  }

  /**
   * Fills the caller's set; it adds nothing when the manager is closed.
   */
  public void getAdapterSpiInternals(HashSet<AdapterInternal> adapterInternals) {
    synchronized (lock) {
      if (spiDeviceManager.isClosed()) {
        return;
      }

      for (ProtocolAdapterStorageElement trackedAdapter : trackedAdapters.values()) {
        adapterInternals.add(trackedAdapter.getAdapterSpiInternal());
      }
    }
  }

  public AdapterSpiInternal getAdapterSpiInternalBlocking(String hpaID) {
    ProtocolAdapterStorageElement trackedAdapter;
    synchronized (lock) {
      if (spiDeviceManager.isClosed()) {
        return null;
      }

      trackedAdapter = trackedAdapters.get(hpaID);
    }

    // The lookup runs under the lock, but the blocking getter runs outside it so other callers of
    // lock are not held.
    return trackedAdapter == null ? null : trackedAdapter.getAdapterSpiInternalBlocking();
  }

  public AdapterSpiInternal getAdapterSpiInternal(String hpaID) {
    ProtocolAdapterStorageElement trackedAdapter;
    synchronized (lock) {
      if (spiDeviceManager.isClosed()) {
        return null;
      }

      trackedAdapter = trackedAdapters.get(hpaID);
    }

    return trackedAdapter == null ? null : trackedAdapter.getAdapterSpiInternal();
  }

  public boolean hasProtocolAdapter(String adapterName) {
    if (isClosed) {
      return false;
    }

    return trackedAdapters.containsKey(adapterName);
  }

  /**
   * Also true when a different adapter instance is registered under the same name; false once
   * closed.
   */
  public boolean hasNoProtocolAdapter(AdapterSpiInternal adapter, String adapterName) {
    if (isClosed) {
      return false;
    }

    ProtocolAdapterStorageElement trackedAdapter = trackedAdapters.get(adapterName);

    return trackedAdapter == null || trackedAdapter.getAdapterSpiInternal() != adapter;
  }

  /**
   * Copies the elements under the lock and then calls the blocking getter outside it; returns null
   * when the manager is closed.
   */
  public HashSet<AdapterSpiInternal> getProtocolAdaptersData() {
    ArrayList<ProtocolAdapterStorageElement> elements;
    synchronized (lock) {
      if (spiDeviceManager.isClosed()) {
        return null;
      }

      elements = new ArrayList<ProtocolAdapterStorageElement>(trackedAdapters.values());
    }

    // Sized to the element count with load factor 1, so no rehash occurs.
    HashSet<AdapterSpiInternal> adapterSpiInternals = new HashSet<AdapterSpiInternal>(elements.size(), 1);
    for (ProtocolAdapterStorageElement element : elements) {
      adapterSpiInternals.add(element.getAdapterSpiInternalBlocking());
    }

    return adapterSpiInternals;
  }

  public AdminSpiImpl getAdminSpi(String protocolName) {
    if (isClosed) {
      return null;
    }

    ProtocolAdapterStorageElement trackedAdapter = trackedAdapters.get(protocolName);

    return trackedAdapter == null ? null : trackedAdapter.getHomeDeviceAdminSpi();
  }

  public HomeDeviceSpiImpl getDeviceSpiImpl(String protocolName, String spiUID) {
    if (isClosed) {
      return null;
    }

    ProtocolAdapterStorageElement trackedAdapter = trackedAdapters.get(protocolName);
    if (trackedAdapter == null) {
      return null;
    }

    return trackedAdapter.getDeviceSpiImpl(spiUID);
  }

  public void addDeviceSpiImpl(String protocolName, String spiUID, HomeDeviceSpiImpl deviceSpiImpl) {
    if (isClosed) {
      return;
    }

    ProtocolAdapterStorageElement trackedAdapter = trackedAdapters.get(protocolName);
    // Precondition: protocolName must be tracked; otherwise trackedAdapter is null and this throws
    // NullPointerException.
    trackedAdapter.addDeviceSpiImpl(spiUID, deviceSpiImpl);
  }

  public HomeDeviceSpiImpl removeDeviceSpiImpl(String protocolName, String spiUID) {
    if (isClosed) {
      return null;
    }

    ProtocolAdapterStorageElement trackedAdapter = trackedAdapters.get(protocolName);
    // Same precondition as addDeviceSpiImpl: an untracked protocolName throws
    // NullPointerException.
    return trackedAdapter.removeDeviceSpiImpl(spiUID);
  }
}
