/*
 * Mirrors Configuration Admin configurations as Configuration functional items registered as OSGi
 * services. Items arrive by three paths: create builds a new configuration and registers it,
 * initConfigItems registers each existing configuration not yet registered, and ConfigListener
 * events call updateConfiguration or removeConfigItem. The filter from FilterHandler decides which
 * configurations get registered. filterUpdated re-applies a changed filter to every configuration,
 * registering ones that now match and unregistering ones that don't. Items are looked up in the
 * service registry by UID "Configuration:<pid>", and create, remove, removeConfigItem,
 * updateConfiguration and each step of initConfigItems share one lock.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.things.agent.items.osgi.cm.Configuration;
import com.zalnoren.mbs.services.things.agent.items.osgi.cm.ConfigurationFactory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationFactoryImpl extends AbstractFunctionalItemFactory<Configuration> implements ConfigurationFactory, FilterListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationFactoryImpl.class);

  /**
   * Accepted value types for the string creation fields fpid, pid and location.
   */
  private static final Class<?>[] CLASS_ARRAY_STRING = new Class[] {String.class};
  @SuppressWarnings("rawtypes")
  private static final Class<?>[] CLASS_ARRAY_MAP_STRING = new Class[] {Map.class, String.class};

  private static final String KEY_PID = "pid";
  private static final String KEY_FPID = "fpid";

  private final ConfigurationAdmin configurationAdmin;
  private final MetaTypeUtils metaTypeUtils;
  private final MetaDataManager metaDataManager;
  /**
   * Built lazily on the first getCreationMetadata call; maps each creation key to its
   * FieldMetadata.
   */
  private Map<String, FieldMetadata> defaultCreationMetadata;
  private CreationMetadata creationMetadata;
  private final FilterHandler filterHandler;

  /**
   * Last filter string seen; returned by getFilter and replaced in filterUpdated, which reports
   * the old value in a property change event.
   */
  private String filterString;
  /**
   * Serializes create, remove and the event-driven register, update and unregister steps, so a
   * lookup such as getConfigurationItem followed by registration runs with none of the others in
   * between.
   */
  private final Object lock = new Object();

  public ConfigurationFactoryImpl(ConfigurationAdmin configurationAdmin, MetaTypeUtils metaTypeUtils, MetaDataManager metaDataManager, FilterHandler filterHandler) {
    // Factory UID; ConfigurationImpl stores the same string as each item's factory.uid attribute.
    super("edge:services:configurations");

    this.configurationAdmin = configurationAdmin;
    this.metaTypeUtils = metaTypeUtils;
    this.metaDataManager = metaDataManager;
    this.filterHandler = filterHandler;
    // Seeds the filter string at construction; later changes arrive through filterUpdated.
    this.filterString = filterHandler.getFilterString();
  }

  @Override
  public Configuration create(String className, Map<String, ?> creationProperties) {
    // Runs the superclass create under the lock shared with the ConfigListener-driven paths.
    synchronized (this.lock) {
      return super.create(className, creationProperties);
    }
  }

  @Override
  protected void registerFunctionalItem(FunctionalItem fi, BundleContext context) {
    //registered in createFunctionalItemInternal()
  }

  @Override
  protected Configuration createFunctionalItemInternal(String className, Map<String, ?> creationProperties) {
    // The Configuration Admin entry is created and stored first, then wrapped. Registration still
    // depends on the filter, so the returned item may not be registered as a service.
    return registerConfigurationItem(createConfiguration(creationProperties));
  }

  private org.osgi.service.cm.Configuration createConfiguration(Map<String, ?> creationProperties) {

    String fpid = (String) creationProperties.get(KEY_FPID);
    String pid = (String) creationProperties.get(KEY_PID);
    String location = (String) creationProperties.get("location");

    try {
      org.osgi.service.cm.Configuration createdConfig;

      // fpid wins when both keys are present, and the new factory configuration gets a PID
      // generated by Configuration Admin.
      if (fpid != null) {
        createdConfig = ConfigurationAdminOperationHandler.doPriviledged(configurationAdmin::createFactoryConfiguration, fpid, location);
      } else if (pid != null) {
        createdConfig = ConfigurationAdminOperationHandler.doPriviledged(configurationAdmin::getConfiguration, pid, location);
        // getConfiguration returns an object for any PID, creating it if needed. Non-null
        // properties mean the configuration was already stored, so creation is refused.
        if (createdConfig.getProperties() != null) {
          throw new IllegalArgumentException("Configuration with PID " + pid + " already exists!");
        }
      } else {
        throw new IllegalArgumentException("Neither configuration FPID nor PID provided!");
      }

      // Values are converted using the metatype of the factory PID, or of the PID for a plain
      // configuration. The update call then stores them.
      Dictionary<String, Object> properties = Util.toDictionary(ConfigurationImpl.getMetatypePid(createdConfig), metaDataManager, metaTypeUtils, (Map<String, String>) creationProperties.get("properties"));
      createdConfig.update(properties);

      LOGGER.info("Configuration created with PID {}, FPID {}.", createdConfig.getPid(), createdConfig.getFactoryPid());
      return createdConfig;
    } catch (IllegalArgumentException e) {
      LOGGER.error("Could not create Configuration functional item instance.", e);
      throw e;
    } catch (Exception e) {
      LOGGER.error("Could not create Configuration functional item instance.", e);

      throw new IllegalArgumentException("Could not create Configuration functional item instance." , e);
    }
  }

  @Override
  public Set<String> getSupportedClasses() {
    // Configuration is the only class this factory creates.
    return Collections.singleton(Configuration.class.getName());
  }

  @Override
  public CreationMetadata getCreationMetadata(String className) {

    try {
      // Built on the first call and cached. On failure the error is logged and the cached value is
      // returned, which can be null.
      if (this.defaultCreationMetadata == null) {
        initDefaultMetadata();
      }

      if (this.creationMetadata == null) {
        this.creationMetadata = new CreationMetadata("1.0.0", getUID(), this.defaultCreationMetadata);
      }
    } catch (Exception ex) {
      LOGGER.error("Something went wrong when trying to obtain creation metadata.", ex);
    }

    return this.creationMetadata;
  }

  @Override
  public void remove(String fiUID) {
    synchronized (this.lock) {
      // Permission is checked before any lookup.
      checkFIPermission("remove", "EXEC");

      // Strips the "Configuration:" prefix from the UID to get the PID.
      String pid = getPid(fiUID);

      if (this.configurationAdmin == null) {
        LOGGER.error("Cannot remove configuration with PID {}, Configuration admin service not available.", pid);

        throw new IllegalStateException("Cannot remove configuration with PID " + pid + ". Configuration admin service not available.");
      }

      org.osgi.service.cm.Configuration config = getExistingConfiguration(pid);

      // With no stored configuration for this PID, the superclass removal still runs for the UID,
      // and the caller then gets an IllegalArgumentException.
      if (config == null) {
        super.remove(fiUID);

        throw new IllegalArgumentException("Cannot find existing functional item for UID " + fiUID);
      }

      try {
        // The item is not unregistered here. That is left to removeConfigItem, which
        // ConfigListener calls on CM_DELETED.
        config.delete();

        LOGGER.info("Configuration with PID {} deleted!", pid);

      } catch (Exception e) {
        LOGGER.error("Could not delete configuration with PID {}.", pid, e);
        throw new IllegalArgumentException("Could not delete configuration with PID " + pid , e);
      }
    }
  }

  @Override
  public String getFilter() {
    // Returns the cached string, not a fresh read from the configuration.
    checkFIPermission(ConfigurationFactoryConfiguration.FILTER_STRING, "READ");
    return filterString;
  }

  @Override
  public void setFilter(String filter) throws IOException {
    checkFIPermission(ConfigurationFactoryConfiguration.FILTER_STRING, "WRITE");
    try {
      // Bad syntax is rejected as IllegalArgumentException. A valid filter is only written to the
      // configuration under the factory PID; filterString itself changes when filterUpdated is
      // called.
      FilterHandler.validateFilterSyntax(bundleContext, filter);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException("Illegal filter value: " + filter, e);
    }

    FilterHandler.saveFilterToConfiguration(configurationAdmin, ConfigurationFactoryConfiguration.PID, ConfigurationFactoryConfiguration.FILTER_STRING, filter);
  }

  /**
   * Unregisters the item found for the PID; it does nothing when no item is found or the item is
   * not a ConfigurationImpl.
   */
  void removeConfigItem(String pid) {
    synchronized (this.lock) {
      Configuration configItem = getConfigurationItem(pid);

      if (configItem instanceof ConfigurationImpl) {
        ((ConfigurationImpl) configItem).unregister();
      }
    }
  }

  void initConfigItems() {
    LOGGER.debug("Initializing configuration items...");

    try {

      // A null filter lists every configuration. Configuration Admin returns null rather than an
      // empty array when none exist.
      org.osgi.service.cm.Configuration[] configs = ConfigurationAdminOperationHandler.doPriviledged(configurationAdmin::listConfigurations, null);
      if (configs == null) {
        LOGGER.debug("No configurations found.");
        return;
      }

      for (org.osgi.service.cm.Configuration config : configs) {
        // The lock is taken per configuration, so the registered check and the registration cannot
        // interleave with event handling, without holding the lock across the whole list.
        synchronized (this.lock) {
          if (!isConfigurationRegistered(config.getPid())) {
            registerConfigurationItem(config);
          }
        }

      }
    } catch (Exception e) {
      // An exception escaping the loop stops processing of the remaining configurations; the info
      // message below is still logged.
      LOGGER.error("Exception while listing all existing configurations.", e);
    }

    LOGGER.info("Configuration items initialized.");
  }

  /**
   * Always builds and returns a ConfigurationImpl, but registers it as a service only when the
   * configuration's properties match the current filter. An item that doesn't match, or whose
   * registration fails, is still returned unregistered.
   */
  Configuration registerConfigurationItem(org.osgi.service.cm.Configuration config) {
    LOGGER.debug("Creating configuration item for configuration with PID {}, FPID {} ...", config.getPid(), config.getFactoryPid());

    ConfigurationImpl item = new ConfigurationImpl(config, this.metaTypeUtils, this.metaDataManager);

    try {

      // The filter is fetched from filterHandler on each call, so the latest filter applies.
      if (!this.filterHandler.getFilter().match(config.getProperties())) {
        LOGGER.debug("Configuration with pid {} and creating properties {} doesn't match the filter. No feature will be registered.", config.getPid(), config.getProperties());
        return item;
      }

      // Registration runs privileged with the factory's bundleContext and fiAdminSpi.
      AccessController.doPrivileged((PrivilegedExceptionAction<ServiceRegistration>) () -> item.register(this.bundleContext, this.fiAdminSpi));

    } catch (Exception e) {
      LOGGER.error("Unexpected exception registering configuration item with UID {}!", config.getPid(), e);
    }

    return item;
  }

  /**
   * Looks up the stored configuration for the PID and registers it; returns null when
   * Configuration Admin has none.
   */
  Configuration registerConfigurationItem(String pid) {
    org.osgi.service.cm.Configuration config = getExistingConfiguration(pid);

    if (config !=  null) {
      return registerConfigurationItem(config);
    }

    return null;
  }

  /**
   * Re-reads the stored configuration for the item's PID. If it no longer matches the filter, the
   * item is unregistered. Otherwise its properties and configuration reference are refreshed.
   * Failures, including a configuration that no longer exists, are logged and swallowed.
   */
  void updateConfigurationItem(Configuration item) {
    try {

      String pid = getPid(item.getUID());
      if (item instanceof ConfigurationImpl) {
        org.osgi.service.cm.Configuration config = getExistingConfiguration(pid);

        ConfigurationImpl configItemImpl = (ConfigurationImpl) item;
        if (!this.filterHandler.getFilter().match(config.getProperties())) {
          configItemImpl.unregister();

        } else {
          configItemImpl.updateFunctionalItemProperties(config);
        }

      } else {
        LOGGER.warn("Unexpected configuration item with uid {}, {}.", item.getUID(), item);
      }

    } catch (Exception e) {
      LOGGER.error("Could not update configuration item with uid {}.", item.getUID(), e);
    }
  }

  /**
   * For CM_UPDATED (create true), a PID with no item goes to registerConfigurationItem and an
   * existing item is refreshed; for CM_LOCATION_CHANGED only existing items are refreshed. For
   * example, an update to PID a.b with no registered item calls registerConfigurationItem("a.b").
   */
  void updateConfiguration(String configPid, boolean create) {
    synchronized (lock) {
      // Only items registered as services are found. A configuration that earlier failed the
      // filter therefore looks missing here, and on its next update it goes through
      // registerConfigurationItem, where the filter is checked again.
      Configuration item = getConfigurationItem(configPid);

      if (create) {
        if (item == null) {

          LOGGER.debug("Configuration updated, creating new configuration item {} ...", configPid);
          registerConfigurationItem(configPid);
        } else {

          LOGGER.debug("Configuration updated, updating configuration item {} ...", configPid);
          updateConfigurationItem(item);
        }
      } else {

        if (item != null) {
          LOGGER.debug("Configuration location changed, updating configuration item {} ...", configPid);

          updateConfigurationItem(item);
        }
      }
    }
  }

  /**
   * If exists, return a single configuration instance for the given pid.
   *
   * @param pid service pid
   * @return the first matching configuration instance, or null if none exists
   */
  org.osgi.service.cm.Configuration getExistingConfiguration(String pid) {
    org.osgi.service.cm.Configuration[] configurations;

    try {
      // The PID is escaped so special characters match literally; for example, PID a*b gives the
      // filter (service.pid=a\*b).
      configurations = ConfigurationAdminOperationHandler.doPriviledged(configurationAdmin::listConfigurations, "(service.pid=" + escapeFilterValue(pid) + ')');
    } catch (IOException | InvalidSyntaxException e) {
      LOGGER.error("Unexpected error!", e);
      return null;
    }

    return (configurations != null && configurations.length > 0) ? configurations[0] : null;
  }

  /**
   * Get existing configuration item for the given configuration.
   *
   * @param pid configuration pid
   *
   * @return existing configuration item for the given configuration
   */
  Configuration getConfigurationItem(String pid) {
    // Matches the UID ConfigurationImpl builds; for example, PID x(1) gives
    // (uid=Configuration:x\(1\)).
    String filter = "(uid=Configuration:"+ escapeFilterValue(pid) +")";

    String message = "Could not find functional item with " + filter;

    ServiceReference<Configuration>[] sref;
    try {
      sref = AccessController
          .doPrivileged((PrivilegedExceptionAction<ServiceReference<Configuration>[]>) () -> (ServiceReference<Configuration>[]) this.bundleContext
              .getAllServiceReferences(Configuration.class.getName(), filter));

      if (sref == null || sref.length == 0) {
        LOGGER.debug(message);
        return null;
      }

      // Only the first reference is used. A null bundleContext throws inside the privileged call
      // and is logged at debug level instead of error.
      return AccessController.doPrivileged((PrivilegedExceptionAction<Configuration>) () -> this.bundleContext.getService(sref[0]));

    } catch (Exception e) {
      if (this.bundleContext != null) {
        LOGGER.error(message, e);
      } else {
        LOGGER.debug(message, e);
      }

      return null;
    }
  }

  /**
   * Same registry query as getConfigurationItem, without fetching the service; any failure counts
   * as not registered.
   */
  boolean isConfigurationRegistered(String pid) {
    String filter = "(uid=Configuration:"+ escapeFilterValue(pid) +")";
    ServiceReference<Configuration>[] sref;
    try {
      sref = AccessController
          .doPrivileged((PrivilegedExceptionAction<ServiceReference<Configuration>[]>) () -> (ServiceReference<Configuration>[]) this.bundleContext
              .getAllServiceReferences(Configuration.class.getName(), filter));

      if (sref == null || sref.length == 0) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Expects a UID starting with "Configuration:"; for example, Configuration:my.pid gives my.pid.
   * A UID shorter than the prefix throws StringIndexOutOfBoundsException.
   */
  static String getPid(String fiUID) {
    return fiUID.substring("Configuration:".length());
  }

  /**
   * Escapes the characters with a special meaning in LDAP filter values.
   */
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      // Backslash, '*', '(' and ')' each get a preceding backslash; for example, a)b becomes a\)b.
      if (c == '\\' || c == '*' || c == '(' || c == ')') {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }

  @SuppressWarnings("unchecked")
  private void initDefaultMetadata() {
    this.defaultCreationMetadata = new HashMap<>();

    FieldMetadata fpidMetadata = FieldMetadata.createGenericFieldMetadata(KEY_FPID, CLASS_ARRAY_STRING, "Configuration FPID.", null, null, null);
    defaultCreationMetadata.put(KEY_FPID, fpidMetadata);

    FieldMetadata pidMetadata = FieldMetadata.createGenericFieldMetadata(KEY_PID, CLASS_ARRAY_STRING, "Configuration PID.", null, null, null);
    defaultCreationMetadata.put(KEY_PID, pidMetadata);

    FieldMetadata locationMetadata = FieldMetadata.createGenericFieldMetadata("location", CLASS_ARRAY_STRING, "Configuration location.", null, null, null);
    defaultCreationMetadata.put("location", locationMetadata);

    FieldMetadata configPropertiesMetadata =
        FieldMetadata.createGenericFieldMetadata("properties", CLASS_ARRAY_MAP_STRING, "Configuration properties.", null, null, null);
    defaultCreationMetadata.put("properties", configPropertiesMetadata);
  }

  @Override
  public void filterUpdated(String filterString, Filter filter) {
    String oldFilterString = this.filterString;
    this.filterString = filterString;
    // The property change carries the new value before the old one and is sent before the
    // configurations are re-filtered.
    propertyChanged(ConfigurationFactoryConfiguration.FILTER_STRING, this.filterString, oldFilterString, false);

    try {

      org.osgi.service.cm.Configuration [] confurations = ConfigurationAdminOperationHandler.doPriviledged(configurationAdmin::listConfigurations, null);

      // A null listing means no configurations exist, so only the string and the event change.
      if (confurations != null) {
        Arrays.stream(confurations).forEach(c -> filterUpdated(c, filter));
      }
    } catch (IOException | InvalidSyntaxException e) {
     // A listing failure leaves the items as they were under the old filter.
     LOGGER.warn("Configuration {} could not be updated!", ConfigurationFactoryConfiguration.PID);
   }

  }

  /**
   * Registers a configuration that now matches and has no item, and unregisters an item whose
   * configuration no longer matches. A matching configuration with an existing item is left as is.
   * Errors are logged per configuration, so the others are still processed.
   */
  private void filterUpdated(org.osgi.service.cm.Configuration config, Filter filter) {
    try {

      Configuration fi = getConfigurationItem(config.getPid());
      if (filter.match(config.getProperties())) {
        if (fi == null) {
          registerConfigurationItem(config);
        }
      } else if (fi instanceof ConfigurationImpl) {
        ((ConfigurationImpl) fi).unregister();
      }

    } catch (Exception e) {
      LOGGER.warn("Configuration {} could not be processed by the new filter.", config.getPid());
    }

  }
}
