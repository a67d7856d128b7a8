package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config;

import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.ZigBeeHomeProtocolAdapter;
import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Configurable implementation used to propertly parse and store ZigBee configurations.
 * It is used to propertly manage incoming configuration changes
 * 
 */
public class ZigBeeDeviceConfigurable extends BaseConfigurable {
  public static final String CFT_TYPE = "ZigBeeDeviceConfiguration";

  public static final String FILTER = "Filter";
  public static final String HOME_DEVICE_PROPERTIES = "HomeDeviceProperties";
  public static final String DEVICE_CLASS = "DeviceClass";

  public static final String DEVICE_CLASS_PROPERTY_KEY = "device.class";
  public static final String DEVICE_CLASS_TYPE_PROPERTY_KEY = "device.class.type";
  public static final String FILTER_PROPERTY_KEY = "filter";

  private final Map<String, ZigBeeDeviceConfigurationEntry> deviceConfigurationMap = new Hashtable<>();
  private final Log log;

  private final Object adapterLock = new Object();
  private ZigBeeHomeProtocolAdapter adapter;

  public ZigBeeDeviceConfigurable(final ZigBeeHomeProtocolAdapter adapter, final Log log) {
    super(CFT_TYPE);
    this.adapter = adapter;
    this.log = log;
  }

  /**
   * Set the ZigBee Home Protocol adapter, which is used for communication.
   * 
   * @param adapter
   */
  public void setAdapter(final ZigBeeHomeProtocolAdapter adapter) {
    synchronized (adapterLock) {
      this.adapter = adapter;
    }
  }

  /**
   * Get the currently stored configuration entries.
   * 
   * @return map containing configuration entries
   */
  public Map<String, ZigBeeDeviceConfigurationEntry> getConfigurationEntries() {
    final ConfigNode root = getConfig();
    if (root == null) {
      return null;
    }

    // The map is rebuilt only when its size differs from the number of child nodes, so a changed
    // node with the same child count is not reparsed here. Entries are parsed without notifying
    // the adapter.
    if (root.getChildrenCount() != deviceConfigurationMap.size()) {
      deviceConfigurationMap.clear();
      final Iterator i = root.children().iterator();
      while (i.hasNext()) {
        try {
          final ConfigNode temp = (ConfigNode) i.next();
          processDeviceNode(temp, false);
        } catch (final CftException e) {
          log.error("[ZigBeeDeviceConfigurable] Error while processing the ZigBee Device configurations!", e);
        }
      }
    }

    return deviceConfigurationMap;
  }

  /**
   * Overridden method of {@link BaseConfigurable#setConfig(String[], ConfigNode)} which, when a root node is set
   * over an existing configuration, sets each of its children separately
   * 
   * @param parentTree the path to parent node
   * @param childNode the new node
   */
  public Status setConfig(String[] parentTree, ConfigNode childNode) {

    Status status = null;

    // When a whole root is set over an existing configuration, each child is set as its own
    // top-level node, stopping at the first status code other than 1.
    if (parentTree == null && childNode != null && this.getConfig() != null) {
      Iterator it = childNode.children().iterator();
      while (it.hasNext()) {
        childNode = (ConfigNode) it.next();
        parentTree = new String[0];
        status = superSetConfig(parentTree, childNode);
        if (status.getStatusCode() != 1) {
          return status;
        }
      }
    }

    // Reached when the root case did not apply or the new root had no children; in the latter case
    // the call is made with the original arguments.
    if (status == null) {
      status = superSetConfig(parentTree, childNode);
    }
    return status;
  }

  /**
   * Delegates to super setConfig(String[], ConfigNode), stores the result and notifies the adapter of changes.
   * 
   * @param pathToParentNode
   * @param newNode
   */
  private Status superSetConfig(final String[] pathToParentNode, final ConfigNode newNode) {
    String[] subPath = null;
    if ((pathToParentNode != null) && (newNode != null)) {
      subPath = new String[] { newNode.getName() };
    }
    final String[] path = ConfigUtils.combineTree(pathToParentNode, subPath);

    Status status;
    ConfigNode oldCN = null;

    boolean isChange = false;
    synchronized (this) {
      // The old node is read before the change, under the same lock, so that it reflects the state
      // the update replaces.
      oldCN = pathToParentNode == null ? this.getConfig() : this.getConfig(path);
      try {
        status = super.setConfig(pathToParentNode, newNode);

        // A status code of 0 means failure; any other code is taken as accepted and the node is
        // persisted.
        if (status.getStatusCode() != 0) {
          // special case for setting root node
          if (pathToParentNode == null) {
            this.save(null, newNode);
            isChange = true;
          } else if (null != newNode) {
            this.replace(pathToParentNode, newNode);
            isChange = true;
          }
        }
      } catch (final CftException e) {
        log.error("[ZigBeeDeviceConfigurable] Error while setting config node " + newNode, e);

        status = Status.createStatus(0, getType());
        status.addError(new CftError(e, 109));
      }
    }

    // Adapter notification runs outside the synchronized block, so a slow adapter does not hold
    // this object's lock.
    try {
      if (isChange) {
        // update settings for the zigbee adapter
        if (oldCN != null) {
          configurationUpdatedZB(path, 1);
        }
        configurationUpdatedZB(path, 0);
      }
    } catch (final CftException cftExc) {
      log.error("[ZigBeeDeviceConfigurable] Error while updating configuration of config node " + newNode, cftExc);

      // A successful status is replaced by a failed one so that the added error is reported with a
      // failing code.
      if (status.getStatusCode() != 0) {
        status = Status.createStatus(0, getType());
      }
      status.addError(new CftError(cftExc, 109));
    }
    return status;
  }

  /**
   * Process the updated configuration.
   * 
   * @param path the path pointing to the updated node
   * @param flag the changes flag
   * @throws CftException if an error occurs while updating the configuration
   */
  private void configurationUpdatedZB(final String[] path, final int flag) throws CftException {
    switch (flag) {
    case 1:
      // currently ignored
      break;
    case 0:
    case 2:
      final ConfigNode root = getConfig(path);
      if (root == null) {
        return;
      }

      // An empty or null path means the root of this configurable. It is either the typed root
      // holding several device nodes or a single device node.
      if (path == null || path.length == 0) {
        // we are processing the root node of this Configurable
        if (CFT_TYPE.equals(root.getName())) {
          // set of device configurations
          final Iterator i = root.children().iterator();
          while (i.hasNext()) {
            final ConfigNode deviceNode = (ConfigNode) i.next();
            processDeviceNode(deviceNode, true);
          }
        } else {
          // single device node only
          processDeviceNode(root, true);
        }
      } else {
        // in this case the path should point to the device node
        processDeviceNode(getConfig(new String[] { path[0] }), true);
      }
      break;
    default:
      throw new IllegalArgumentException("Unknwon flag " + flag);
    }
  }

  /**
   * Simply creates ZigBeeDeviceConfigurationEntry entries and populates the map, which holds all configuration entries
   * 
   * @param deviceNode the device node
   * @param configurationUpdated whether the configuration of the adapter should be triggered or not
   * @throws CftException whether a {@link CftException} occurs
   */
  private void processDeviceNode(final ConfigNode deviceNode, final boolean configurationUpdated) throws CftException {
    if (deviceNode == null) {
      // no device configuration is available
      return;
    }

    // A node with the same name replaces the earlier entry in the map.
    final ZigBeeDeviceConfigurationEntry zbEntry = new ZigBeeDeviceConfigurationEntry(deviceNode);
    deviceConfigurationMap.put(zbEntry.getName(), zbEntry);

    // The adapter is read under its lock so that a concurrent setAdapter cannot swap it during the
    // call.
    synchronized (adapterLock) {
      if (configurationUpdated && adapter != null) {
        adapter.processZigBeeConfiguration(zbEntry);
      }
    }
  }

  public void dispose() {
    deviceConfigurationMap.clear();
    super.dispose();
  }

  protected void validate(final String[] path, final ConfigNode node) throws CftException {
    // Only top-level sets are validated; nodes set at deeper paths are not checked here.
    if (path == null || path.length == 0) {
      // we are on the root or device configuration nodes
      validateDeviceNode(null, node);
    }
  }

  private void validateDeviceNode(String[] path, final ConfigNode deviceNode) throws CftException {
    final Iterator children = deviceNode.children().iterator();
    while (children.hasNext()) {
      final ConfigNode child = (ConfigNode) children.next();
      if (FILTER.equals(child.getName())) {
        // filter node
        validateFilter(extendPath(path, deviceNode), child);
      } else if (HOME_DEVICE_PROPERTIES.equals(child.getName())) {
        // HomeDeviceProperties node
        validateHomeDeviceProperties(extendPath(path, deviceNode), child);
      } else if (child.getName().startsWith(DEVICE_CLASS)) {
        // DeviceClass node
        validateDeviceClass(extendPath(path, deviceNode), child);
      } else {
        path = extendPath(path, deviceNode);
        throw new CftException(CFT_TYPE, path, "Unsupported child of " + deviceNode.getName() + ": " + child.getName()
            + ". " + "Supported sub nodes are: " + FILTER + ", " + HOME_DEVICE_PROPERTIES + " and " + DEVICE_CLASS,
            null, null);
      }
    }
  }

  /**
   * Expects the set to hold Map.Entry items with String keys. Keys are trimmed, and blank keys are
   * skipped.
   */
  public static void copyInto(final Set src, final Map dest) {
    final Iterator it = src.iterator();
    while (it.hasNext()) {
      final Map.Entry entry = (Map.Entry) it.next();
      final String propertyName = (String) entry.getKey();
      final String propertyNameTrim = propertyName.trim();
      if (propertyNameTrim.length() == 0) {
        continue;
      }

      final Object value = entry.getValue();
      dest.put(propertyNameTrim, value);
    }
  }

  /**
   * Returns a new array one longer than the given path, ending with the node's name. A null path
   * gives a one-element array, for example {"a"} plus node "b" gives {"a","b"}.
   */
  public static String[] extendPath(final String[] path, final ConfigNode node) {
    String[] path1 = null;

    if (path != null) {
      path1 = new String[path.length + 1];
      System.arraycopy(path, 0, path1, 0, path.length);
    } else {
      path1 = new String[1];
    }
    path1[path1.length - 1] = node.getName();

    return path1;
  }

  private void validateDeviceClass(final String[] path, final ConfigNode node) throws CftException {
    final String deviceClass = (String) node.getProperty(DEVICE_CLASS_PROPERTY_KEY);
    if (deviceClass == null) {
      throw new CftException(CFT_TYPE, extendPath(path, node), "Expected property " + DEVICE_CLASS_PROPERTY_KEY,
          DEVICE_CLASS_PROPERTY_KEY, deviceClass);
    }

    final Iterator i = node.children().iterator();
    // A device class node must have at least one child configuration.
    if (!i.hasNext()) {
      throw new CftException(CFT_TYPE, extendPath(path, node), "Expected at least one device class configuration of "
          + node.getName(), null, null);
    }

    while (i.hasNext()) {
      final ConfigNode dcConfig = (ConfigNode) i.next();
      if (dcConfig.getName() == null) {
        final String[] path1 = extendPath(path, node);
        throw new CftException(CFT_TYPE, extendPath(path1, dcConfig), "Missing node name!", null, null);
      }
      if (!dcConfig.hasProperties()) {
        final String[] path1 = extendPath(path, node);
        throw new CftException(CFT_TYPE, extendPath(path1, dcConfig), "Properties are expected!", null, null);
      }

      if (!dcConfig.children().isEmpty()) {
        final String[] path1 = extendPath(path, node);
        throw new CftException(CFT_TYPE, extendPath(path1, dcConfig), "Subnodes are not expected!", null, null);
      }
    }
  }

  private void validateHomeDeviceProperties(final String[] path, final ConfigNode node) throws CftException {
    final Iterator i = node.children().iterator();
    if (i.hasNext()) {
      throw new CftException(CFT_TYPE, extendPath(path, node),
          "No children of the " + HOME_DEVICE_PROPERTIES + " node are expected!", null, null);
    }
  }

  private void validateFilter(final String[] path, final ConfigNode node) throws CftException {
    final Iterator i = node.children().iterator();
    if (i.hasNext()) {
      throw new CftException(CFT_TYPE, extendPath(path, node), "No children of the " + FILTER + " node are expected!",
          null, null);
    }

    final String filterProperty = (String) node.getProperty(FILTER_PROPERTY_KEY);
    if (filterProperty != null) {
      final Set entries = node.entries();
      // An explicit filter property must be the only property of the node.
      if (entries.size() > 1) {
        throw new CftException(CFT_TYPE, path, "Filter node has filter property! No other properties are allowed",
            null, null);
      }
    }

    // The filter is built here only so that syntax errors are reported during validation; the
    // result is discarded.
    ZigBeeDeviceConfigurationEntry.buildFilter(path, node);
  }
}
