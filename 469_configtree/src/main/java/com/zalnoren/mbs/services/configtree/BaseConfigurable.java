package com.zalnoren.mbs.services.configtree;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements common functionalities for Configurable services:
 * <li>Keeps ConfigNode tree (configuration) in the memory that can be retrieved with the method {@link
 * MemoryConfigurable#getConfig()}. The tree is represented by the root node.
 * <li>Provides common methods for work with ConfigNode (configuration) (MemoryConfigurable).
 * <li>Stores configuration in the ConfigDB (persistent store). See more about ConfigDB.
 */
@Deprecated
public abstract class BaseConfigurable extends MemoryConfigurable {

  /**
   * Logger instance.
   */
  private static Logger logger = LoggerFactory.getLogger(BaseConfigurable.class);

  /**
   * DB path of the root node of this configurable.
   */
  private final String[] rootDBTree;

  /**
   * Indicates whether this configurable is loaded.
   */
  private boolean loaded = false;

  /**
   * Indicates to enable the configuration backup for this configurable.
   */
  public boolean backup = true;

  /**
   * Constructor.
   *
   * @param type Type of this {@link BaseConfigurable} (com.zalnoren.mbs.configService type).
   */
  public BaseConfigurable(String type) {
    // The backup field initializer has already run here, so registration follows its default of
    // true; a subclass cannot turn it off before this point.
    super(type);
    this.rootDBTree = new String[]{type};
    if (backup) {
      ConfigDBUtil.setBackup(type, this);
    }
  }

  /**
   * Loads the stored tree once, on first read. Notification runs outside the lock so listeners
   * cannot hold up other callers.
   */
  private void loadConfig() {
    if (!loaded) {
      synchronized (this) {
        try {
          ConfigNode cn = ConfigDBUtil.loadConfig(type, rootDBTree);
          if (cn != null) {
            // Refinement runs before the tree is installed; a true result writes the refined tree
            // back to the store.
            boolean isUpdated = refineConfiguration(cn);
            loaded = true;
            if (isUpdated) {
              setConfig(cn);
            }
            // Root is assigned only when the store returned a tree, so a null load leaves the next
            // getConfig call to try again.
            this.root = cn;
          }
        } catch (IOException e) {
          // A failed load leaves loaded false, so no update is sent and later reads retry.
          logger.error("The configuration is not loaded.", e);
        }
      }
      if (loaded) {
        configurationUpdated1(null, 0);
      }
    }
  }

  /**
   * This method is for internal use only.
   */
  public void restored() {
    // Clears the in-memory state and the store registration, so the next read loads the restored
    // data again.
    dispose();
  }

  protected synchronized void dispose() {
    loaded = false;
    ConfigDBUtil.disposeConfigurable(type);
    super.dispose();
  }

  public synchronized ConfigNode getConfig(String[] path) {
    if (root == null) {
      loadConfig();
    }
    return super.getConfig(path);
  }

  public synchronized ConfigNode getConfig(String[] path, int depth) throws CloneNotSupportedException {
    if (root == null) {
      loadConfig();
    }
    return super.getConfig(path, depth);
  }

  public Status setConfig(String[] parentNodePath, ConfigNode node) {
    // Null parent or null node gives a null path, meaning the whole tree.
    String[] path = ConfigUtils.combineTree(parentNodePath, parentNodePath == null || node == null ? null : new String[]{node.getName()});
    ConfigNode oldCN = null;
    boolean isChange = false;
    Status status;
    synchronized (this) {
      // The previous node is captured under the lock to decide afterwards whether a removal event
      // must be sent before the add event.
      oldCN = (parentNodePath == null ? getConfig() : getConfig(path));
      try {
        status = super.setConfig(parentNodePath, node);
        // A non-zero status code is taken as success here; only then is the change persisted.
        if (status.getStatusCode() != 0) {
          if (parentNodePath == null) {
            save(null, node);
            isChange = true;
          } else if (node != null) {
            replace(parentNodePath, node);
            isChange = true;
          }
        }
      } catch (CftException e) {
        logger.error(e.getMessage(), e);
        // Code 0 marks the status as failed, mirroring the success test above.
        status = Status.createStatus(0, getType());
        status.addError(new CftError(e, CftError.INTERNAL_EXCEPTION));
      }
    }
    if (isChange) {
      // replaced config
      if (oldCN != null) {
        // Flag 1 reports removal of the replaced node; flag 0 below reports the new one.
        configurationUpdated1(path, 1);
      }
      // the new one
      configurationUpdated1(path, 0);
    }
    return status;
  }

  protected ConfigNode createConfig(String[] path) throws CftException {
    ConfigNode cn;
    synchronized (this) {
      cn = super.createConfig(path);
      // Persisted inside the same lock so memory and store change together.
      save(path, cn);
    }
    // Notification is sent outside the lock.
    configurationUpdated1(path, 0);
    return cn;
  }

  public void removeConfig(String[] path) throws CftException {
    synchronized (this) {
      super.removeConfig(path);
      delete(path);
    }
    configurationUpdated1(path, 1);
  }

  public void setProperty(String[] path, String key, Object value) throws CftException {
    synchronized (this) {
      // The memory update happens before the store write; a store failure leaves memory already
      // changed.
      updateProperty(path, key, value);
    }
    configurationUpdated1(path, 2);
  }

  protected void save(String[] path, ConfigNode node) throws CftException {
    String[] dbtree = toDBTree(path);
    try {
      ConfigDBUtil.saveNode(type, dbtree, node);
    } catch (IOException e) {
      CftException ex = new CftException(getType(), dbtree, e.getMessage(), null, null);
      ex.initCause(e);
      throw ex;
    }
  }

  protected void replace(String[] pathToParentNode, ConfigNode newNode) throws CftException {
    // Appends one empty slot for the child name, e.g. {"a","b"} becomes {"a","b",name}.
    String[] configTree = ConfigUtils.combineTree(pathToParentNode, new String[1]);
    configTree[configTree.length - 1] = newNode.getName();
    save(configTree, newNode);
  }

  protected void delete(String[] path) throws CftException {
    String[] dbtree = toDBTree(path);
    try {
      ConfigDBUtil.deleteNode(type, dbtree);
    } catch (IOException e) {
      // The exception carries the memory path, not the store path that includes the type.
      CftException ex = new CftException(getType(), path, "FAILED TO DELETE: " + e.getMessage(), null, null);
      ex.initCause(e);
      throw ex;
    }
  }

  protected void updateProperty(String[] path, String key, Object value) throws CftException {
    String[] dbtree = toDBTree(path);
    super.setProperty(path, key, value);
    try {
      ConfigDBUtil.setProperty(type, dbtree, key, value);
    } catch (IOException ioEx) {
      CftException cftEx = new CftException(
          getType(), path, ioEx.getMessage(), key, value != null ? value.toString() : "null");
      cftEx.initCause(ioEx);
      throw cftEx;
    }
  }

  /**
   * Prefixes the type to make a store path, e.g. {"a","b"} becomes {type,"a","b"}; null or empty
   * maps to the root path {type}.
   */
  private String[] toDBTree(String[] tree) {
    if (tree != null && tree.length != 0) {
      String[] dbtree = new String[tree.length + 1];
      System.arraycopy(tree, 0, dbtree, 1, tree.length);
      dbtree[0] = type;
      return dbtree;
    } else {
      return rootDBTree;
    }
  }

  protected void configurationUpdated0(String[] changedTree, int flag) {}

  /**
   * Swallows any Throwable from a listener so a failing callback cannot undo or abort a completed
   * change.
   */
  protected void configurationUpdated1(String[] changedTree, int flag) {
    try {
      configurationUpdated(changedTree, flag);
    } catch (Throwable e) {
      logger.error("FAILED configurationUpdated(): " + e.getMessage(), e);
    }
  }

  /**
   * Check if the config supplied for initializing in memory is actual and correct.
   * The method can update config according to the requirements of new version.
   *
   * @param cn Configuration loaded from persistent storage
   * @return true, the configuration is refined and has to be updated in persistent storage,
   * false, the configuration does not need to be updated in persistent storage
   */
  protected boolean refineConfiguration(ConfigNode cn) {
    // Default keeps stored data unchanged and avoids a write-back on load.
    return false;
  }
}
