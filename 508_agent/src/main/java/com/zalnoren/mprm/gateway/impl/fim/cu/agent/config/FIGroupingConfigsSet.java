package com.zalnoren.mprm.gateway.impl.fim.cu.agent.config;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp.ObjectClassMTPProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FIGroupingConfigsSet {

  private final Map<String, FIGroupingConfig> groupingConfigs;
  /**
   * Always holds the root and group types first, followed by the CU types of configs that name a
   * parentUID.
   */
  public final String[] parentTypes;
  private final Set<String> parentUIDProperties;
  public final String noParentsFilter;

  public FIGroupingConfigsSet(Set<FIGroupingConfig> configs) {
    // The map is keyed by the CU type derived from each config's object class, so two configs
    // mapping to the same CU type keep only the last one.
    this.groupingConfigs = initGroupingConfigsMap(configs);
    this.parentTypes = getParentTypes(configs);
    this.parentUIDProperties = initParentUIDProperties(configs);
    // Computed from the set built just above, so this call must stay after
    // initParentUIDProperties.
    this.noParentsFilter = initNoParentsFilter(parentUIDProperties);
  }

  /**
   * Checks whether the specified <code>FunctionalItem</code> has parent <code>FunctionalItem</code>
   * that is required for building its parent <code>ControlUnit</code>.
   *
   * @param item the <code>FunctionalItem</code> for which the check should be done
   * @return <code>true</code> if the <code>FunctionalItem</code> has parent <code>FunctionalItem
   *     </code>
   */
  public boolean hasParent(FunctionalItem item) {
    if (parentUIDProperties == null) return false;
    Map<String, ?> attributes = item.getAttributes();
    if (attributes == null) return false;

    // Only the presence of a parent UID attribute is checked, not its value.
    for (String property : parentUIDProperties) if (attributes.containsKey(property)) return true;

    return false;
  }

  /**
   * Determines the object class of the grouping <code>FIGroupingConfig</code> for a <code>
   * ControlUnit</code>.
   *
   * @param parentControlUnitID the id of the <code>ControlUnit</code> for which is needed to find
   *     its grouping <code>FIGroupingConfig</code>
   * @return the object class of the grouping <code>FIGroupingConfig</code>
   */
  public String getGroupingObjectClass(String parentControlUnitID) {
    if (groupingConfigs == null) return null;

    // This is a linear scan; the first config whose group name matches wins.
    for (FIGroupingConfig config : groupingConfigs.values())
      if (parentControlUnitID.equals(config.groupName)) return config.objectClass;

    return null;
  }

  /**
   * Determines the id of the grouping <code>ControlUnit</code> for <code>FolderCU</code>s of the
   * given <code>objectClass</code>.
   *
   * @param objectClass the object class for the <code>FunctionalItem</code>'s for which should be
   *     built the grouping <code>ControlUnit</code>
   * @return the id of the grouping <code>ControlUnit</code>
   */
  public String getGroupingParent(String objectClass) {
    if (groupingConfigs == null) return null;

    for (FIGroupingConfig config : groupingConfigs.values())
      if (objectClass.equals(config.objectClass)) return config.groupName;

    return null;
  }

  /**
   * Gets the property key that denotes the uid of the parent <code>FunctionalItem</code> of <code>
   * FunctionalItem</code>s for the given parentControlUnitType.
   *
   * @param parentControlUnitType the type of the parent <code>ControlUnit</code> of the requested
   *     parent <code>ControlUnit</code>
   * @return the key / or <code>null</code>/ denoting the uid of the parent <code>FunctionalItem
   *     </code>
   */
  public String getParentUIDProperty(String parentControlUnitType) {
    if (groupingConfigs == null) return null;

    // The lookup key is the CU type produced by ObjectClassMTPProvider.getCUType, not the raw
    // object class.
    FIGroupingConfig config = groupingConfigs.get(parentControlUnitType);

    return config != null ? config.parentUID : null;
  }

  // ******************************************************************************************
  // private implementation

  private static Map<String, FIGroupingConfig> initGroupingConfigsMap(
      Set<FIGroupingConfig> groupingConfigs) {
    if (groupingConfigs == null) return null;

    Map<String, FIGroupingConfig> result = new HashMap<String, FIGroupingConfig>();
    for (FIGroupingConfig config : groupingConfigs) {
      String cuType = ObjectClassMTPProvider.getCUType(config.objectClass);

      result.put(cuType, config);
    }

    return result;
  }

  private static String[] getParentTypes(Set<FIGroupingConfig> groupingConfigs) {
    if (groupingConfigs == null)
      return new String[] {"mprm.osgi.fi.root", "mprm.osgi.fim.group"};

    List<String> result = new ArrayList<String>();

    result.add("mprm.osgi.fi.root");
    result.add("mprm.osgi.fim.group");
    for (FIGroupingConfig config : groupingConfigs)
      if (config.parentUID != null) result.add(ObjectClassMTPProvider.getCUType(config.objectClass));

    // The list always holds at least the two fixed types, so in practice null is never returned.
    return result.size() > 0 ? result.toArray(new String[result.size()]) : null;
  }

  private static Set<String> initParentUIDProperties(Set<FIGroupingConfig> configs) {
    if (configs == null) return null;
    Set<String> parentUIDProperties = new HashSet<String>();

    for (FIGroupingConfig config : configs)
      if (config.parentUID != null) parentUIDProperties.add(config.parentUID);

    return parentUIDProperties;
  }

  private static String initNoParentsFilter(Set<String> parentUIDProperties) {
    // Null also stands for no filter when there are no parent UID properties.
    if (parentUIDProperties == null || parentUIDProperties.isEmpty()) return null;

    StringBuilder filter = new StringBuilder("(!(|");

    for (String property : parentUIDProperties)
      filter.append("(").append(property).append("=*)");
    filter.append("))");

    return filter.toString();
  }
}
