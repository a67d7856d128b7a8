package com.zalnoren.mbs.impl.services.configtree.resman.db;

import java.util.ArrayList;
import java.util.List;

/**
 * ConfigurationResource resources of the same type.
 * @see ConfigurationResource
 * @see #typeBundleResources
 */
public class TypeResources {

  /**
   * The configuration type of the resources.
   * @see ConfigurationResource
   */
  private final String configType;

  /**
   * List of ConfigurationResource objects with the same resource
   * type. Resources are ordered as they are serialized.
   * @see #add(ConfigurationResource)
   * @see ConfigurationResource
   */
  private List typeBundleResources;

  /**
   * Constructs a container for resources of a particular type.
   * @param configType configuration type of added resources.
   * @param isLoading flag shows whether the resources are loaded from the DB;
   *  in that case the list is set later by setConfigResources
   */
  public TypeResources(String configType, boolean isLoading) {
    this.configType = configType;
    // When loading the list stays null until setConfigResources; add() or size() before that
    // throws NullPointerException.
    typeBundleResources = isLoading ? null: new ArrayList(3);
  }

  public String getConfigType() {
    return configType;
  }
  
  /**
   * Adds a resource to the storage keeping the order of adding.
   * @param resource ConfigurationResource resource to add to the storage.
   */
  public void add(ConfigurationResource resource) {
    typeBundleResources.add(resource);
  }

  /**
   * Sets bundle configuration resources list.
   * @param resources the loaded resources
   */
  public void setConfigResources(List resources) {
    // The given list is kept, not copied, so later changes through either reference are shared.
    typeBundleResources = resources;
  }
  /**
   * Gets resource with specified index.
   * @param index resource index.
   * @return ConfigurationResource resource with index.
   * @throws IndexOutOfBoundsException if index is negative or
   *    index >= number of resources contained in the storage.
   */
  public ConfigurationResource get(int index) {
    return (ConfigurationResource)typeBundleResources.get(index);
  }

  /**
   * Removes resource with index.
   * @param index resource with index.
   * @throws IndexOutOfBoundsException if index is negative or
   *    index >= number of resources contained in the storage.
   */
  public void remove(int index) {
    typeBundleResources.remove(index);
  }

  /**
   * Returns the size of the storage.
   * @return number of resources contained in the storage.
   */
  public int size() {
    return typeBundleResources.size();
  }
}
