/*
 * Hands out the HomeZoneAdmin service and keeps one registration per client EventHandler, whose
 * event filter is limited to the UIDs of the devices in that client's home zones. A ServiceTracker
 * for HomeZoneAdmin is opened on the first getHomeZoneAdminSecure call. registerEventHandler
 * validates its input, reads the zone devices and stores or updates the registration, and
 * handleEvent rebuilds every stored filter from fresh zone devices. All mutable state is guarded
 * by the eventHandlers monitor, and after close the guarded blocks return at once.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util.event;

import com.zalnoren.mbs.impl.services.da.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.impl.services.da.hdm.util.SecurityImpl;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.util.event.ZoneUtility;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneAdmin;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ZoneUtilityImpl implements ZoneUtility, EventHandler, ServiceTrackerCustomizer {
  
  /**
   * Created on the first getHomeZoneAdminSecure call and reset to null by close.
   */
  private ServiceTracker zoneTracker;
  /**
   * Set by addingService and cleared by removedService, so it is null while no HomeZoneAdmin is
   * tracked.
   */
  private HomeZoneAdmin homeZoneAdmin;
  /**
   * Maps each client EventHandler to its EventHandlerRegistration, so registering the same handler
   * again updates the entry instead of adding a second one; also the lock for all state here.
   */
  private Map eventHandlers = new HashMap(5);
  /**
   * One-way flag: once true, the utility cannot be reopened.
   */
  private boolean isClosed = false;
  
  public ZoneUtilityImpl() {
    this.zoneTracker = null;
  }
  
  /**
   * ServiceTracker.open calls addingService on this thread for an already present service,
   * re-entering this monitor, so homeZoneAdmin may already be set when it is returned; otherwise
   * the result can be null.
   */
  public HomeZoneAdmin getHomeZoneAdminSecure(BundleContext bc) {
    synchronized (eventHandlers) {
      if (isClosed) {
        return null; // return immediately
      }
      if (zoneTracker == null) { // first start
        try {
          zoneTracker = new ServiceTracker(bc, HomeZoneAdmin.class.getName(), this);
          zoneTracker.open();
        } catch (Throwable t) {
          Log.errorEvent(t.getMessage(), t);
          // A failed open closes the whole utility, so later calls return null or do nothing.
          close();
        }
      }
      return homeZoneAdmin;
    } // synchronized end
  }

  /**
   * The tracker is closed before isClosed is set, so the removedService callbacks it triggers
   * still run, clear homeZoneAdmin and release the service.
   */
  public void close() {
    synchronized (eventHandlers) {
      if (isClosed) {
        return; // return immediately
      }
      if (zoneTracker != null) {
        zoneTracker.close();
        zoneTracker = null;
      }
      eventHandlers.clear();
      isClosed = true;
    } // synchronized end
  }

  /**
   * Returning null tells the ServiceTracker not to track the reference; only a HomeZoneAdmin
   * obtained through the bundle's own context is cached and tracked.
   */
  public Object addingService(ServiceReference reference) {
    synchronized (eventHandlers) {
      if (isClosed) {
        return null; // return immediately
      }
      BundleContext bc = Activator.bc;
      if (bc == null) {
        return null;
      }
      Object service = bc.getService(reference);
      if (service instanceof HomeZoneAdmin) {
        homeZoneAdmin = (HomeZoneAdmin) service;
        return homeZoneAdmin;
      }
      return null;
    } // synchronized end
  }

  public void modifiedService(ServiceReference reference, Object service) {
    // ignore
  }

  /**
   * Releases the service obtained in addingService; until another HomeZoneAdmin appears,
   * getHomeZoneAdminSecure returns null.
   */
  public void removedService(ServiceReference reference, Object service) {
    synchronized (eventHandlers) {
      if (isClosed) {
        return; // return immediately
      }
      if (service instanceof HomeZoneAdmin) {
        homeZoneAdmin = null;
        BundleContext bc = Activator.bc;
        if (bc == null) {
          return;
        }
        bc.ungetService(reference);
      }
    } // synchronized end
  }

  /**
   * The HomeZoneAdmin is fetched before taking the lock; a missing bundle context or admin simply
   * skips the refresh.
   */
  public void handleEvent(Event event) {
    BundleContext bc = Activator.bc;
    if (bc == null) {
      return;
    }
    HomeZoneAdmin zoneAdmin;
    try {
      zoneAdmin = getHomeZoneAdmin(bc);
    } catch (IllegalStateException e) {
      Log.errorEvent(e.getMessage(), e);
      return;
    }
    if (zoneAdmin == null) {
      return;
    }
    
    synchronized (eventHandlers) {
      if (isClosed) {
        return; // return immediately
      }

      Iterator iterator = eventHandlers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        EventHandlerRegistration eventHandlerReg = (EventHandlerRegistration) entry.getValue();
        // Errors are caught per registration, so one failing zone query does not stop the others
        // from being refreshed.
        try {
          // Uses the AccessControlContext stored at registration, so with security on the query
          // runs with that caller's permissions.
          HomeDevice[] zoneDevices = getHomeZoneDevices(
              eventHandlerReg.context,
              zoneAdmin,
              eventHandlerReg.zoneFilter,
              eventHandlerReg.includeChildZones);
          // For example, devices with UIDs a and b plus device filter (x=1) give
          // (&(|(UID=a)(UID=b))(x=1)), and no devices give (!(UID=*)), which matches nothing.
          eventHandlerReg.update(zoneDevices);
        } catch (InvalidSyntaxException e) {
          // never getHomeZoneDevices with invalid syntax,
          // since the syntax is checked when register an event handler
        } catch (Throwable t) {
          Log.errorEvent(t.getMessage(), t);
        }
      }
    } // synchronized end
  }

  /**
   * Bad device-filter syntax fails early through createFilter; throws a runtime exception when no
   * HomeZoneAdmin is available.
   */
  @Override
  public void registerEventHandler(EventHandler handler,
                                   String[] topics,
                                   String deviceFilter,
                                   String zoneFilter,
                                   boolean includeChildZones)
      throws InvalidSyntaxException {
    
    // check parameters
    {
      if (handler == null) {
        Activator.throwIllegalArgumentException("null event handler", Log.EVENT);
      }
      if (topics == null || topics.length == 0) {
        Activator.throwIllegalArgumentException("no event topics", Log.EVENT);
      }
      BundleContext bc = Activator.bc;
      if (bc == null) {
        throw new IllegalStateException("The bundle context is no longer valid");
      }
      if (deviceFilter != null) {
        bc.createFilter(deviceFilter); // check the filter's syntax
      }
      if (SecurityImpl.hasSecurity()) {
        // check whether com.zalnoren.mbs.services.hdm.util.event.ZoneUtility
        // can register an EventHandler
        SecurityImpl.checkServicePermission(EventHandler.class.getName());
      }

      HomeZoneAdmin zoneAdmin = getHomeZoneAdmin(bc);
      if (zoneAdmin == null) {
        Activator.throwRuntimeException("The HomeZoneAdmin is not available", Log.EVENT);
        return; // code will never come here
      }
      
      // A null context makes the zone query run directly, in the caller's own context.
      HomeDevice[] zoneDevices = getHomeZoneDevices(null, zoneAdmin, zoneFilter, includeChildZones);
    
      registerEventHandler(bc, handler, zoneDevices, topics, deviceFilter, zoneFilter, includeChildZones);
    }
  }
  
  /**
   * InvalidSyntaxException and runtime exceptions pass through unchanged; other checked exceptions
   * from the privileged call are wrapped in a RuntimeException.
   */
  private static HomeDevice[] getHomeZoneDevices(
      AccessControlContext context,
      HomeZoneAdmin zoneAdmin,
      String zoneFilter,
      boolean includeChildZones) throws InvalidSyntaxException {
    if (context == null || !SecurityImpl.hasSecurity()) {
      return zoneAdmin.getHomeZonesDevices(zoneFilter, includeChildZones);
    }
    try {
      return (HomeDevice[])
        SecurityImpl.privilegedException(context, SecurityImpl.GET_HOME_ZONE_DEVICES, zoneAdmin, zoneFilter,
                includeChildZones ? Boolean.TRUE : Boolean.FALSE,
                null, null, null, null, null, null);
    } catch (InvalidSyntaxException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * With security on, the lookup goes through SecurityImpl with the GET_HOME_ZONE_ADMIN code;
   * otherwise getHomeZoneAdminSecure is called directly.
   */
  private HomeZoneAdmin getHomeZoneAdmin(BundleContext bc) {
    if (SecurityImpl.hasSecurity()) {
      try {
        return (HomeZoneAdmin)
          SecurityImpl.privilegedException(null, SecurityImpl.GET_HOME_ZONE_ADMIN, this, bc, null, null, null, null, null, null, null);
      } catch (IllegalStateException e) {
        throw e;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return getHomeZoneAdminSecure(bc);
  }

  public void registerEventHandler(BundleContext bc,
      EventHandler handler, HomeDevice[] zoneDevices, String[] topics,
      String deviceFilter, String zoneFilter, boolean includeChildZones)
      throws InvalidSyntaxException {
    
    if (SecurityImpl.hasSecurity()) {
      // The caller's context is handed on with the registration request, to be kept for later zone
      // queries in handleEvent.
      AccessControlContext context = AccessController.getContext();
      try {
        SecurityImpl.privilegedException(null, SecurityImpl.REGISTER_EVENT_HANDLER, this, context, bc, handler,
            zoneDevices, topics, deviceFilter, zoneFilter,
            includeChildZones ? Boolean.TRUE : Boolean.FALSE);
      } catch (InvalidSyntaxException e) {
        throw e;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      // Without security no context is stored, so later zone queries run directly.
      registerEventHandlerSecure(null, bc, handler, zoneDevices, topics,
          deviceFilter, zoneFilter, includeChildZones);
    }
  }

  /**
   * A handler already in the map keeps its service registration and gets only new topics and
   * filters.
   */
  public void registerEventHandlerSecure(AccessControlContext context,
      BundleContext bc, EventHandler handler, HomeDevice[] zoneDevices,
      String[] topics, String deviceFilter, String zoneFilter,
      boolean includeChildZones) {
  
    synchronized (eventHandlers) {
      if (isClosed) {
        return; // return immediately
      }

      EventHandlerRegistration eventHandlerReg =
        (EventHandlerRegistration) eventHandlers.get(handler);
      
      if (eventHandlerReg == null) {
        eventHandlerReg = new EventHandlerRegistration(
            context, handler, topics, deviceFilter, zoneFilter, includeChildZones);
        eventHandlers.put(handler, eventHandlerReg);
      } else {
        eventHandlerReg.update(topics, deviceFilter, zoneFilter, includeChildZones);
      }
      
      // register the handler if it is not registered yet
      if (!eventHandlerReg.update(zoneDevices)) {
        // Reached only while servReg is null; event.filter is already in servProps, so the first
        // registration carries the zone filter.
        eventHandlerReg.register(bc);
      }
    } // synchronized end
  }
  
  /**
   * Unknown handlers are ignored.
   */
  @Override
  public void unregisterEventHandler(EventHandler handler) {
    synchronized (eventHandlers) {
      if (isClosed) {
        return; // return immediately
      }
      EventHandlerRegistration eventHandlerReg =
        (EventHandlerRegistration) eventHandlers.remove(handler);
      if (eventHandlerReg != null && eventHandlerReg.servReg != null) {
        eventHandlerReg.servReg.unregister();
      }
    } // synchronized end
  }  
}
