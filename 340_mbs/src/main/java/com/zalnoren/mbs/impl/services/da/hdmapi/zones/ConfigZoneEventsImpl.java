package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * The class is used to configure for different Home Zone Events separately whether 
 * to send the zone name, type, internal flag, zone devices, 
 * parents zone UUIDs and user defined properties in send events. 
 * 
 * The configuration is done with properties "config.level" with possible values
 * 0 - full configuration (default)
 * 1 - minimal configuration
 * 2 - custom configurations, with available flags:
 * name: to send the zone name or not. True/False
 * type: to send the zone type or not. True/False
 * internal: to send the zone internal flag or not. True/False
 * zone.devices: to send the zone devices. True/False
 * zone.parents: to send the zone parents. True/False
 * user.properties: to send the zone user properties. True/False
 * 
 * The property "hdm.events.configuration.minimal" is used to set what the property "config.level" 
 * default value when the default zone events properties configuration is used. It can be set to "true" 
 * for the minimal configuration or any other value for the full/default one
 */
public class ConfigZoneEventsImpl implements ManagedService {

  /**
   * Constants for the different possibilities to manage which information to be send 
   * in Home Zone Events by zone change listener and for the custom configuration the 
   * possibility also to configure it for zone devices and parents
   */
  public static final int CONFIGURATION_FULL = 0;
  public static final int CONFIGURATION_MINIMAL = 1;
  public static final int CONFIGURATION_CUSTOM = 2;

  /**
   * Upper bound in milliseconds that initialize may block waiting for the first configuration.
   */
  private static final long CONFIG_INITIALIZING_TIMEOUT = 300000; // 5 minutes
  // ManagedService to configure the zone events
  private static final String CONFIGURATION_PID = "mbs.da.core.hdm.zone.events";
  // Property to define the zone event configuration type
  private static final String PROPERTY_CONFIG_LEVEL = "config.level";
  /**
   * Property to set that the default configuration of the zone events is minimal
   */
  private static final String PROPERTY_MIN_CONFIGURATION_TYPE = "hdm.events.configuration.minimal";

    /**
     * Bit flags combined in zoneEventPropsMask; each must be a distinct bit for
     * isZonePropertyConfigOn to test it alone.
     */
    private static final int PROPERTY_NAME = 0x01;
    private static final int PROPERTY_TYPE = 0x02;
    private static final int PROPERTY_INTERNAL = 0x04;
    private static final int PROPERTY_DEVICES = 0x08;
    private static final int PROPERTY_PARENTS = 0x10;
    private static final int PROPERTY_USER_PROPERTIES = 0x20;

  private int zoneEventsConfig;

  private int zoneEventPropsMask;

  private ServiceRegistration reg;

  private ZoneSecurityImpl secImpl;

  private boolean initializing;

  private Object configLock;

  /**
   * Create the config admin for the Home Zone Events properties
   *
   * @param bc the Activator's context.
   * @param secImpl ZoneSecurityImpl instance.
   */
  public ConfigZoneEventsImpl(BundleContext bc, ZoneSecurityImpl secImpl) {
    // The lock is created before anything can register this service, so updatedSecure and close
    // always find it set.
    this.configLock = new Object();
    this.initializing = true;
    this.secImpl = secImpl;
    // Read the property set to the bundle context to identify whether the zone events default configuration is minimal
    setDefaultConfig(bc.getProperty(PROPERTY_MIN_CONFIGURATION_TYPE));
  }

  /**
   * Wait for the Zone Events properties configuration to be initialized successfully 
   * using the ConfigAdmin bundle. Initially the Home Zone Events properties configuration 
   * is null.
   * But if the Config Admin service is initialized the properties configuration is initialized as well 
   * and the blocking time is in upper limit CONFIG_INITIALIZING_TIMEOUT
   * 
   * NOTE There are no consequences when the Home Zone Events properties configuration is not initialized successfully in time 
   * because then the default will be used
   *
   * @param bc this bundle context.
   */
  public void initialize(BundleContext bc) {
    // Registers the ManagedService and blocks until the first updated call, close, or the timeout,
    // whichever comes first.
    if (initializing) {
      Hashtable<String, Object> props = new Hashtable<String, Object>(1, 1);
      props.put(org.osgi.framework.Constants.SERVICE_PID, CONFIGURATION_PID);
      reg = bc.registerService(ManagedService.class.getName(), this, props);

      if (HDMApiLog.getDebugEvents()) {
        HDMApiLog.debugEvents("The Home Zone Events properties configuration ManagedService is registered");
      }
      long time = Time.getTick();
      long timeToWait = CONFIG_INITIALIZING_TIMEOUT;
      Throwable throwable = null;
      synchronized (configLock) {
        while (initializing && timeToWait > 0) {
          try {
            // Waits again after a spurious wakeup; the remaining time is recomputed from the start
            // tick each pass.
            configLock.wait(timeToWait);
          } catch (Throwable t) {
            // The first exception from wait is kept and the loop retried; a second one ends the
            // wait.
            if (throwable != null) {
              break;
            } else {
              throwable = t;
            }
          }
          // Example: after 120000 ms elapsed, 180000 ms remain; once it reaches zero or below the
          // loop stops.
          timeToWait = CONFIG_INITIALIZING_TIMEOUT - (Time.getTick() - time);
        }
      }
      // Still initializing here means the wait timed out or was interrupted, and the current
      // default stays in effect.
      if (initializing && HDMApiLog.getDebugEvents()) {
        HDMApiLog.debugEvents("The Zone Device Events properties configuration is not initialized successfully and " +
                "the default one will be used", throwable);
      }
    }
  }

  /**
   * Unregister the Zone Events properties config.
   */
  public void close() {
    ServiceRegistration reg;
    // Clearing initializing and notifying under the lock releases a thread blocked in initialize.
    synchronized (configLock) {
      reg = this.reg;
      this.reg = null;
      // Reset the condition waiting when initializing the zone events properties ManagedService
      this.initializing = false;
      configLock.notify();
    }
    // Unregistering happens outside the lock, and only once, since the field was swapped to null.
    if (reg != null) {
      try {
        reg.unregister();
      } catch (IllegalStateException ise) {
        // ignore this - service already unregistered
      }
      if (HDMApiLog.getDebugEvents()) {
        HDMApiLog.debugEvents("The Home Zone Events properties configuration ManagedService is unregistered");
      }
    }
  }

  public void updated(Dictionary properties) {
    // With security on, the update runs through the privileged call instead of directly.
    if (BaseSecurity.hasSecurity()) {
      secImpl.privileged(ZoneSecurityImpl.MANAGED_SERVICE_ZONE_EVENTS, this, properties);
      return;
    }
    updatedSecure(properties);
  }

  /**
   * Method is invoked when Home Zone Events properties configuration changes
   * 
   * @param properties
   *          - Dictionary containing properties for tuning zone device events,
   *          like type of default configuration to be used or custom
   *          configuration of each property
   */
  @SuppressWarnings("boxing")
  public void updatedSecure(Dictionary properties) {
    // A null dictionary means no stored configuration, which selects the full level.
    if (properties == null) {
      if (HDMApiLog.getDebugEvents()) {
        HDMApiLog.debugEvents("The default Home Zone Events properties configuration is used");
      }
      this.zoneEventsConfig = CONFIGURATION_FULL;
    } else {
      Object eventConfig = properties.get(PROPERTY_CONFIG_LEVEL);
      // The level must be stored as an Integer; another type throws ClassCastException.
      this.zoneEventsConfig = (eventConfig == null ? CONFIGURATION_FULL : ((Integer)eventConfig).intValue());
      // The mask is only changed for the custom level; other levels leave the previous mask as is.
      if (this.zoneEventsConfig == CONFIGURATION_CUSTOM) {
        // Each flag must be a Boolean; a missing flag is null and unboxing it throws.
        setMaskType((Boolean)properties.get("name"), PROPERTY_NAME);
        setMaskType((Boolean)properties.get("type"), PROPERTY_TYPE);
        setMaskType((Boolean)properties.get("internal"), PROPERTY_INTERNAL);
        setMaskType((Boolean)properties.get("zone.devices"), PROPERTY_DEVICES);
        setMaskType((Boolean)properties.get("zone.parents"), PROPERTY_PARENTS);
        setMaskType((Boolean)properties.get("user.properties"), PROPERTY_USER_PROPERTIES);
      }
      if (HDMApiLog.getDebugEvents()) {
        HDMApiLog.debugEvents("Home Zone Events properties configuration type = " + this.zoneEventsConfig + ", mask = "
                + this.zoneEventPropsMask);
      }
    }
    // Any update, null included, ends initialization and wakes the waiting initialize.
    initializing = false;
    synchronized (configLock) {
      configLock.notify();
    }
  }

  /**
   * Initialize the default properties config from the given property value.
   * When the value is set, no waiting for the ConfigAdmin is needed.
   * 
   * @param systemProperty the property value identifying whether the default zone events configuration is minimal or full
   */
  private void setDefaultConfig(String systemProperty) {
    // No property keeps the full level and leaves initializing set, so initialize still waits for
    // the ConfigAdmin.
    if (systemProperty == null) {
      zoneEventsConfig = CONFIGURATION_FULL;
    } else {
      // Only "true" in any case selects minimal; every other value selects full.
      zoneEventsConfig = ((systemProperty).equalsIgnoreCase("true") ? CONFIGURATION_MINIMAL : CONFIGURATION_FULL);
      initializing = false;
    }
  }

  /**
   * Return how the Home Zone Events properties are configured
   * 
   * @return 0 for the full configuration,
   *         1 for the minimal configuration,
   *         2 for the custom configuration
   */
  public int getPropertiesConfigurationLevel() {
    return zoneEventsConfig;
  }

  /**
   * Returns whether to transfer the Home Zone Events property - zone Name
   * 
   * @return true - send also the Home Zone Name changes via the Home Zone Events
   *         false - not send Home Zone Name changes via the Home Zone Events
   */
  public boolean isNameConfigOn() {
    return isZonePropertyConfigOn(PROPERTY_NAME);
  }

  /**
   * Returns whether to transfer the Home Zone Events property - zone Type
   * 
   * @return true - send also the Home Zone Type changes via the Home Zone Events
   *         false - not send Home Zone Type changes via the Home Zone Events
   */
  public boolean isTypeConfigOn() {
    return isZonePropertyConfigOn(PROPERTY_TYPE);
  }

  /**
   * Returns whether to transfer the Home Zone Events property - zone Internal boolean flag
   * 
   * @return true - send also the Home Zone Internal changes via the Home Zone Events
   *         false - not send Home Zone Internal changes via the Home Zone Events
   */
  public boolean isInternalConfigOn() {
    return isZonePropertyConfigOn(PROPERTY_INTERNAL);
  }

  /**
   * Returns whether to transfer the Home Zone Events property - all Zone Devices
   * 
   * @return true - send also the Home Zone Devices changes via the Home Zone Events
   *         false - not send Home Zone Devices changes via the Home Zone Events
   */
  public boolean isDevicesConfigOn() {
    return isZonePropertyConfigOn(PROPERTY_DEVICES);
  }

  /**
   * Returns whether to transfer the Home Zone Events property - all Parent Zones
   * 
   * @return true - send also the Home Zone Parent zones changes via the Home Zone Events
   *         false - not send Home Zone Parent zones changes via the Home Zone Events
   */
  public boolean isParentConfigOn() {
    return isZonePropertyConfigOn(PROPERTY_PARENTS);
  }

  /**
   * Returns whether to transfer the Home Zone Events property - all User Set Properties
   * 
   * @return true - send also the Home Zone User's properties changes via the Home Zone Events
   *         false - not send Home Zone User's properties changes via the Home Zone Events
   */
  public boolean isUserPropertiesConfigOn() {
    return isZonePropertyConfigOn(PROPERTY_USER_PROPERTIES);
  }

  /**
   * Reads only the mask, so the result does not depend on the configuration level.
   */
  private boolean isZonePropertyConfigOn(int propertyMask) {
    return (zoneEventPropsMask & propertyMask) == propertyMask;
  }

  /**
   * Sets given mask to zone event mask, or removes it from the mask.
   * @param propertyEnabled the property flag, should the property be included 
   * in the mask or removed from it.
   * @param mask the property, which should be included or excluded from the zone mask
   */
  private void setMaskType(boolean propertyEnabled, int mask) {
    // Sets or clears just the given bit, leaving the others untouched.
    if (propertyEnabled) {
      zoneEventPropsMask |= mask;
    } else {
      zoneEventPropsMask &= ~mask;
    }
  }
}
