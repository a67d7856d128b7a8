/*
 * Turns UPnP device services in the OSGi registry into peripherals through a PeripheralAdminSpi.
 * Once an admin SPI is set and native support is present, launch subscribes to UPnP device service
 * events and feeds each device already registered through add. serviceChanged then sends later
 * registrations and modifications to add, and unregistrations to removePeripheral. add builds the
 * peripheral properties, checks for descriptors, applies the optional configured LDAP filter and
 * resolves a MAC from the device IP to build matching criteria. updated sets that filter and a
 * peripheral count, and the listener is removed once the count reaches zero.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.upnp;

import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.mbs.services.peripheral.spi.PeripheralAdminSpi;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Observer for UPnP devices. Adds and removes discovered UPnP devices as peripherals, 
 * using {@link PeripheralAdminSpi}.
 * 
 */
public class DeviceObserverUpnpImpl implements DeviceObserver, ServiceListener, ManagedService {
  /**
   * Used both as the listener filter and for the initial reference lookup, so only services whose
   * object class is UPnPDevice reach add.
   */
  private static final String UPNP_OC_FILTER = "(ObjectClass=" + UPnPDevice.class.getName() + ")";
  
  /**
   * Read from the copied properties, so it is present only when the device service itself carries
   * this key.
   */
  private static final String UPNP_DEVICE_IP = "UPnP.device.IP";
  
  /** peripheral SPI */
  private volatile PeripheralAdminSpi peripheralAdminSpi;
  
  /**
   * Set in setPeripheralAmdinSpi; if it is null there, tearDown clears the SPI, so add returns
   * before it could use this.
   */
  private NativeSupport nativeSupport;
  
  /**
   * Configuration keys read in updated: an LDAP filter string and an Integer limit on how many
   * devices are added.
   */
  private static final String UPNP_OBSERVER_FILTER = "upnp.observer.filter";
  private static final String UPNP_OBSERVER_PERIPHERAL_COUNT = "upnp.observer.peripheral.count";
  
  /**
   * Null accepts every device; updated also leaves it null when the configured filter has invalid
   * syntax.
   */
  private Filter acceptFilterLDAP = null;
  /**
   * -1 means no limit, a positive value is decremented after each add attempt, and zero stops
   * adding and removes the listener; with a count of 2, the third device is never added.
   */
  private int periphCounter = -1;
  
  /**
   * A non-null SPI starts observation only when native support exists; a null SPI stops it.
   */
  public void setPeripheralAmdinSpi(PeripheralAdminSpi peripheralAdminSpi) {
    if (peripheralAdminSpi != null) {
      this.peripheralAdminSpi = peripheralAdminSpi;
      nativeSupport = NativeSupport.getInstance();
      if (nativeSupport == null) {
        Activator.logError("The UPnP Observer needs native support. " +
            "Install it, then restart the observer.", null);
        tearDown();
      } else {
        launch();
      }
    } else {
      // the service is unregistered
      tearDown();
    }
  }
  
  private void launch() {
    try {
      // The listener is registered before the scan, so a device that registers during the scan
      // still produces an event.
      Activator.getContext().addServiceListener(this, UPNP_OC_FILTER);
      ServiceReference<UPnPDevice>[] dvs = (ServiceReference<UPnPDevice>[]) new SecurityUtil(false)
          .getServiceReferences(UPnPDevice.class.getName(), 
                                UPNP_OC_FILTER,
                                Activator.getContext());
      // Null when no matching device service is registered.
      if (dvs != null) {
        for (int i = 0; i < dvs.length; i++) {
          add(dvs[i], ServiceEvent.REGISTERED);
        }
      }
    } catch (Exception e) {
      // Any failure ends the scan and is only logged.
      Activator.logError(e.getMessage(), e);
    }
  }
  
  public void serviceChanged(ServiceEvent event) {
    int type = event.getType();
    ServiceReference<UPnPDevice> upnpDevRef = (ServiceReference<UPnPDevice>) event.getServiceReference();
    // The UDN is the peripheral id used for every add and remove.
    String udn = (String)upnpDevRef.getProperty(UPnPDevice.UDN);
    
    // Check unregistering first
    if (type == ServiceEvent.UNREGISTERING && peripheralAdminSpi != null) {
      try {
        // Remove the Peripheral corresponding to the unregistering UPnp Device
        peripheralAdminSpi.removePeripheral(udn);
        Activator.logInfo("[Observer-UPnP] Removed peripheral on UPnP Device UNREGISTERING: " + udn);
      } catch (IllegalArgumentException e) {
        // Expected - it was unaccepted or already unregistered (can't access the reference then)
      }
    } else if (type == ServiceEvent.REGISTERED || type == ServiceEvent.MODIFIED) {
      // Type of add is REGISTERED or MODIFIED when we have to add a new peripheral.
      add(upnpDevRef, type);
    }
  }
  
  /**
   * Releases the service.
   */
  public void tearDown() {
    Activator.getContext().removeServiceListener(this);
    peripheralAdminSpi = null;
  }
  
  /**
   * Returns false for framework and UPnP service-level keys, so add does not copy them into the
   * peripheral properties.
   */
  private static boolean checkProp(String prop) {
    String[] skipKeys = new String[] {
        "objectClass", 
        "service.pid", 
        "service.id", 
        "service.description", 
        "service.ranking", 
        "service.vendor", 
        "UPnP.service.id", 
        "UPnP.service.type",
        "UPNP_SERVICE_ID",
        "UPNP_SERVICE_TYPE",
        "DEVICE_CATEGORY"         
    };
    
    int len = skipKeys.length;
    
    for(int i = 0; i < len; i++) {
      if (skipKeys[i].equals(prop)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Asks {@link PeripheralAdminSpi} to create the Peripheral based on the events
   * from the UPnP message
   */
  @SuppressWarnings("unchecked")
  private void add(ServiceReference<UPnPDevice> upnpDevRef, int eventType) {
    // The volatile field is copied once so that a concurrent tearDown cannot null it partway
    // through.
    PeripheralAdminSpi peripheralAdminSpiLocalRef = peripheralAdminSpi;
    if (peripheralAdminSpiLocalRef == null) {
      Activator.logWarning("[Observer-UPnP] Peripheral Admin SPI not available. Adding devices is disabled.", 
          null);
      return;
    }
    Map<String, Object> props = new HashMap<String, Object>();
    String udn = (String)upnpDevRef.getProperty(UPnPDevice.UDN);
   
    props.put("peripheral.interface", 
              new Integer(Peripheral.INTERFACE_UPNP));    
    
    props.put("peripheral.vendor", 
              upnpDevRef.getProperty(UPnPDevice.MANUFACTURER));
    
    Object type = upnpDevRef.getProperty(UPnPDevice.TYPE);
    // A multi-valued type keeps only its first entry, e.g. {"a","b"} gives "a".
    if (type instanceof String[]) {
      type = ((String[]) type)[0];
    }
    props.put("peripheral.type", type);
    
    props.put("peripheral.name", 
              upnpDevRef.getProperty(UPnPDevice.MODEL_NAME));

    // The model number is optional, so the version is set only when it exists.
    String mNo = (String)upnpDevRef.getProperty(UPnPDevice.MODEL_NUMBER);

    if (mNo != null) {
      props.put("peripheral.version", mNo);
    }
    
    props.put("peripheral.model", 
              upnpDevRef.getProperty(UPnPDevice.MODEL_NAME));
    
    // Copied device keys can overwrite the peripheral entries set above if the device carries the
    // same names.
    String[] keys = upnpDevRef.getPropertyKeys();
    int len = keys.length;
    
    for (int i = 0; i < len; i++) {
      if (checkProp(keys[i])) {
        props.put(keys[i], upnpDevRef.getProperty(keys[i]));
      }
    }
    // Read after the copy loop because the IP exists only if it was copied.
    String upnpIP = (String) props.get(UPNP_DEVICE_IP);
    
    // add type 
    props.put(UPnPDevice.TYPE, type);
    
    // Devices without descriptors skip straight to the unget below.
    if (peripheralAdminSpiLocalRef.findDescriptors(props) != null) {
      
      // A device rejected by the filter is removed in case an earlier configuration had added it.
      if (acceptFilterLDAP != null && !acceptFilterLDAP.match(upnpDevRef)) {
        try {
          // Remove the Peripheral of a device not accepted by the filter
          peripheralAdminSpiLocalRef.removePeripheral(udn);
        } catch (IllegalArgumentException e) {
          // Expected - it was unaccepted or already unregistered (can't access the reference then)
        }
        // Unget the service
        Activator.getContext().ungetService(upnpDevRef);
        return;
      }
      
      // found
      try {
        // Zero means the configured limit has been used up.
        if (periphCounter != 0) {
          String mac = null;
          String matchingCriteria = null;
          
          if (upnpIP != null) {
            props.put("peripheral.ip.address", upnpIP);
            mac = nativeSupport.getMACbyIP(upnpIP);              
            
            // The criteria match UPnP peripherals whose MAC equals this one, or whose MAC is empty
            // or absent and whose IP address equals this IP; with MAC m and IP i, a stored
            // peripheral without a MAC but with IP i matches.
            if (mac != null) {
              props.put("peripheral.MAC", mac);
              
              // match by MAC, or by IP address when the stored peripheral has no MAC
              matchingCriteria = 
                "(&(" + 
                "peripheral.interface" + 
                "=" + 
                Peripheral.INTERFACE_UPNP  + 
                ")" +
                "(|(" +
                "peripheral.MAC" +
                "=" +
                mac + 
                ")" +
                "(&(|(" + 
                "peripheral.MAC" + 
                "=)(!(" + 
                "peripheral.MAC" + 
                "=*)))(" + 
                "peripheral.ip.address" + 
                "=" +
                upnpIP + 
                ")))" + 
                ")";
            }
          }
          // A modified device without a MAC has its peripheral removed, then still falls through
          // and is added again with null criteria.
          if (eventType == ServiceEvent.MODIFIED && mac == null) {
            // the modified UPnP device has no MAC address
            try {
              // Remove the Peripheral corresponding to the modified UPnp Device
              peripheralAdminSpiLocalRef.removePeripheral(udn);
              Activator.logInfo("[Observer-UPnP] Removed peripheral on UPnP Device MODIFIED: " + udn);
            } catch (IllegalArgumentException e) {
              // Expected - it was unaccepted or already unregistered (can't access the reference then)
            }
          } else if (eventType == ServiceEvent.MODIFIED) {
            // UPnP device has been updated
            Activator.logInfo("[Observer-UPnP] Adding peripheral on UPnP Device MODIFIED: " + udn);
          } else if (eventType == ServiceEvent.REGISTERED) {
            // new UPnP device added
            Activator.logInfo("[Observer-UPnP] Adding peripheral on UPnP Device REGISTERED: " + udn);
          }
          // Rechecks the field so that nothing is added if tearDown ran while this method was
          // working.
          if(peripheralAdminSpi == null)
          {
            return;
          }
          // The fourth argument is true only when a MAC was found.
          peripheralAdminSpiLocalRef.addPeripheral(udn,
                                                   props,
                                                   null, 
                                                   mac != null,
                                                   matchingCriteria);
          if (periphCounter > 0) {
            periphCounter--;
          }
        }
      } catch (IllegalArgumentException ex) {
        // Expected
        if (periphCounter > 0) {
          periphCounter--;
        }
      }
      
      // Also reached when the count was already zero on entry, so the listener is removed then as
      // well.
      if (periphCounter == 0) {
        Activator.getContext().removeServiceListener(this);
      }
    }
    
    // Unget the service
    Activator.getContext().ungetService(upnpDevRef);
  }
  
  
  /**
   * Receives the configuration for CONFIG_PID; null properties mean there is no configuration.
   */
  public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
    
    if (Activator.getContext() == null) {
      // the observer is unregistered
      return;
    }
    
    String filter = properties == null ? null : (String)properties.get(UPNP_OBSERVER_FILTER);
    
    try {
      // Invalid syntax resets the filter to null, so every device is accepted.
      acceptFilterLDAP = filter == null ? null : Activator.getContext().createFilter(filter);
    } catch (InvalidSyntaxException e) {
      acceptFilterLDAP = null;
    }
    
    // No configuration means no limit; throws if the count key is missing or not an Integer.
    periphCounter = properties == null ? -1 : ((Integer)properties.get(UPNP_OBSERVER_PERIPHERAL_COUNT)).intValue();
    // Rescans the registered devices so that the new filter and count apply to them as well.
    if (peripheralAdminSpi != null) {
      launch();
    }
  }
}
