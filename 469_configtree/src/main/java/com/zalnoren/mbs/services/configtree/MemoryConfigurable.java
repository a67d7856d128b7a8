package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements <code>Configurable</code> interface and provides some additional
 * methods to access config info.
 */
 @Deprecated
public abstract class MemoryConfigurable implements Configurable {

  private static Logger logger = LoggerFactory.getLogger(MemoryConfigurable.class);

  /**
   * Logging level.
   */
  public final static int LOG_LEVEL = 2;
  /**
   * Event type denoting that the configuration tree is set or some node is added.
   * Event type constant.
   */
  public static final int CONFIG_SET = 0; // initial
  /**
   * Event type denoting that some node is removed from the configuration tree.
   * Event type constant.
   */
  public static final int CONFIG_REMOVE = 1; // remove
  /**
   * Event type denoting that some configuration node is set or removed.
   * Event type constant.
   */
  public static final int CONFIG_UPDATE = 2; // update

  protected ConfigNode root;

  protected String type;

  /**
   * @param type - The configurable type.
   */
  public MemoryConfigurable(String type) {
    this.type = type;
  }

  /**
   * Called when the configuration tree is changed (set or a configuration node
   * is changed keys or value).
   * @param changedTree the subtree or node changed.
   * @param event - the type of the event: CONFIG_SET,
   * CONFIG_REMOVE or CONFIG_UPDATE.
   */
  public void configurationUpdated(String[] changedTree, int event) {}

  /**
   * Removes config reference and package protected fields.
   */
  protected void dispose() {
    root = null;
  }

  /**
   * {@inheritDoc}
   */
  public String getType() {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized ConfigNode getConfig() {
    return getConfig((String[]) null);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized ConfigNode getConfig(String[] parentNodePath) {
    return getNode(parentNodePath);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized ConfigNode getConfig(String[] parentNodePath, int clonningLevel) throws CloneNotSupportedException {
    // A null path clones the whole tree from the root; otherwise a missing node gives null and
    // nothing is created.
    ConfigNode cn = (parentNodePath == null) ? root : getNode0(parentNodePath, parentNodePath.length, false);
    if (cn == null) {
      return null;
    }
    return (ConfigNode)cn.clone(clonningLevel);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Status setConfig(ConfigNode rootNode) {
    return setConfig(null, rootNode);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Status setConfig(String[] parentNodePath, ConfigNode node) {
    ConfigNode oldCN = null;
    String[] path = null;
    Status failStatus = null;
    // Re-locks the monitor already held by the synchronized method, so the block adds no extra
    // exclusion; only the notifications after it run outside the lock.
    synchronized (this) {
      if (node != null) {
        if (parentNodePath == null) {
          List<CftError> errList = null;
          // Invalid root children are removed from the passed node, and their errors are
          // collected; if any child fails, the whole set is refused and root is left unchanged.
          errList = validateRootConfig(node, errList);
          if (errList != null) {
            return this.getFailStatus(errList);
          }
        } else {
          try {
            //checking for recursion
            checkForRecusion(parentNodePath, node);
            validate(parentNodePath, node);
          } catch (CftException e) {
            if (logger.isErrorEnabled()) {
              logger.error("Invalid node" + node, e);
            }
            failStatus = Status.createStatus(Status.FAIL, getType());
            failStatus.addError(new CftError(e, 109));
            return failStatus;
          }
        }
      }

      // A null path replaces the whole tree; a null node here clears root, which is how
      // removeConfig(null) works.
      if (parentNodePath == null) {
        oldCN = root;
        root = node;
      } else {
        if (node == null) {
          failStatus = Status.createStatus(Status.FAIL, getType());
          failStatus.addError(new CftError("Can not set null child to " + ConfigUtils.treeToPath(parentNodePath),
              parentNodePath, 106));
        } else {
          if (root == null) {
            createRoot();
          }

          // An empty path means the root, and missing parents on a non-empty path are created, so
          // a set never fails for lack of an ancestor.
          ConfigNode parent = parentNodePath.length == 0 ? root : getNode0(parentNodePath, parentNodePath.length, true);
          oldCN = parent.getChild(node.getName());
          parent.replaceChild(node); //seting configuration
          // For example, path {"a","b"} with node "c" gives the changed path {"a","b","c"}.
          String[] changedTree = ConfigUtils.combineTree(parentNodePath, new String[] {node.getName()});
          path = changedTree;
        }
      }
    }
    // A replaced child is reported as removed before the new one is reported as set; on a
    // whole-tree set path stays null.
    if (oldCN != null) {
      configurationUpdated0(path, CONFIG_REMOVE);
    }
    // This is sent even when failStatus is set for a null child, so listeners can get CONFIG_SET
    // with a null path on failure.
    configurationUpdated0(path, CONFIG_SET);

    return failStatus != null ? failStatus : Status.createStatus(Status.SUCCESS, getType());
  }

  /**
   * Checks the node for recursion
   * @param pathToNode - the path to the node that will be added as a child of the node specified by this path.
   * @param node - the node that will be added as child of the node specified by path.
   * @throws CftException - if a recursion is detected.
   */
  private void checkForRecusion(String[] pathToNode, ConfigNode node) throws CftException {
    if (pathToNode == null || pathToNode.length == 0) {
      //this means the node will be set into the root
      return;
    }

    ConfigNode parentCN;
    for (int i = 0; i < pathToNode.length; i++) {
      // Checks every prefix of the path: i=0 looks at {p0}, i=1 at {p0,p1}, and so on. An
      // identical instance anywhere on the way up counts as recursion.
      parentCN = getNode0(pathToNode, i + 1, false);
      if (parentCN != null && parentCN == node) {
        // The reported path excludes the matching element itself, so a match at i=0 reports an
        // empty path.
        String[] pathToExistingNode = new String[i];
        System.arraycopy(pathToNode, 0, pathToExistingNode, 0, i);
        throw new CftException(getType(), pathToExistingNode, "The node: " + node.getName() + "[" + node.hashCode()
            + "] is added as child of itself: " + node.getName() + "[" + parentCN.hashCode() + "]", null, null);
      }
    }
  }

  /**
   * Returns null for a null list, so callers must treat null as no failure.
   */
  private Status getFailStatus(List<CftError> errList) {
    if (errList != null) {
      Status status = Status.createStatus(Status.FAIL, getType());
      for (Iterator<CftError>  iterator = errList.iterator(); iterator.hasNext(); ) {
        CftError err =  iterator.next();
        status.addError(err);
      }
      return status;
    }
    return null;
  }

  private List<CftError> validateRootConfig(ConfigNode node, List<CftError> errList) {
    Iterator<ConfigNode> it = node.children().iterator();
    ConfigNode cn;
    while (it.hasNext()) {
      cn = it.next();
      try {
        validate(null, cn);
      } catch (CftException ex) {
        if(logger.isErrorEnabled()){
            logger.error("Invalid HAObject", ex);
        }
        CftError err = new CftError(ex, 109);
        if (errList == null) {
          errList = new ArrayList<CftError>();
        }
        errList.add(err);
        // Drops the invalid child from the caller's node while iterating, through the iterator so
        // that iteration stays valid.
        it.remove();
      }
    }
    return errList;
  }

  /**
   * Checks if the specified node is valid. -override validate() method and throw CftException if node is invalid.
   * @param path - the path to the node in the configuration tree
   * @param node - the 'old'(old is not changed) copy of the node from the configuration tree changed according to the
   * corresponding modification (addition or remove of a child or change of some config node property)
   * @throws CftException if this node is invalid.
   */
  protected void validate(String[] path, ConfigNode node) throws CftException {
    //default impl.
  }

  /**
   * Creates node by the specified tree, together with any missing parent nodes.
   * @param tree - the path to the node.
   * @return the node specified by tree.
   * @throws CftException - if cannot create the node
   */

  protected ConfigNode createConfig(String[] tree) throws CftException {
    // Notifies only after the lock held by createConfig0 is released, and even when no node was
    // actually created.
    ConfigNode cn = createConfig0(tree);
    if (cn != null) {
      configurationUpdated0(tree, CONFIG_SET);
    }
    return cn;
  }

  private synchronized ConfigNode createConfig0(String[] tree) throws CftException {
    if (root == null) {
      createRoot();
    }

    if (tree == null) {
      return root;
    }

    ConfigNode config = root;
    ConfigNode child = null;
    // Missing nodes are created along the path; existing ones are reused, so repeated calls are
    // idempotent.
    for (int i = 0; i < tree.length; i++) {
      child = config.getChild(tree[i]);
      if (child == null) {
        child = new ConfigNode();
        child.setName(tree[i]);
        config.addChild(child);
      }
      config = child;
    }
    return config;
  }

  /**
   * Removes the configuration node specified by path if any. If there is no node specified by path this method does
   * nothing. If path is null - the whole configuration tree is deleted.
   * @param path - the path to the configuration node.
   * @throws CftException if the removal is not valid.
   */
  public void removeConfig(String[] path) throws CftException {
    synchronized (this) {
      if (root == null) {
        return;
      }

      if (path == null) {
        setConfig(null);
        return;
      }

      ConfigNode parent = null;
      // Looks up the parent without creating it; for a one-element path this is the root, since
      // depth 0 returns root.
      parent = getNode0(path, path.length - 1, false);

      if (parent == null) {
        return;
      }

      ConfigNode child = parent.getChild(path[path.length - 1]);
      if (child == null) {
        //not containing child with such name
        return;
      }

      // Check if removal possible
      if (path.length > 1) {
        try {
          ConfigNode tmp;
          tmp = (ConfigNode)parent.clone(); // this node will not be changed if removed from parent
          tmp.removeChild(child); // remove child from cloned parent to send it for validation
          // The parent's path is two shorter than the child's; for example, {"a","b","c"}
          // validates the clone of "b" at {"a"}.
          String[] tPath = new String[path.length - 2];
          System.arraycopy(path, 0, tPath, 0, path.length - 2);
          // A CftException from validate propagates before removeChild, so a refused removal
          // leaves the tree unchanged.
          validate(tPath, tmp);
        } catch (CloneNotSupportedException e) {
          if (logger.isErrorEnabled()) {
            logger.error("Invalid node!", e);
          }
        }
      }
      // remove configuration from parent
      parent.removeChild(child);
    }

    // Runs outside the lock so that listener code does not execute while this monitor is held.
    configurationUpdated0(path, CONFIG_REMOVE);
  }

  /**
   * Sets a property to the node specified by the path. If value is null the
   * property will be removed. If there is property with such name it
   * will be overridden.
   * @param path - the path to configuration node in the configuration tree that
   * will hold the property.
   * @param name - the property name.
   * @param value - the property value. If value is null the property is removed
   * from the node specified by path.
   * @throws CftException  if node is invalid or missing.
   * @throws IllegalArgumentException - if value of unsupported type is
   * specified to be set to the config.
   */
  public void setProperty(String[] path, String name, Object value) throws CftException {
    ConfigNode node = null;
    synchronized (this) {
      // A null value means removal; a missing node is silently ignored, unlike the set branch,
      // which throws.
      if (value == null) {

        node = getNode(path);
        if (node == null) {
          // treat as no such node
          return;
        }
        ConfigNode cn = null;
        try {
          // The change is first tried on a clone so that validate can refuse it before the live
          // node is touched.
          cn = (ConfigNode)node.clone();
          cn.removeProperty(name);
          String[] tPath = null;
          // Only nodes below a root child are validated; for one-element or null paths, validate
          // is skipped.
          if (path != null && path.length > 1) {
            tPath = new String[path.length - 1];
            System.arraycopy(path, 0, tPath, 0, path.length - 1);
            validate(tPath, cn);
          }
        } catch (CloneNotSupportedException e) {
          if (logger.isErrorEnabled()) {
            logger.error("Invalid Node!" + cn, e);
          }
        }
        node.removeProperty(name);
      } else {

        // Check if node available
        node = getNode(path);
        if (node == null) {
          throw new CftException(getType(), path, "The ConfigNode specified by path is not available! ",
              name, value.toString());
        }
        // Values the shared factory cannot name a config type for are refused before the tree
        // changes.
        if (ImportExportUtil.getObjectFactory().getConfigTypeName(value) == null) {
          throw new IllegalArgumentException("Unsupported ConfigNode value: " + value);
        }

        ConfigNode cn = null;
        try {
          cn = (ConfigNode)node.clone();
          cn.setProperty(name, value);
          String[] tPath = null;
          if (path != null && path.length > 1) {
            tPath = new String[path.length - 1];
            System.arraycopy(path, 0, tPath, 0, path.length - 1);
            validate(tPath, cn);
          }
        } catch (CloneNotSupportedException e) {
          if (logger.isErrorEnabled()) {
            logger.error("Invalide node" + cn, e);
          }
        }

        //property can be replaced only if is valid
        node.setProperty(name, value);
      }
    }

    configurationUpdated0(path, CONFIG_UPDATE);
  }

  /**
   * Gets the property of the configuration node specified by path.
   * @param path - the path to the configuration node.
   * @param key - the key of the property.
   * @return the value of the property.
   * @throws CftException - if there is no configuration node specified by path.
   */
  public synchronized Object getProperty(String[] path, String key) throws CftException {
    ConfigNode node = getNode(path);
    if (node == null) {
      throw new CftException(getType(), path, "The ConfigNode specified by path is not available! ", key,
          null);
    }
    Object prop = node.getProperty(key);
    return prop;
  }

  /**
   * Removes the property of the node specified by tree.
   * @param tree - the path to the configuration node in the configuration tree
   * that holds the property.
   * @param key - the name of the property to be removed.
   * @throws CftException - if the removal is not valid.
   */
  public void removeProperty(String[] tree, String key) throws CftException {
    setProperty(tree, key, null);
  }

  /**
   * Notifies <code>configurationUpdated</code> about a change of the configuration tree - node added to or removed
   * from the tree, some node property is changed. Any error thrown by the notification is logged.
   * @param changedTree the path to the changed subtree.
   * @param event - the type of the event: CONFIG_SET, CONFIG_REMOVE or CONFIG_UPDATE.
   */
  protected void configurationUpdated0(String[] changedTree, int event) {
    try {
      // Any Throwable from a listener is logged and swallowed, so it cannot undo or abort an
      // update that has already been applied.
      configurationUpdated(changedTree, event);
    } catch (Throwable e) {
      if (logger.isErrorEnabled()) {
        logger.error("FAILED configurationUpdated(): " + e.getMessage(), e);
      }
    }
  }

  /**
   * Creates this configurable <code>root</code> node.
   */
  protected void createRoot() {
    root = new ConfigNode();
  }

  protected synchronized ConfigNode getNode(String[] tree) {
    if (tree == null) {
      return root;
    }
    return getNode0(tree, tree.length, false);
  }

  /**
   * Gets the configuration node specified by the first <code>depth</code> elements of tree. If
   * <code>create</code> is true, missing nodes (and the root) are created, otherwise null is returned.
   * @param tree - the path to the configuration node in the configuration tree.
   * @return the configuration node specified by tree.
   */
  protected synchronized ConfigNode getNode0(String[] tree, int depth, boolean create) {
    // Without create, an absent root yields null even for depth 0, rather than a root being
    // created.
    if (root == null) {
      if (!create) {
        return null;
      }
      createRoot();
    }

    ConfigNode config = root;
    ConfigNode child = null;
    // Only the first depth elements are used, so callers can look up an ancestor; depth must not
    // exceed tree.length.
    for (int i = 0; i < depth; i++) {
      //creating (if missing) the given subtree...
      child = config.getChild(tree[i]);
      if (child == null) {
        if (!create) {
          return null;
        }
        child = new ConfigNode();
        child.setName(tree[i]);
        config.addChild(child);
      }
      config = child;
    }
    return config;
  }

}
