/*
 * Receives ZigBee message events from the OSGi Event Admin and hands each one to the home device
 * it came from. open() registers this object as an EventHandler for the ZigBee message topic, and
 * close() unregisters it. handleEvent sends profile 0 events to handleZDONotification, which
 * resets the device's error counter, and passes every other profile to the inherited handler. Both
 * notification paths find the device through getNotifiedDevice, which returns null while the
 * handler is closed.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLMessagesHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Notifications events handler class.
 */
public class ZigBeeMessagesHandler extends ZCLMessagesHandler {
  
  private final ZigBeeHomeProtocolAdapter adapter;
  
  private ServiceRegistration handlerReg;
  
  private final BundleContext bc;
  
  /**
   * Starts true so that the first open() registers the handler. While true, getNotifiedDevice
   * returns null, so events that arrive after close() are dropped.
   */
  private boolean closed = true;
  
  public ZigBeeMessagesHandler(ZigBeeHomeProtocolAdapter adapter, ZCLMetaDataService zclMetaDataService,
      BundleContext bc) {
    super(zclMetaDataService, Activator.log);
    this.adapter = adapter;
    this.bc = bc;
  }
  
  public void open() {
    if (closed) {
      closed = false;
      // Registration is skipped if a registration is still held, so calling open() twice never
      // registers twice.
      if (handlerReg == null) {
        log.info("[ZigBeeMessagesEventHandler] Registering ZigBeeNotifications handler");
        // A capacity of 2 with load factor 1 fits the at most two properties put below without a
        // rehash.
        Dictionary properties = new Hashtable(2, 1f);
        // The priority property is added only when the Activator supplies a value.
        if (Activator.EVENT_HANDLER_PRIORITY != null) {
          properties.put("mbs.events.handlerPriority", Activator.EVENT_HANDLER_PRIORITY);
        }
        properties.put("event.topics", new String[] {"com/zalnoren/mbs/services/zigbee/message"});
        handlerReg = bc.registerService(EventHandler.class.getName(), this, properties);
      }
    }
  }
  
  public void close() {
    if (!closed) {
      closed = true;
      if (handlerReg != null) {
        log.info("[ZigBeeMessagesEventHandler] Unregistering ZigBeeNotifications handler");
        handlerReg.unregister();
        // Cleared after unregistering so that the next open() registers again.
        handlerReg = null;
      }
    }
  }
  
  protected void handleZCLNotification(String connection, byte[] ieeeAddress, byte[] networkAddress, int sourceEndpoint,
      int destinationEndpoint, ProfileDescription profile, ClusterDescription cluster, CommandDescription command,
      int frameControl, int manufacturerCode, int transacionId, Object[] parameters) {
    
    // A null result means the notification is ignored; the reason is already logged there when
    // debug is on.
    ZigBeeHomeDeviceSpi device = getNotifiedDevice(connection, ieeeAddress);
    if (device != null) {
      device.handleNotification(sourceEndpoint, destinationEndpoint, cluster, command, frameControl, transacionId,
          parameters);
    }
  }
  
  protected void handleZDONotification(String connection, byte[] ieeeAddress) {
    ZigBeeHomeDeviceSpi device = getNotifiedDevice(connection, ieeeAddress);
    if(device != null) {
      // Any ZDO message from a known device resets its error counter; nothing else is read from
      // the event.
      device.resetErrorCounter();
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.osgi.service.event.EventHandler#handleEvent (org.osgi.service.event.Event)
   */
  @Override
  public void handleEvent(Event event) {
    // The unboxing cast throws NullPointerException if the event has no profile.id, and
    // ClassCastException if the value is not an Integer.
    int profileId = ((Integer) event.getProperty("profile.id")).intValue();
    // profile 0 is the ZigBee Device Object profile
    if (profileId == 0) {
      String connection = (String) event.getProperty("pan.service.pid");
      byte[] ieeeAddress = (byte[]) event.getProperty("ieee.address");
      handleZDONotification(connection, ieeeAddress);
    } else {
      super.handleEvent(event);
    }
  }
  
  /**
   * Checks run in order: closed, connection, address, then lookup. Each failure returns null. The
   * connection is only null-checked, because the adapter finds the device by IEEE address alone.
   */
  private ZigBeeHomeDeviceSpi getNotifiedDevice(String connection, byte[] ieeeAddress) {
    if (closed) {
      return null;
    }
    
    if (connection == null) {
      if (log.getDebug()) {
        log.debug("[ZigBeeMessagesEventHandler] Connection PID not availabe in ZigBee notification event", null);
      }
      return null;
    }
    
    if (ieeeAddress == null) {
      if (log.getDebug()) {
        log.debug("[ZigBeeMessagesEventHandler] Device IEEE address not availabe in ZigBee notification event",
            null);
      }
      return null;
    }
    
    ZigBeeHomeDeviceSpi device = adapter.getDeviceByIEEEAddress(ieeeAddress);
    
    if (device == null) {
      if (log.getDebug()) {
        // The hex conversion runs only when debug logging is on.
        log.debug("[ZigBeeMessagesEventHandler] No home device for device: " + ByteUtils.bytesToHexString(ieeeAddress),
            null);
      }
      return null;
    }
    
    if (log.getDebug()) {
      log.debug("[ZigBeeMessagesEventHandler] Processing ZigBee notification from device: "
          + ByteUtils.bytesToHexString(ieeeAddress), null);
    }
    
    return device;
  }
  
  /** Resolves the underlying ZigBee device of the notified home device, if any. */
  protected ZigBeeDevice getNotifiedDevice(byte[] ieeeAddress, String connection) {
    ZigBeeHomeDeviceSpi deviceSpi = getNotifiedDevice(connection, ieeeAddress);
    return deviceSpi != null ? deviceSpi.getZigBeeDevice() : null;
  }
}
