/*
 * Creates one instance of every pool the device access core needs when it is constructed, and
 * hands out those same instances through getters. The fields are set only in the constructor and
 * never reassigned, so callers always get one shared pool per kind and never a new one. The pools
 * built here are added to the ones the inherited CommonPoolManager already provides.
 */
package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.common.pool.CommonPoolManager;
import com.zalnoren.mbs.impl.services.da.common.security.pool.PrivilegedActionArgumentsPool;

/**
 * Manages the pools used in the device access core.
 */
public class CorePoolManager extends CommonPoolManager {

  /**
   * The only pool here built on top of an inherited pool; the others are created standalone.
   */
  private HomeDevicePropertiesPool homeDevicePropertiesPool;

  private ComplexHomeDevicePool complexHomeDevicePool;
  private ExternalizableDCOSpiPool externalizableDCOSpiPool;
  private ExternalizableDCOPropertySpiPool externalizableDCOPropertySpiPool;
  private HashtablePool hashtablePool;
  private HomeDevicePermissionPool homeDevicePermissionPool;
  private HomeZonePermissionPool homeZonePermissionPool;
  private HomeZonePropertiesPool homeZonePropertiesPool;
  private PrivilegedActionArgumentsPool privilegedActionArgsPool;
  private HookPool hookPool;

  /**
   * Builds every pool eagerly, so the getters never return null and need no lazy setup or locking
   * to do so.
   */
  public CorePoolManager() {
    super();
    // Passes the class array pool inherited from CommonPoolManager, so this pool draws on the
    // parent's pool instead of creating its own.
    homeDevicePropertiesPool = new HomeDevicePropertiesPool(getClassArrayPool());
    complexHomeDevicePool = new ComplexHomeDevicePool();
    externalizableDCOSpiPool = new ExternalizableDCOSpiPool();
    externalizableDCOPropertySpiPool = new ExternalizableDCOPropertySpiPool();
    hashtablePool = new HashtablePool();
    homeDevicePermissionPool = new HomeDevicePermissionPool();
    homeZonePermissionPool = new HomeZonePermissionPool();
    homeZonePropertiesPool = new HomeZonePropertiesPool();
    privilegedActionArgsPool = new PrivilegedActionArgumentsPool();
    hookPool = new HookPool();
  }

  public HomeDevicePropertiesPool getHomeDevicePropertiesPool() {
    return homeDevicePropertiesPool;
  }

  public ComplexHomeDevicePool getComplexHomeDevicePool() {
    return complexHomeDevicePool;
  }

  public ExternalizableDCOSpiPool getExternalizableDCOSpiPool() {
    return externalizableDCOSpiPool;
  }

  public ExternalizableDCOPropertySpiPool getExternalizableDCOPropertySpiPool() {
    return externalizableDCOPropertySpiPool;
  }

  public HashtablePool getHashtablePool() {
    return hashtablePool;
  }

  public HomeDevicePermissionPool getHomeDevicePermissionPool() {
    return homeDevicePermissionPool;
  }

  public HomeZonePermissionPool getHomeZonePermissionPool() {
    return homeZonePermissionPool;
  }

  public HomeZonePropertiesPool getHomeZonePropertiesPool() {
    return homeZonePropertiesPool;
  }

  public PrivilegedActionArgumentsPool getPrivilegedActionArgumentsPool() {
    return privilegedActionArgsPool;
  }

  public HookPool getHookPool() {
    return hookPool;
  }

}
