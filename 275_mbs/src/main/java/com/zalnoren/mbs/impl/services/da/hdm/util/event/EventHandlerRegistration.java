package com.zalnoren.mbs.impl.services.da.hdm.util.event;

import com.zalnoren.mbs.impl.services.da.hdm.util.Activator;
import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.security.AccessControlContext;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

/**
 * Used by {@link ZoneUtilityImpl} to store an {@link EventHandler}'s
 * parameters and background for registering and updating the event handler.
 *
 */
public class EventHandlerRegistration {
  
  /**
   * System property read to override the handler priority; when it is absent, 1 is used.
   */
  private static final String EVENT_HANDLER_SYS_PROPERTY_NAME =
    "hdm.util.events.handlerPriority";  
  /** priority value of the registered event handlers */
  public static final Integer PRIORITY =
    new Integer(Activator.getEventHandlerPriority(EVENT_HANDLER_SYS_PROPERTY_NAME, 1));
  
  /** The handler is registered iff servReg is != null */
  ServiceRegistration<EventHandler> servReg;
  
  /** The context in which the EventHandler is registered */
  AccessControlContext context;
  /** The service properties of the registration */
  private Hashtable<String, Object> servProps;
  /** The registered event handler */
  private EventHandler handler;
  /** custom device filter */
  private String deviceFilter;
  /** filter for HomeZoneAdmin getHomeZonesDevices */
  String zoneFilter;
  /** parameter for HomeZoneAdmin getHomeZonesDevices */
  boolean includeChildZones;
  
  public EventHandlerRegistration(AccessControlContext context,
      EventHandler handler, String[] topics, String deviceFilter,
      String zoneFilter, boolean includeChildZones) {
    this.context = context;
    this.handler = handler;
    
    // The "mbs.events.handlerPriority" entry is set once here and kept across every later update
    // of topics and filters.
    this.servProps = new Hashtable<String, Object>(5);
    this.servProps.put("mbs.events.handlerPriority", PRIORITY);
    
    update(topics, deviceFilter, zoneFilter, includeChildZones);
  }
  
  
  /**
   * Replaces topics and filters but does not push them to the registry; the next
   * update(HomeDevice[]) does that.
   */
  void update(String[] topics, String deviceFilter,
      String zoneFilter, boolean includeChildZones) {
    this.servProps.put("event.topics", topics);
    this.deviceFilter = deviceFilter;
    this.zoneFilter = zoneFilter;
    this.includeChildZones = includeChildZones;
  }
  
  void register(BundleContext bc) {
    servReg = bc.registerService(EventHandler.class, handler, servProps);
  }
  
  /**
   * Rebuilds "event.filter" from the current zone devices, ANDed with the custom device filter if
   * there is one. With devices A and B and filter (x=1) the result is (&(|(UID=A)(UID=B))(x=1)).
   * Returns false when the handler is not registered yet, so the caller must register it.
   */
  boolean update(HomeDevice[] zoneDevices) {
    String zoneDeviceFilter = getDeviceFilter(zoneDevices);
    String filter = deviceFilter == null ? zoneDeviceFilter
        : "(&" + zoneDeviceFilter + deviceFilter + ')';
    servProps.put("event.filter", filter);
    if (servReg != null) { // the event handler is already registered
      servReg.setProperties(servProps);
      return true;
    }
    return false;
  }

  private static String getDeviceFilter(HomeDevice[] devices) {
    // A null or empty device list gives a filter that matches nothing, so the handler receives no
    // events until the zone gains devices.
    if (devices == null || devices.length == 0) {
      return "(!(UID=*))"; // matches no device
    }
    if (devices.length == 1) {
      // A single device needs no (| ...) wrapper.
      return "(UID=" + devices[0].getUID() + ')';
    }
    StringBuffer sb = new StringBuffer();
    sb.append("(|");
    for (HomeDevice device : devices) {
      sb.append('(')
        .append("UID")
        .append('=')
        .append(device.getUID())
        .append(')');
    }
    sb.append(')');
    return sb.toString();
  }
}
