package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Configuration Admin Service. ConfigurationAdminImpl is used as interface between
 * the bundle and the Configuration Admin Service.
 */
public class ConfigurationAdminImpl implements ConfigurationAdmin {
  
  private static final Logger logger = LoggerFactory.getLogger(ConfigurationAdminImpl.class);

  /**
   * Table of all stored configurations in CM.
   */
  static Hashtable<String, ConfigurationImpl> configs = new Hashtable<String, ConfigurationImpl>(10, 0.8f);

  /**
   * Table of all factory configurations in CM.
   */
  static Hashtable<String, List<ConfigurationImpl>> configsF = new Hashtable<String, List<ConfigurationImpl>>(5,
      0.8f);

  /**
   * The BundleContext of the Configuration Management Bundle.
   */
  static BundleContext context;

  /**
   * Each ConfigurationAdmin is associated with its caller bundle's location in order to check
   * security permissions in later operations.
   */
  private String callerLocation;

  /** Benchmark for time-critical operations. */
  private final BenchmarkUtil benchmark;
  
  /**
   * Set once by invalidate() and never cleared. It is volatile so every public entry point sees it
   * from any thread and fails with IOException.
   */
  private volatile boolean invalid = false;

  /**
   * ConfigurationAdminImpl constructor.
   * 
   * @param callerLocation the caller bundle's location
   * @param benchmark
   */
  ConfigurationAdminImpl(String callerLocation, BenchmarkUtil benchmark) {
    this.callerLocation = callerLocation;
    this.benchmark = benchmark;
  }

  /** {@inheritDoc} */
  public Configuration createFactoryConfiguration(String factoryPID) throws IOException,
      SecurityException {
    if (invalid) {
      throw new IOException("Invalidated ConfigurationAdmin used!");
    }

    // A null factory PID yields null instead of an exception.
    if (factoryPID == null) {
      return null;
    }
    if (CMActivator.security) {
      try {
        // Any failure other than IOException from the privileged call is wrapped in IOException,
        // so callers see only the declared exception types.
        return (ConfigurationImpl) CMSecurityUtil.doPrivileged(0, factoryPID, callerLocation);
      } catch (final IOException ioExc) {
        throw ioExc;
      } catch (final Exception exc) {
        throw new IOException(exc.toString());
      }
    } else {
      return createFactoryConfiguration0(factoryPID, callerLocation);
    }
  }

  /**
   * caches Configuration.
   * 
   * @param config
   * @param store
   * @throws IOException
   */
  static void cacheConfig(ConfigurationImpl config, boolean store) throws IOException {
    // Both tables change under configLock, the same lock listConfigurations and delete0 hold.
    // Storage is written only after the lock is released.
    synchronized (CMActivator.configLock) {
  
      configs.put(config.pid, config);
      if (config.fPid != null) {
        List<ConfigurationImpl> fs = configsF.get(config.fPid);
        if (fs != null) {
          fs.add(config);
        } else {
          fs = new ArrayList<ConfigurationImpl>(2);
          fs.add(config);
          configsF.put(config.fPid, fs);
        }
      }
    }
  
    // store is false only for configurations just read back from storage, so loading does not
    // rewrite them.
    if (store)
      CMActivator.storage.storeConfiguration(config);
  }

  /**
   * Creates factory configuration.
   * 
   * @param factoryPID serviceFactory pid
   * @param callerLocation location of caller bundle
   * @return configuration
   * @throws IOException
   */
  static ConfigurationImpl createFactoryConfiguration0(String factoryPID, String callerLocation)
      throws IOException {
  
    if (logger.isDebugEnabled()) {
      logger.debug("Creating factory configuration with fpid {0}", factoryPID);
    }
  
    String genPid = null;
  
    CMActivator.storage.ensureStorageInit();
  
    // Generated PIDs are retried until one does not collide with a cached configuration.
    genPid = CMActivator.storage.generateNextPID();
    while (configs.get(genPid) != null) {
      genPid = CMActivator.storage.generateNextPID();
    }
  
    ConfigurationImpl config = null;
    // Without a location the configuration starts unbound and associateLocation decides the
    // binding. With a location it is explicitly bound to it.
    if (callerLocation == null) {
      config = new ConfigurationImpl(factoryPID, genPid, callerLocation, ConfigurationImpl.NO_BIND,
          callerLocation);
      CMUtil.associateLocation(config, false);
    } else {
      config = new ConfigurationImpl(factoryPID, genPid, callerLocation,
          ConfigurationImpl.EXPLICIT_BIND, callerLocation);
    }
    // The new factory configuration is cached and stored at once, with null properties until its
    // first update.
    cacheConfig(config, true);
    return config;
  }

  /** {@inheritDoc} */
  public Configuration createFactoryConfiguration(String factoryPID, String location)
      throws IOException, SecurityException {
    if (invalid) {
      throw new IOException("Invalidated ConfigurationAdmin used!");
    }

    if (factoryPID == null) {
      return null;
    }
    
    if (CMActivator.security) {
      // The caller needs permission for the target location before anything is created.
      CMSecurityUtil.checkPermission(callerLocation, location);
      try {
        return (ConfigurationImpl) CMSecurityUtil.doPrivileged(0, factoryPID, location);
      } catch (final IOException ioExc) {
        throw ioExc;
      } catch (final Exception exc) {
        throw new IOException(exc.toString());
      }
    } else {
      return createFactoryConfiguration0(factoryPID, location);
    }
  }

  /** {@inheritDoc} */
  public Configuration getConfiguration(String pid, String location) throws IOException,
      SecurityException {
    if (invalid) {
      throw new IOException("Invalidated ConfigurationAdmin used!");
    }
    if (pid == null) {
      return null;
    }
    ConfigurationImpl c = null;

    if (logger.isDebugEnabled()) {
      logger.debug("Creating configuration with pid {0}, location {1}", pid, location);
    }

    if (CMActivator.security) {
      CMSecurityUtil.checkPermission(callerLocation, location);
      try {
        c = (ConfigurationImpl) CMSecurityUtil.doPrivileged(1, 
                                                            pid, location, callerLocation);
      } catch (final IOException ioExc) {
        throw ioExc;
      } catch (final Exception exc) {
        throw new IOException(exc.toString());
      }

    }

    // Reached when security is off or the privileged lookup returned null.
    if (c == null) {
      c = getConfig(pid, location, callerLocation);
    }

    // An existing configuration keeps its own binding. If that binding differs from the requested
    // location, the caller also needs permission for the actual one.
    if (CMActivator.security && c != null && location != null && !location.equals(c.location)) {
      CMSecurityUtil.checkPermission(callerLocation, c.location);
    }
    return c;
  }

  /**
   * Get service configuration.
   * 
   * @param pid
   * @param location
   * @param callerLocation
   * @return service configuration
   * @throws IOException
   */
  static ConfigurationImpl getConfig(String pid, String location, String callerLocation)
      throws IOException {
    CMActivator.storage.ensureStorageInit();
    ConfigurationImpl config = configs.get(pid);
  
    // An existing configuration is returned as is, whatever location was asked for.
    if (config == null) {
      if (location == null) {
        config = new ConfigurationImpl(null, pid, location, ConfigurationImpl.NO_BIND, callerLocation);
        CMUtil.associateLocation(config, false);
      } else {
        config = new ConfigurationImpl(null, pid, location, ConfigurationImpl.EXPLICIT_BIND, callerLocation);
      }
  
      cacheConfig(config, true);
    }
  
    return config;
  }

  /** {@inheritDoc} */
  public Configuration getConfiguration(String pid) throws IOException, SecurityException {

    if (invalid) {
      throw new IOException("Invalidated ConfigurationAdmin used!");
    }
    
    if (pid == null) {
      return null;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Creating configuration with pid {0}", pid);
    }
    CMActivator.storage.ensureStorageInit();
    ConfigurationImpl config = configs.get(pid);
    if (CMActivator.security) {
      // A configuration bound to another bundle is only permission-checked and returned. It is not
      // rebound to the caller.
      if (config != null && config.location != null && !config.location.equals(callerLocation)) {
        CMSecurityUtil.checkPermission(callerLocation, config.location);
      } else {
        try {
          config = (ConfigurationImpl) CMSecurityUtil.doPrivileged(2, pid, callerLocation, config);
          // The privileged lookup may return a configuration bound elsewhere, so the check is
          // repeated on its result.
          if (config != null && config.location != null && !config.location.equals(callerLocation)) {
            CMSecurityUtil.checkPermission(callerLocation, config.location);
          }
        } catch (final IOException ioExc) {
          throw ioExc;
        } catch (final Exception exc) {
          throw new IOException(exc.toString());
        }
      }
    } else {
      config = getConfiguration0(pid, callerLocation, config);
    }
    return config;
  }

  /**
   * Gets service configuration.
   * 
   * @param pid
   * @param location
   * @param config
   * @return service configuration
   * @throws IOException
   * @throws SecurityException
   */
  static ConfigurationImpl getConfiguration0(String pid, String location, ConfigurationImpl config)
      throws IOException, SecurityException {
    // A new configuration is bound explicitly to the caller. An existing unbound one is switched
    // to EXPLICIT_BIND and stored before setLocation binds it and notifies managed services.
    if (config == null) {
      config = new ConfigurationImpl(null, pid, location, ConfigurationImpl.EXPLICIT_BIND, location);
      cacheConfig(config, true);
    } else
      if (config.location == null) {
        config.state = ConfigurationImpl.EXPLICIT_BIND;
        CMActivator.storage.storeConfiguration(config, (byte) 1);
        config.setLocation(location, true);
      }
    return config;
  }

  /** {@inheritDoc} */
  public Configuration[] listConfigurations(String filterString)
    throws InvalidSyntaxException, IOException {
    if (invalid) {
      throw new IOException("Invalidated ConfigurationAdmin used!");
    }

    CMActivator.storage.ensureStorageInit();
    List<ConfigurationImpl> filtered = new ArrayList<ConfigurationImpl>(10);
    ConfigurationImpl config = null;
    String key;
    Enumeration<String> keys;

    // end() runs in the finally below, so begin and end stay paired even when createFilter throws
    // InvalidSyntaxException.
    benchmark.begin("listConfigurations");

    if (logger.isDebugEnabled()) {
      logger.debug("Listing configuration for filter {0}", filterString, null);
    }

    try {
      Filter filter = null;

      if (filterString != null) {
        filter = context.createFilter(filterString);
      }

      // Holding configLock keeps cacheConfig and delete0 from changing the table during the scan.
      synchronized (CMActivator.configLock) {

        keys = configs.keys();
  
        while (keys.hasMoreElements()) {
  
          key = keys.nextElement();
  
          config = configs.get(key);
  
          /*
           * Skip configurations whose properties have not been loaded, they cannot be compared
           * with the filter.
           */
          if (config.props == null) {
            continue;
          }
  
          try {
            // A SecurityException here only drops this configuration from the result.
            CMSecurityUtil.checkPermission(callerLocation, config.location);
  
            try {
              if (filter == null) {
                filtered.add(config);
              } else {
                if (config.location != null) {
                  // The location is put into the properties only for the match, so filters can
                  // test service.bundleLocation. The finally removes it under the same condition,
                  // so it never stays in the cached properties.
                  config.props.put(ConfigurationAdmin.SERVICE_BUNDLELOCATION, config.location);
                }
  
                if (filter.match(config.props)) {
                  filtered.add(config);
                }
              }
            } finally {
              if (config.location != null && filter != null) {
                config.props.remove(ConfigurationAdmin.SERVICE_BUNDLELOCATION);
              }
            }
          } catch (SecurityException se) {
            // configurations the caller has no permission for are skipped
          }
        }
      }
  
      // No match yields null, not an empty array.
      if (filtered.size() == 0) {
        return null;
      }
  
      Configuration[] toReturn = new Configuration[filtered.size()];
  
      // Initialize the configs' array.
      toReturn = filtered.toArray(toReturn);
  
      return toReturn;
    } finally {
      benchmark.end("listConfigurations");
    }
  }
  
  /**
   * Unbounds configuration from all existing bundles. Returns whether the configuration is not
   * bounded to any of the installed bundles
   * 
   * @param c
   * @return boolean
   */
  private static boolean checkUnbound(ConfigurationImpl c) {
    // checks if current location is not null.
    // if it is null, returns false since location cannot be unbound.
    if (c.location == null) {
      // A null location is already unbound, so nothing changes and false is returned.
      return false;
    }
    // gets array from all installed bundles.
    Bundle[] bundles = context.getBundles();
    // Any bundle with this location that is not UNINSTALLED keeps the binding.
    for (Bundle b : bundles) {
      // if location is bounded to apropriate bundle and this bundle
      // is not in the UNINSTALLED state,
      if ((c.location.equals(b.getLocation())) && b.getState() != Bundle.UNINSTALLED) {
        return false;
      }
    }
    // The binding is dropped only in memory; nothing is stored here.
    c.location = null;
    c.state = ConfigurationImpl.NO_BIND;
    // returns that location is null, ie it is unbounded.
    return true;
  }

  /**
   * Creates loaded configuration. Returns if location behind configuration was unbound.
   * 
   * @param fPid
   * @param pid
   * @param location
   * @param state
   * @param callerLocation
   * @param props
   * @return boolean
   */
  public static boolean createLoadedConfiguration(String fPid, String pid, String location, int state,
      String callerLocation, ExternalizableDictionary props) {
    
    ConfigurationImpl config = new ConfigurationImpl(fPid, pid, location, state, callerLocation, props);
    // checkUnbound runs before caching, so the table holds the possibly unbound state.
    boolean ret = checkUnbound(config);
    try {
      // With store false, cacheConfig does no storage I/O, so the IOException is ignored.
      cacheConfig(config, false);
    } catch (IOException ignore) {}
    return ret;
  }
  
  void invalidate() {
    // One-way: nothing makes this instance valid again.
    invalid = true;
  }
}
