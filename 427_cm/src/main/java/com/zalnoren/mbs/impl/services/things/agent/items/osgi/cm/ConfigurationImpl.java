/*
 * Functional item wrapping one Configuration Admin configuration under UID "Configuration:<pid>".
 * It caches converted properties to detect changes that ConfigurationFactoryImpl feeds through
 * updateFunctionalItemProperties. It writes property updates back to the configuration. Permission
 * checks and operation events apply only while the item has a bundle context, which counts as
 * registered.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.things.agent.items.osgi.cm.Configuration;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationImpl extends AbstractFunctionalItem implements Configuration {

  private org.osgi.service.cm.Configuration configuration;
  private final MetaTypeUtils metaTypeUtils;
  private final MetaDataManager metaDataManager;

  private Map<String, String> properties;
  private Map<String, Object> attributes;

  /**
   * Static, so one lock is shared by every instance, and delete and unregister of all items are
   * serialized with each other.
   */
  private static final Object eventLock = new Object();

  public ConfigurationImpl(org.osgi.service.cm.Configuration configuration, MetaTypeUtils metaTypeUtils, MetaDataManager metaDataManager) {
    super("Configuration:" + configuration.getPid());

    this.configuration = configuration;
    // Snapshot used only as the baseline for change detection in updateFunctionalItemProperties.
    this.properties = Util.convertProperties(getMetatypePid(configuration), metaDataManager, configuration.getProperties());
    this.metaTypeUtils = metaTypeUtils;
    this.metaDataManager = metaDataManager;
    this.attributes = new HashMap<>();
    attributes.put("factory.uid", "edge:services:configurations");
    if (configuration.getFactoryPid() != null) {
      attributes.put("config.factory.uid", configuration.getFactoryPid());
    }
    // Attributes are fixed after construction; a factory configuration also exposes its factory
    // PID.
    this.attributes = Collections.unmodifiableMap(attributes);
  }

  @Override
  public Map<String, Object> getAttributes() {
    return this.attributes;
  }

  @Override
  public Map<String, String> getProperties() {
    checkFIPermission("properties", "READ");
    // Converted fresh from the configuration on each call, not taken from the cached snapshot.
    return Util.convertProperties(getMetatypePid(this.configuration), this.metaDataManager, this.configuration.getProperties());
  }

  @Override
  public String getLocation() {
    return ConfigurationOperationHandler.doPriviledged(this.configuration::getBundleLocation);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void update(Map<String, String> newProperties) throws IOException {
    checkFIPermission("update", "EXEC");

    String pid = getMetatypePid(this.configuration);
    Dictionary<String, Object> newDict = Util.toDictionary(pid, this.metaDataManager, this.metaTypeUtils, newProperties);

    // keep the current values of keys missing from the new properties
    final Map<String, Object> currentProperties = Util.getProperties(this.configuration);
    currentProperties.forEach((k, v) -> {
      // Keys absent or null in the new dictionary keep their current values, so update can add or
      // change keys but never remove one. For example, current {a=1, b=2} updated with {b=3}
      // stores {a=1, b=3}.
      if (newDict.get(k) == null) {
        newDict.put(k, v);
      }
    });

    // The write runs privileged. This item's cached properties catch up later, through CM_UPDATED,
    // ConfigListener and updateFunctionalItemProperties.
    ConfigurationOperationHandler.doPriviledged((CheckedConsumer<Dictionary<String, Object>>) this.configuration::update, newDict);

    this.operationExecuted("update", null, null);
  }

  @Override
  public void delete() throws IOException {
    checkFIPermission("delete", "EXEC");

    synchronized (eventLock) {
      this.configuration.delete();

      this.operationExecuted("delete", null, null);
    }
  }

  @Override
  public void unregister() {
    synchronized (eventLock) {
      super.unregister();
    }
  }

  /**
   * Update the item properties and the underlying configuration object
   *
   * @param newConfig instance
   */
  void updateFunctionalItemProperties(org.osgi.service.cm.Configuration newConfig) {
    // Converted with the metatype PID of the current configuration, before the reference is
    // swapped. A change event fires only when the converted maps differ, but the reference is
    // replaced every time.
    Map<String, String> newProperties = Util.convertProperties(getMetatypePid(this.configuration), this.metaDataManager, newConfig.getProperties());

    if (!properties.equals(newProperties)) {

      Map<String, String> oldProperties = this.properties;

      // update local field
      this.properties =  newProperties;
      propertyChanged("properties", this.properties, oldProperties, false);
    }

    this.configuration = newConfig;
  }

  /**
   * Factory configurations are described by their factory PID's metatype; others by their own PID.
   */
  static String getMetatypePid(final org.osgi.service.cm.Configuration configuration) {
    String factoryPid = configuration.getFactoryPid();

    if (factoryPid != null) {
      return factoryPid;
    }

    return configuration.getPid();
  }

  @Override
  protected void checkFIPermission(String name, String action) {

    // permissions are checked only while the item is registered
    if (isRegistered()) {
      super.checkFIPermission(name, action);
    }
  }

  @Override
  protected void operationExecuted(String operationName, String aclName, Map<String, Object> execParams) {

    // events are sent only while the item is registered
    if (isRegistered()) {
      super.operationExecuted(operationName, aclName, execParams);
    }
  }

  /**
   * A non-null bundle context counts as registered; checkFIPermission and operationExecuted depend
   * on this.
   */
  boolean isRegistered() {
    return this.bundleContext != null;
  }
}
