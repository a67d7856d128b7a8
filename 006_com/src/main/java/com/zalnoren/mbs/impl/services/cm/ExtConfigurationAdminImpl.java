package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.Configuration;

/**
 * The extended Configuration Admin Service of a bundle, over the same configurations as
 * {@link ConfigurationAdminImpl}: look-ups that create nothing, and factory configurations with a
 * PID of the caller's choice. Every configuration is stored: non-persistent ones are not offered.
 */
class ExtConfigurationAdminImpl extends ConfigurationAdminImpl implements ExtConfigurationAdmin {

  /**
   * Kept here so the two-argument overload can pass the caller's own location on.
   */
  private final String callerLocation;

  ExtConfigurationAdminImpl(String callerLocation, BenchmarkUtil benchmark) {
    super(callerLocation, benchmark);
    this.callerLocation = callerLocation;
  }

  /** {@inheritDoc} The stored configurations are loaded first; null when they cannot be. */
  public Configuration findConfiguration(String pid) {
    // Storage that fails to initialize is reported as nothing found, not as an IOException.
    if (!loaded()) {
      return null;
    }
    return configs.get(pid);
  }

  /** The factory's configurations in the order they were created, null when there are none. */
  public List<Configuration> findFactoryConfigurations(String factoryPid) {
    if (!loaded()) {
      return null;
    }
    // The list is copied under the lock, so later changes to the factory's list do not show in
    // what the caller holds.
    synchronized (CMActivator.configLock) {
      List<ConfigurationImpl> fs = configsF.get(factoryPid);
      return (fs == null || fs.isEmpty()) ? null : new ArrayList<Configuration>(fs);
    }
  }

  private static boolean loaded() {
    try {
      CMActivator.storage.ensureStorageInit();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** {@inheritDoc} */
  public Configuration createFactoryConfigurationWithPid(String factoryPid, String pid) throws IOException {
    return createFactoryConfigurationWithPid(factoryPid, pid, callerLocation);
  }

  /** Created as {@link #createFactoryConfiguration(String, String)} does, with the given PID. */
  public Configuration createFactoryConfigurationWithPid(String factoryPid, String pid, String location)
      throws IOException {
    // Permission is checked before storage is touched or anything is created.
    if (CMActivator.security) {
      CMSecurityUtil.checkPermission(callerLocation, location);
    }
    CMActivator.storage.ensureStorageInit();
    ConfigurationImpl config;
    // With no location the configuration starts unbound and associateLocation settles it. With
    // one, it is bound explicitly to that location.
    if (location == null) {
      config = new ConfigurationImpl(factoryPid, pid, null, ConfigurationImpl.NO_BIND, null);
      CMUtil.associateLocation(config, false);
    } else {
      config = new ConfigurationImpl(factoryPid, pid, location, ConfigurationImpl.EXPLICIT_BIND, location);
    }
    // Nothing here checks whether the PID is already in use.
    cacheConfig(config, true);
    return config;
  }

  /** {@inheritDoc} */
  public Configuration getAndInitializeConfiguration(String pid, String location, Dictionary<String, Object> properties)
      throws IOException {
    Configuration config = getConfiguration(pid, location);
    config.update(properties);
    return config;
  }

  /** {@inheritDoc} */
  public boolean createAndInitializeConfiguration(String pid, String location, Dictionary<String, Object> properties)
      throws IOException {
    // Read before getAndInitializeConfiguration runs, so the result tells whether the PID was
    // present beforehand. Storage that cannot load also gives null here, and so true.
    boolean created = findConfiguration(pid) == null;
    getAndInitializeConfiguration(pid, location, properties);
    return created;
  }

  /** Every configuration is persistent. */
  public Boolean isPersistent(String pid) throws IOException {
    return Boolean.TRUE;
  }

  /** None: every configuration is persistent. */
  public Configuration[] listNonPersistentConfigurations(String filter) {
    // Null, not an empty array, so callers must check for it.
    return null;
  }

  public void setNonPersistent(String pid) throws IOException {
    throw new IOException("Non-persistent configurations are not offered");
  }

  public Configuration createNonPersistentConfiguration(String pid) throws IOException {
    throw new IOException("Non-persistent configurations are not offered");
  }

  public Configuration createNonPersistentFactoryConfiguration(String factoryPid) throws IOException {
    throw new IOException("Non-persistent configurations are not offered");
  }

  public Configuration createNonPersistentFactoryConfiguration(String factoryPid, String location)
      throws IOException {
    throw new IOException("Non-persistent configurations are not offered");
  }
}
