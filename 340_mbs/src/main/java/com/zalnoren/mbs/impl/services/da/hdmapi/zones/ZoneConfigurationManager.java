/*
 * Feeds home zone configuration from a HomeZoneConfigAdmin service into the ZoneManager. A
 * ServiceTracker, started by open and stopped by close, follows that service and registers this
 * object as the admin's configuration handler. As a handler, configurationDetected clears every
 * zone, and addConfiguration turns one configuration into a pooled Hashtable passed to
 * ZoneManager.addHomeZone. The tracker and admin fields are swapped under zoneManager.lock and
 * checked against DACore closure, so anything arriving after shutdown is dropped.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.HashtablePool;
import com.zalnoren.mbs.services.hdm.config.HomeZoneConfigAdmin;
import com.zalnoren.mbs.services.hdm.config.HomeZoneConfigHandler;
import com.zalnoren.mbs.services.hdm.config.HomeZoneConfiguration;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ZoneConfigurationManager
        implements HomeZoneConfigHandler, ServiceTrackerCustomizer<HomeZoneConfigAdmin, HomeZoneConfigAdmin> {
  /**
   * The HomeZoneConfigAdmin service name.
   */
  private static final String HOME_ZONE_CONFIG_ADMIN_CLASS = HomeZoneConfigAdmin.class.getName();

  private Activator activator;

  private ServiceTracker<HomeZoneConfigAdmin, HomeZoneConfigAdmin> homeZoneConfigAdminTracker;

  private HomeZoneConfigAdmin homeZoneConfigAdmin;

  private DACore da;

  private ZoneManager zoneManager;

  private HashtablePool pool;

  public ZoneConfigurationManager(Activator activator, DACore da, ZoneManager zoneManager,
          CorePoolManager poolManager) {
    this.activator = activator;
    this.da = da;
    this.zoneManager = zoneManager;
    this.pool = poolManager.getHashtablePool();
  }

  public void open(BundleContext bc) {
    ServiceTracker<HomeZoneConfigAdmin, HomeZoneConfigAdmin> homeZoneConfigAdminTracker = null;
    try {
      homeZoneConfigAdminTracker = new ServiceTracker<HomeZoneConfigAdmin, HomeZoneConfigAdmin>(bc, HOME_ZONE_CONFIG_ADMIN_CLASS, this);
      homeZoneConfigAdminTracker.open();
    } catch (IllegalStateException ex) {
      if (homeZoneConfigAdminTracker != null) {
        homeZoneConfigAdminTracker.close();
      }
      return;
    }
    // The tracker is published only while the core is open; if DACore closed meanwhile, close
    // would find no tracker, so it is closed here instead.
    synchronized (zoneManager.lock) {
      if (!da.isClosed()) {
        this.homeZoneConfigAdminTracker = homeZoneConfigAdminTracker;
        return;
      }
    }
    homeZoneConfigAdminTracker.close();
  }

  public void close() {
    ServiceTracker homeZoneConfigAdminTracker;
    // The field is read and cleared under the lock, so repeated or concurrent calls close the
    // tracker at most once.
    synchronized (zoneManager.lock) {
      if (this.homeZoneConfigAdminTracker == null) {
        return;
      }
      homeZoneConfigAdminTracker = this.homeZoneConfigAdminTracker;
      this.homeZoneConfigAdminTracker = null;
    }
    // Closing runs outside the lock because the tracker calls removedService, which takes the same
    // lock.
    homeZoneConfigAdminTracker.close();
  }

  /**
   * Returning null tells the tracker to ignore this reference. Once the service is obtained, every
   * failure path ungets it so its use count is released.
   */
  @Override
  public HomeZoneConfigAdmin addingService(ServiceReference<HomeZoneConfigAdmin> reference) {
    BundleContext bc = activator.getBundleContext();
    HomeZoneConfigAdmin homeZoneConfigAdmin;
    try {
      homeZoneConfigAdmin = bc.getService(reference);
    } catch (IllegalStateException e) {
      return null;
    }
    if (homeZoneConfigAdmin == null) {
      return null;
    }
    try {
      homeZoneConfigAdmin.setConfigurationHandler(this);
    } catch (Throwable t) {
      HDMApiLog.errorZones(t.getMessage(), t);
      homeZoneConfigAdmin = null;
    }
    synchronized (zoneManager.lock) {
      // An admin arriving after DACore closed is not kept.
      if (da.isClosed()) {
        homeZoneConfigAdmin = null;
      } else {
        this.homeZoneConfigAdmin = homeZoneConfigAdmin;
      }
    }
    if (homeZoneConfigAdmin == null) {
      try {
        bc.ungetService(reference);
      } catch (Throwable t) {
        // ignore
      }
      return null;
    }
    return homeZoneConfigAdmin;
  }

  @Override
  public void modifiedService(ServiceReference<HomeZoneConfigAdmin> reference, HomeZoneConfigAdmin service) {
  }

  @Override
  public void removedService(ServiceReference<HomeZoneConfigAdmin> reference, HomeZoneConfigAdmin service) {
    HomeZoneConfigAdmin homeZoneConfigAdmin;
    synchronized (zoneManager.lock) {
      // The field is cleared under the lock, and the handler is detached outside it so the admin
      // stops calling into this object.
      homeZoneConfigAdmin = this.homeZoneConfigAdmin;
      this.homeZoneConfigAdmin = null;
    }
    BundleContext bc = activator.getBundleContext();
    try {
      bc.ungetService(reference);
    } catch (Throwable t) {
      // ignore
    }
    if (homeZoneConfigAdmin != null) {
      homeZoneConfigAdmin.setConfigurationHandler(null);
    }
  }

  @Override
  public void configurationDetected() {
    if (HDMApiLog.getDebugZones()) {
      HDMApiLog.debugZones("Zones Configurations detected.");
    }
    // Removes every existing home zone so that only configurations added afterwards define the
    // zone set.
    zoneManager.removeAllHomeZones();
  }

  @Override
  public void addConfiguration(HomeZoneConfiguration zoneConfiguration) {
    if (HDMApiLog.getDebugZones()) {
      HDMApiLog.debugZones("Add zone configuration: " + zoneConfiguration);
    }
    String zoneUID = zoneConfiguration.getUID();
    // A null table means the configuration held no properties, and addHomeZone then receives null.
    Hashtable zoneProperties = createHomeZoneProperties(zoneConfiguration, pool);
    try {
      zoneManager.addHomeZone(zoneUID, zoneProperties, true);
    } finally {
      // The pooled table goes back to the pool even if addHomeZone throws.
      if (zoneProperties != null) {
        pool.release(zoneProperties);
      }
    }
  }

  /**
   * User properties are copied first, so the fixed keys name, type, internal, devices and parents
   * override user entries of the same name. Empty arrays and a false internal flag are left out.
   * For example, a configuration with no user properties, no name and internal false yields an
   * empty table, which is released and null is returned.
   */
  private static Hashtable createHomeZoneProperties(HomeZoneConfiguration zoneConfiguration, HashtablePool pool) {
    Hashtable zoneProps = pool.get();
    // add user properties
    Map additionalProps = zoneConfiguration.getProperties();
    if (additionalProps != null) {
      zoneProps.putAll(additionalProps);
    }
    // add name
    String name = zoneConfiguration.getName();
    if (name != null) {
      zoneProps.put("name", name);
    }
    // add types
    String[] types = zoneConfiguration.getTypes();
    if (types != null && types.length > 0) {
      zoneProps.put("type", types);
    }
    // add internal
    Boolean isInternal = zoneConfiguration.isInternal() ? Boolean.TRUE : Boolean.FALSE;
    if (isInternal == Boolean.TRUE) {
      zoneProps.put("internal", isInternal);
    }
    // add devices
    String[] devices = zoneConfiguration.getDevices();
    if (devices != null && devices.length > 0) {
      zoneProps.put("devices", devices);
    }
    // add parents
    String[] parents = zoneConfiguration.getParents();
    if (parents != null && parents.length > 0) {
      zoneProps.put("parents", parents);
    }
    if (zoneProps.isEmpty()) {
      pool.release(zoneProps);
      zoneProps = null;
    }
    return zoneProps;
  }
}
