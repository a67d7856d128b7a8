package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * This class represents the configuration for one device.
 * Contains a mapping of each device class configuration (see {@link DeviceClassConfigurationSet})
 * 
 */
public class ZigBeeDeviceConfigurationEntry {
  private Filter filter;
  private Map<String, Object> homeDeviceProps;
  private Map<String, DeviceClassConfigurationSet> dcConfigMap;

  private final String name;

  /**
   * Creates a ZigBeeDeviceConfigurationEntry based on the provided device ConfigNode.
   * 
   * @param node the configuration node of the device
   * @throws CftException if an error occur while parsing the node
   */
  public ZigBeeDeviceConfigurationEntry(final ConfigNode node) throws CftException {
    this.name = node.getName();

    final Iterator i = node.children().iterator();

    while (i.hasNext()) {
      final ConfigNode next = (ConfigNode) i.next();
      final String nodeName = next.getName();
      // Child names are matched the same way as in validation. Other names are silently ignored
      // here.
      if (nodeName.equals(ZigBeeDeviceConfigurable.FILTER)) {
        // This path is used only in error messages from buildFilter.
        final String[] path = new String[] { ZigBeeDeviceConfigurable.CFT_TYPE, node.getName(), next.getName() };
        this.filter = buildFilter(path, next);
      } else if (nodeName.equals(ZigBeeDeviceConfigurable.HOME_DEVICE_PROPERTIES)) {
        homeDeviceProps = new HashMap();
        ZigBeeDeviceConfigurable.copyInto(next.entries(), homeDeviceProps);
      } else if (nodeName.startsWith(ZigBeeDeviceConfigurable.DEVICE_CLASS)) {
        final DeviceClassConfigurationSet dcSet = new DeviceClassConfigurationSet(new String[] {
            ZigBeeDeviceConfigurable.CFT_TYPE, node.getName() }, next);
        if (dcConfigMap == null) {
          dcConfigMap = new HashMap();
        }
        dcConfigMap.put(dcSet.getName(), dcSet);
      }
    }
  }

  /**
   * Get the name of this configuration node.
   * 
   * @return name of this configuration
   */
  public String getName() {
    return this.name;
  }

  /**
   * Create a filter based on a the provided ConfigNode
   * 
   * @param path path to the current node
   * @param node current node
   * @return filter based on the provided node
   * @throws CftException whether the filter cannot be build
   */
  public static final Filter buildFilter(final String[] path, final ConfigNode node) throws CftException {
    // The explicit "filter" property takes precedence. Without it, every property becomes an
    // equality term joined by AND, for example a=1 and b=x give "(&(a=1)(b=x))".
    String filterStr = (String) node.getProperty(ZigBeeDeviceConfigurable.FILTER_PROPERTY_KEY);
    if (filterStr == null) {
      final Iterator i = node.entries().iterator();
      StringBuilder sb = null;
      while (i.hasNext()) {
        if (sb == null) {
          sb = new StringBuilder();
          sb.append('(').append('&');
        }
        final Map.Entry entry = (Map.Entry) i.next();
        final String key = ((String) entry.getKey()).trim();

        if (key.length() == 0) {
          // Blank keys are rejected, unlike copyInto, which skips them.
          throw new CftException(ZigBeeDeviceConfigurable.CFT_TYPE, path, "Empty key of Filter property!", null, null);
        }

        sb.append('(');
        sb.append(key);
        sb.append('=');
        sb.append(escape((String) entry.getValue()));
        sb.append(')');
      }

      // A node with no properties gives no filter, and the method returns null.
      if (sb != null) {
        sb.append(')');

        filterStr = sb.toString();
      }
    }

    if (filterStr != null) {
      try {
        return FrameworkUtil.createFilter(filterStr);
      } catch (final InvalidSyntaxException e) {
        throw new CftException(ZigBeeDeviceConfigurable.CFT_TYPE, path,
            "InvalidSyntaxException while building filter: " + filterStr, null, null);
      }
    }

    return null;
  }

  /**
   * Only '*', '(' and ')' get a preceding backslash; a backslash in the value is left as it is.
   * For example "a*b" becomes "a\*b". The value must not be null.
   */
  private static final String escape(final String filterValue) {
    int lastIndex = 0;
    StringBuilder sb = null;
    for (int i = 0; i < filterValue.length(); i++) {
      final char ch = filterValue.charAt(i);
      if (ch == '*' || ch == '(' || ch == ')') {
        if (sb == null) {
          sb = new StringBuilder();
        }
        sb.append(filterValue.substring(lastIndex, i));
        sb.append('\\').append(ch);
        lastIndex = i + 1;
      }
    }

    if (sb != null) {
      // Appends whatever follows the last escaped character. lastIndex is always above 0 once sb
      // exists, so this branch is always taken here.
      if (lastIndex > 0) {
        sb.append(filterValue.substring(lastIndex, filterValue.length()));
      }
      return sb.toString();
    }

    return filterValue;
  }

  /**
   * Get the filter which filters the device.
   * 
   * @return filter based on the device configuration
   */
  public Filter getFilter() {
    return this.filter;
  }

  /**
   * Get the properties which should be set to the actual device's service.
   * 
   * @return map containing the home device properties
   */
  public Map<String, Object> getHomeDeviceProperties() {
    return this.homeDeviceProps;
  }

  /**
   * Get all the defined {@link DeviceClassConfigurationSet} for this device.
   * 
   * @return set of device class configuration sets
   */
  public Collection<DeviceClassConfigurationSet> getDeviceClassConfigurationSets() {
    if (dcConfigMap == null) {
      return null;
    }

    return dcConfigMap.values();
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(ZigBeeDeviceConfigurationEntry.class.getSimpleName()).append(": ");
    sb.append('\n');
    // name
    sb.append('\t');
    sb.append("Name: ");
    sb.append(this.getName());
    sb.append('\n');
    // filter
    sb.append('\t');
    sb.append("Filter: ");
    sb.append(this.getFilter());
    sb.append('\n');
    // home device properties
    sb.append('\t');
    sb.append("HomeDeviceProperties: ");
    sb.append(this.getHomeDeviceProperties());
    sb.append('\n');
    // device class configuration sets
    final Collection<DeviceClassConfigurationSet> dcConfigs = this.getDeviceClassConfigurationSets();
    if (dcConfigs != null) {
      final Iterator sets = dcConfigs.iterator();
      while (sets.hasNext()) {
        sb.append(sets.next());
        sb.append('\n');
      }
    }

    return sb.toString();
  }
}
