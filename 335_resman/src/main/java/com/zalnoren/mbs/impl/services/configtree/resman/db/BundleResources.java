package com.zalnoren.mbs.impl.services.configtree.resman.db;

import java.util.HashMap;

/**
 * Container for ConfigTree resources for a particular bundle.
 * 
 * @see #bundleResources
 * @see TypeResources
 * @see ConfigurationResource
 */
public class BundleResources {
  
  /**
   * A map type resources for a particular bundle to which the resources belong.
   * Keys of the map are the configuration types.
   * @see TypeResources
   */
  private final HashMap bundleResources;

  /**
   * Constructs resources container for a particular bundle
   * using initial capacity count of these resources.
   * @param size initial number of resources for the bundle
   */
  public BundleResources(int size) {
    // Load factor 1 means size entries fit without rehashing; zero or negative sizes fall back to
    // a capacity of 2.
    bundleResources = size > 0 ? new HashMap(size, 1f) : new HashMap(2, 1f);
  }

  /**
   * Returns configuration type to resources map.
   * @return container for all resources bound to a particular bundle.
   */
  public HashMap getBundleResources() {
    return bundleResources;
  }

  /**
   * Current size of this bundle resources storage.
   * @return size of the storage, i.e. number of configuration types.
   */
  public int size() {
    // The field is final and never null after construction, so this always returns the map's size.
    return bundleResources == null ? 0 : bundleResources.size();
  }

  /**
   * Adds resource type resources for a particular bundle type.
   * @param resource ConfigurationResource resources container to be added to the storage.
   * @throws NullPointerException if resource is null
   */
  public void add(TypeResources resource) {
    String type = resource.getConfigType();
    // A second TypeResources with the same config type replaces the first.
    bundleResources.put(type, resource);
  }

  /**
   * Returns resources of the required type bound to this bundle.
   * @param configType type of resources requested from storage.
   * @return TypeResources resources of the required type bound to the bundle.
   *  null if there are not resources of such type bound to the bundle.
   */
  public TypeResources getConfigTypeResources(String configType) {
    return (TypeResources)bundleResources.get(configType);
  }

  /**
   * Bind resource for particular bundle.
   * @param resource ConfigurationResource resource. Resources type
   * defines bundle type and resource belongs to.
   * @throws NullPointerException in case resource is null
   */
  public void add(ConfigurationResource resource) {
    String type = resource.getType();
    TypeResources typeResources  = (TypeResources)bundleResources.get(type);
    if(typeResources == null) {
      // Created non-loading so it has its own empty list ready for add().
      typeResources = new TypeResources(type, false);
      bundleResources.put(type, typeResources);
    }
    typeResources.add(resource);
  }

  /**
   * Removes resources for a bundle type.
   * @param configType removed resource type.
   */
  public void remove(String configType) {
    bundleResources.remove(configType);
  }
}
