/*
 * Base for asynchronous requests aimed at a zone, tracking which devices of the zone still have to
 * handle the request and which are handling it now. setHomeDevices has to run before setProcessed,
 * isProcessed, setProcessing or isProcessing, because it creates both lists. cancelRequest looks
 * up each remaining device's queue in AsyncUtilityImpl.queuesMap while holding asyncLock, then
 * removes this request from those queues after the lock is released.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.security.AccessControlContext;
import java.util.ArrayList;

public abstract class ZoneRequest extends BaseRequest {
  
  protected HomeZone zone;
  protected boolean includeChildZones;
  private ArrayList<HomeDevice> devices;
  protected ArrayList<HomeDevice> processingDevices;
  
  public ZoneRequest(HomeZone zone, String deviceClass, boolean includeChildZones, 
      long timeToLive, AccessControlContext acc) {
    super(deviceClass, timeToLive, acc);
    this.zone = zone;
    this.includeChildZones = includeChildZones;
    
  }
  
  public final HomeZone getHomeZone() {
    return zone;
  }
  
  /**
   * Replaces both lists, so calling it again restarts tracking with the given devices and an empty
   * processing list.
   */
  final void setHomeDevices(HomeDevice[] hds) {
    int legth = hds.length;
    this.devices = new ArrayList<HomeDevice>(legth);
    for (int i=0; i<legth; i++) {
      devices.add(hds[i]);
    }
    this.processingDevices = new ArrayList<HomeDevice>(2);
  }
  
  public final boolean isIncludedChildZones() {
    return includeChildZones;
  }


  public final boolean isZoneRequest() {
    return true;
  }

  
  /**
   * Returns without removing anything if the async utility is closed or the device list was never
   * set.
   */
  protected final void cancelRequest(int removeCode) {
    int size;
    ArrayList<AsyncRequestQueue> deviceQueues;
    synchronized (AsyncUtilityImpl.asyncLock) {
      if (AsyncUtilityImpl.isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async utility is closed and the cancel async request queue will quit.");
        }
        return;
      }

      if (devices == null) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The home zone '" + zone.getUID() + "' has no devices and the async request '" + 
            getDebugInfo() + "' has been processed");
        }
        return;
      }
      synchronized (devices) {
        size = devices.size();
        deviceQueues = new ArrayList<AsyncRequestQueue>(size);
        for (int i=0; i<size; i++) {
          // A device without a queue in the map yields null here, and that entry is skipped in the
          // removal loop.
          deviceQueues.add((AsyncRequestQueue)AsyncUtilityImpl.queuesMap.get(devices.get(i).getUID()));
        }
      }
    }
    // the requests are removed from the collected queues outside of the locks
    for (int i=0; i<size; i++) {
      AsyncRequestQueue queue = deviceQueues.get(i);
      if (queue != null) {
        queue.removeRequest(this, true, removeCode);
      }
    }
  }
  
  /**
   * Returns true once the last pending device is removed: with two devices the first call gives
   * false and the second true. Passing a device that is not in the list leaves it unchanged.
   */
  public final boolean setProcessed(HomeDevice hd) {
    synchronized (devices) {
      devices.remove(hd);
      return devices.isEmpty();
    }
  }

  /**
   * True for any device not in the pending list, including one that was never part of the request.
   */
  public final boolean isProcessed(HomeDevice hd) {
    return (devices.indexOf(hd) == -1);
  }
  
  public void setProcessing(HomeDevice homeDevice) {
    processingDevices.add(homeDevice);
  }
  
  public void removeProcessing(HomeDevice homeDevice) {
    processingDevices.remove(homeDevice);
  }
  
  /**
   * True while at least one device is marked as processing and not yet removed.
   */
  public boolean isProcessing() {
    return processingDevices.size() > 0;
  }
}
