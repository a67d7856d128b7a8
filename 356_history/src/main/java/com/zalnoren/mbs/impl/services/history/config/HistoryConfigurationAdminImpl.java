/*
 * Implements the history configuration admin as a functional item that records changes in the
 * configuration storage. Every public operation first checks a functional item permission, then
 * validates its arguments, then calls the storage. On success it posts an operation-executed event
 * and tells the listeners tracker, in that order. Register opens the tracker only after the item
 * is registered, and unregister closes it before unregistering; the storage is closed last.
 * IOExceptions from the storage become HistoryException, and bad arguments or unknown ids become
 * IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.history.config;

import com.zalnoren.mbs.impl.services.history.config.db.ConfigStorage;
import com.zalnoren.mbs.impl.services.history.core.Util;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationAdmin;
import com.zalnoren.mbs.services.history.spi.HistoryUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link HistoryConfigurationAdmin} service.
 */
final class HistoryConfigurationAdminImpl extends AbstractFunctionalItem implements
    HistoryConfigurationAdmin {

  /**
   * Fallback display name, applied in loadData only when no name was loaded.
   */
  private static final String HISTORY_CONFIG_ADMIN_NAME = "History Configuration Admin";

  /**
   * Used as the permission action for both read methods, and as the permission attached to every
   * posted event.
   */
  static final String GET_CONFIGURATIONS = "getConfigurations";

  private static final Logger LOG = LoggerFactory.getLogger(HistoryConfigurationAdmin.class);

  private final ConfigStorage storage;

  private final ListenersTracker listenersTracker;

  /**
   * Creates new instance.
   *
   * @param bc        Owner thread's bundle context.
   * @param dbManager Underlying DBMS manager.
   * @throws IOException If an I/O error occurs during creating the storage.
   */
  public HistoryConfigurationAdminImpl(BundleContext bc, DBManager dbManager)
      throws IOException {
    // The access control context is captured at construction, which happens inside the component's
    // privileged block.
    super("history:configuration:admin", null, AccessController.getContext());
    // An IOException here aborts construction, so the listeners tracker is never created.
    this.storage = new ConfigStorage(bc, dbManager);
    this.listenersTracker = new ListenersTracker(bc, this);
    LOG.info("HistoryConfigurationAdmin created");
  }

  @Override
  public <I> ServiceRegistration<I> register(BundleContext bc, FunctionalItemAdminSpi adminSpi) {
    // The tracker opens only after registration succeeds, so listeners are looked up once the
    // service is visible.
    ServiceRegistration<I> reg = super.register(bc, adminSpi);
    listenersTracker.open();
    return reg;
  }

  @Override
  public void unregister() {
    try {
      // The tracker is closed before the item is unregistered. The finally block closes the
      // storage even if either step throws.
      listenersTracker.close();
      super.unregister();
    } finally {
      storage.close();
    }
  }

  @Override
  protected void loadData() {
    super.loadData();
    if (name == null) {
      name = HISTORY_CONFIG_ADMIN_NAME;
    }
  }

  /**
   * @see HistoryConfigurationAdmin#getConfiguration(String)
   */
  public HistoryConfiguration getConfiguration(String id) throws HistoryException {
    // Fetching a single configuration is guarded by the same permission as listing them.
    checkFIPermission(GET_CONFIGURATIONS, "EXEC", null);
    LOG.debug("Get configuration with id '{}'", id);
    checkValidId(id);
    HistoryConfiguration config = storage.getConfiguration(id);
    LOG.debug("Returned configuration: {}", config);
    return config;
  }

  /**
   * @see HistoryConfigurationAdmin#getConfigurations(String)
   */
  @Override
  public Set<HistoryConfiguration> getConfigurations(String filter) throws HistoryException {
    checkFIPermission(GET_CONFIGURATIONS, "EXEC", null);
    LOG.debug("Get configurations with filter '{}'", filter);
    Set<HistoryConfiguration> configs;
    try {
      // A null filter string is passed on as a null Filter rather than parsed. The storage decides
      // what null means.
      configs = storage.getConfigurations(filter == null ? null : FrameworkUtil.createFilter(filter));
    } catch (InvalidSyntaxException e) {
      // The syntax error's message is kept, but the original exception is not attached as the
      // cause.
      throw new IllegalArgumentException("Invalid LDAP filter string. " + e.getMessage());
    }
    LOG.debug("Returned configurations: {}", configs);
    return configs;
  }

  /**
   * @see HistoryConfigurationAdmin#addConfiguration(String, String, Map, Map)
   */
  public String addConfiguration(String group,
                                 String namespacePattern, Map<String, String> tokenPatterns, Map<String, String> properties)
      throws HistoryException {
    checkFIPermission("addConfiguration", "EXEC", null);
    LOG.debug(
        "Add configuration with group = '{}', namespacePattern = '{}', tokenPatterns = '{}' and properties = '{}'",
        group, namespacePattern, tokenPatterns, properties);
    // Passing true means the group is validated as well; update passes false because the group
    // cannot change.
    checkValidConfiguration(group, namespacePattern, tokenPatterns, properties, true);
    String id;
    try {
      HistoryConfiguration config = storage.addConfiguration(group, namespacePattern, tokenPatterns, properties);
      id = config.getId();
      // The event is posted before listeners are notified, and only after the storage call returns
      // without an IOException.
      operationExecuted("addConfiguration", getParamsInfo(config));
      listenersTracker.configurationAdded(config);
    } catch (IOException e) {
      throw new HistoryException("Failed to add configuration in group: " + group, e);
    }
    LOG.debug("Configuration '{}' added in group '{}'", id, group);
    return id;
  }

  /**
   * @see HistoryConfigurationAdmin#updateConfiguration(String, String, Map, Map)
   */
  public void updateConfiguration(String id, String namespacePattern, Map<String, String> tokenPatterns, Map<String, String> properties) throws HistoryException {
    checkFIPermission("updateConfiguration", "EXEC", null);
    LOG.debug(
        "Update configuration with id = '{}', namespacePattern = '{}', tokenPatterns = '{}' and properties = '{}'",
        id, namespacePattern, tokenPatterns, properties);
    checkValidId(id);
    checkValidConfiguration(null, namespacePattern, tokenPatterns, properties, false);
    try {
      HistoryConfiguration config = storage.updateConfiguration(id, namespacePattern, tokenPatterns, properties);
      // A null result means no stored configuration has this id. This exception is not an
      // IOException, so it escapes the catch below unchanged.
      if (config == null) {
        throw new IllegalArgumentException("No configuration with id: " + id);
      }
      operationExecuted("updateConfiguration", getParamsInfo(config));
      listenersTracker.configurationUpdated(config);
    } catch (IOException e) {
      throw new HistoryException("Failed to update configuration with id: " + id, e);
    }
    LOG.debug("Configuration '{}' updated", id);
  }

  /**
   * @see HistoryConfigurationAdmin#removeConfiguration(String)
   */
  public void removeConfiguration(String id) throws HistoryException {
    checkFIPermission("removeConfiguration", "EXEC", null);
    LOG.debug("Remove configuration {}", id);
    checkValidId(id);
    try {
      HistoryConfiguration config = storage.removeConfiguration(id);
      if (config == null) {
        throw new IllegalArgumentException("No configuration with id: " + id);
      }
      // The removal event carries only the id and group, not the removed patterns or properties.
      operationExecuted("removeConfiguration", getParamsInfo(id, config.getGroup(), true));
      listenersTracker.configurationRemoved(config);
    } catch (IOException e) {
      throw new HistoryException("Failed to remove configuration with id: " + id, e);
    }
    LOG.debug("Configuration '{}' removed", id);
  }

  /**
   * Checks whether the specified configuration {@link HistoryConfiguration#getId() identifier}
   * is not empty.
   *
   * @param id Configuration identifier.
   */
  private static void checkValidId(String id) {
    // Both null and "" are rejected, so storage lookups never receive an empty id.
    if (id == null || id.length() == 0) {
      throw new IllegalArgumentException("Configuration identifier should be provided");
    }
  }

  /**
   * Checks whether the configuration data is valid.
   *
   * @param group            The group whose {@link HistoryUtil#isValidGroup(String) validity} shall be
   *                         checked.
   * @param namespacePattern The namespace pattern to check.
   * @param tokenPatterns    The token patterns map to check.
   * @param properties       The configuration properties to check.
   * @param onAdd            <code>true</code> if operation is add, <code>false</code> if operation is
   *                         update.
   */
  private static void checkValidConfiguration(String group, String namespacePattern,
                                              Map<String, String> tokenPatterns, Map<String, String> properties, boolean onAdd) {
    // The group is checked only on add; update always passes a null group with onAdd false.
    if (onAdd && !HistoryUtil.isValidGroup(group)) {
      throw new IllegalArgumentException("Invalid configuration group '" + group + "\'");
    }
    // Null properties are accepted, but an empty map is not: properties {} throws here, while null
    // continues on to the pattern checks.
    if (properties != null && properties.isEmpty()) {
      throw new IllegalArgumentException("Non-empty configuration properties expected");
    }
    try {
      Util.validatePattern(namespacePattern, true);
    } catch (IllegalArgumentException e) {
      // The original validation error is kept as the cause under a more specific message.
      throw new IllegalArgumentException("Invalid namespace pattern", e);
    }
    // Exceptions from token pattern validation propagate as they are, without rewrapping.
    Util.validateTokenPatterns(tokenPatterns);
  }

  private void operationExecuted(String operation, Map<String, Object> eventProperties) {
    // Each event carries a FunctionalItemPermission for GET_CONFIGURATIONS with EXEC, the same
    // permission that guards the read methods.
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, operation, eventProperties,
        new Permission[] {new FunctionalItemPermission(this, GET_CONFIGURATIONS, "EXEC")}));
  }

  /**
   * This overload is used only for events, so isEvent is always true here.
   */
  private static Map<String, Object> getParamsInfo(HistoryConfiguration config) {
    return getParamsInfo(config.getId(), config.getGroup(), config.getNamespacePattern(),
        config.getTokenPatterns(), config.getProperties(), true);
  }

  private static Map<String, Object> getParamsInfo(String id, String group,
                                                   String namespacePattern, Map<String, String> tokenPatterns, Map<String, String> properties,
                                                   boolean isEvent) {
    Map<String, Object> res = getParamsInfo(id, group, isEvent);
    if (namespacePattern != null) {
      res.put("configuration.namespacePattern", namespacePattern);
    }
    // For events, the maps are wrapped as unmodifiable views, so event consumers cannot change
    // them through the event. Entries are added only for non-null values.
    if (tokenPatterns != null) {
      res.put("configuration.tokenPatterns",
          isEvent ? Collections.unmodifiableMap(tokenPatterns) : tokenPatterns);
    }
    if (properties != null) {
      res.put("configuration.properties",
          isEvent ? Collections.unmodifiableMap(properties) : properties);
    }
    return res;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Map<String, Object> getParamsInfo(String id, String group, boolean isEvent) {
    // Events use EventProperties and other callers use a plain HashMap, both with load factor 1.0.
    // The raw type lets either be assigned to one variable. A null id or group is simply left out,
    // so a key is present only when it has a value.
    Map res = isEvent ? new EventProperties(14, 1.0f)
        : new HashMap<String, Object>(5, 1.0f);
    if (id != null) {
      res.put("configuration.id", id);
    }
    if (group != null) {
      res.put("configuration.group", group);
    }
    return res;
  }
}
