/*
 * Sends every static persistence call to one registered implementation. Constructing any subclass
 * stores that instance in the shared impl field. Each static method then checks that impl is set
 * and forwards its arguments to the matching abstract method. BaseConfigurable passes its type as
 * dbName, and its constructor calls setBackup, so an implementation must be constructed before any
 * configurable.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.IOException;

/**
 * Static access point to the installed ConfigDB implementation, used for persisting configurations.
 */
@Deprecated
public abstract class ConfigDBUtil {

  /**
   * Holds the most recently constructed instance; constructing another subclass replaces the
   * earlier one for all later calls.
   */
  protected static ConfigDBUtil impl;

  /**
   * Creates new instance of the implementation delegate to notify that the current instance is set as an implementation
   * delegate class (impl) for the API methods.
   */
  protected ConfigDBUtil() {
    // The subclass constructor body has not run yet at this point, so other threads may see impl
    // before the subclass has finished setting itself up.
    impl = this;
  }

  protected abstract void setBackupImpl(String dbName, BaseConfigurable configurable);

  protected abstract ConfigNode loadConfigImpl(String dbName, String[] path) throws IOException;

  protected abstract void disposeConfigurableImpl(String dbName);

  protected abstract void saveNodeImpl(
    String dbName, String[] path, ConfigNode configNode) throws IOException, CftException;

  protected abstract boolean deleteNodeImpl(String dbName, String[] path) throws IOException;

  protected abstract boolean hasNodeImpl(String dbName, String[] path);

  protected abstract void setPropertyImpl(
    String dbName, String[] path, String key, Object value) throws IOException, CftException;

  private static boolean assertImpl() {
    if (impl == null) {
      // Throws instead of returning false, so the method only ever returns true.
      throw new RuntimeException("Implementation class of the ConfigDBUtil is not installed!");
    }
    return true;
  }

  protected static void setBackup(String dbName, BaseConfigurable configurable) {
    assertImpl();
    impl.setBackupImpl(dbName, configurable);
  }

  protected static ConfigNode loadConfig(String dbName, String[] path) throws IOException {
    assertImpl();
    return impl.loadConfigImpl(dbName, path);
  }

  protected static void disposeConfigurable(String dbName) {
    assertImpl();
    impl.disposeConfigurableImpl(dbName);
  }

  protected static void saveNode(String dbName, String[] path, ConfigNode configNode) throws IOException, CftException {
    assertImpl();
    impl.saveNodeImpl(dbName, path, configNode);
  }

  /**
   * BaseConfigurable.delete ignores this result and only reacts to an IOException.
   */
  protected static boolean deleteNode(String dbName, String[] path) throws IOException {
    assertImpl();
    return impl.deleteNodeImpl(dbName, path);
  }

  protected static boolean hasNode(String dbName, String[] path) {
    assertImpl();
    return impl.hasNodeImpl(dbName, path);
  }

  protected static void setProperty(
    String dbName, String[] path, String key, Object value) throws IOException, CftException {
    assertImpl();
    impl.setPropertyImpl(dbName, path, key, value);
  }
}
