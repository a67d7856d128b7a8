package com.zalnoren.mbs.impl.services.fim.db;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility wrapper class to control Database bundle IDs. 
 * 
 */
public class ExternalizableBundleIds implements Externalizable {
  /**
   * Map from bundle ID to the uid of the FunctionalItems registered by this bundle
   */
  private Map<String, List<String>> bundleIds;
  
  public Map<String, List<String>> getBundleIds() {
    return this.bundleIds;
  }
  
  public void setBundleIds(final Map<String, List<String>> bundleIds) {
    this.bundleIds = bundleIds;
  }

  /**
   * Checks out if there is any registered functional item for the given bundle ID.
   * 
   * @param bundleId the unique ID of the bundle
   * 
   * @return whether there is a registered functional item for the given bundle
   */
  public boolean hasFunctionalItems(final String bundleId) {
    if (bundleIds == null || bundleIds.isEmpty()) {
      return false;
    }

    return bundleIds.containsKey(bundleId);
  }
  
  /**
   * Adds the given functional item to the bundle's list functional items.
   * 
   * @param bundleId the unique id of the bundle
   * @param fiUID the functional item parameter
   * 
   * @return whether the functional item has been added
   */
  public boolean addFunctionalItem(final String bundleId, final String fiUID) {
    if (bundleIds == null) {
      // The map starts small with load factor 1 to keep memory low for the usual few bundles.
      bundleIds = new HashMap<>(9, 1f);
    }
    
    List<String> bundleFIs = bundleIds.get(bundleId);
    if (bundleFIs == null) {
      bundleFIs = new ArrayList<>(20);
      bundleIds.put(bundleId, bundleFIs);
    } else if (bundleFIs.contains(fiUID)) {
      return false;
    }
    
    bundleFIs.add(fiUID);
    return true;
  }
  
  /**
   * Removes the functional item from the mapping.
   * 
   * @param bundleId the uint bundle id
   * @param fiUID removed functional item uid
   *
   * @return whether the fi item has been removed
   */
  public boolean removeFunctionalItem(final String bundleId, final String fiUID) {
    if (bundleIds == null) {
      return false;
    }
    
    // A null bundle ID removes the UID only from the first bundle found holding it.
    if (bundleId == null) {
      // without bundle id possible time consuming search for the right bundle(s)
      for (Map.Entry<String, List<String>> nextID : bundleIds.entrySet()) {
        if (remove(nextID.getKey(), nextID.getValue(), fiUID)) {
          return true;
        }
      }
      
      return false;
    }
        
    return remove(bundleId, bundleIds.get(bundleId), fiUID);
  }
  
  private boolean remove(final String bundleId, final List<String> bundleFIs, final String fiUID) {
    if (bundleFIs == null) {
      return false;
    }
    
    boolean removed = bundleFIs.remove(fiUID);
    if (removed && bundleFIs.isEmpty()) {
      // A bundle whose list becomes empty is dropped, so keys always have at least one UID.
      bundleIds.remove(bundleId);
    }
    
    return removed;
  }

  /**
   * Removes the bundle from the mapping.
   * 
   * @param bundleId the removed bundle's id
   * 
   * @return the removed item
   */
  public List<String> removeBundle(final long bundleId) {
    if (bundleIds == null) {
      return null;
    }
    
    return removeBundle(String.valueOf(bundleId));
  }
  
  /**
   * Removes the bundle from the mapping.
   * 
   * @param bundleId the removed bundle's id
   * 
   * @return the removed item
   */
  public List<String> removeBundle(final String bundleId) {
    // This overload does not check for a null map and throws NullPointerException if the mapping
    // was never set; only the long overload guards it.
    return this.bundleIds.remove(bundleId);
  }
  
  /**
   * Deserializes the local state from the given input stream.
   * 
   * @param is the stream to read from
   * @throws Exception if an error occurs
   */
  @Override
  @SuppressWarnings("unchecked")
  public void readObject(final InputStream is) throws Exception {
    // The map is read with no class loader or helper, so only plain string keys and lists are
    // expected.
    bundleIds = (Map<String, List<String>>) StorageUtility.readValue(is, null, null);
  }
  
  /**
   * Serializes the local state to the given output stream.
   * 
   * @param os the stream to write to
   * @throws Exception if an error occurs
   */
  @Override
  public void writeObject(final OutputStream os) throws Exception {
    StorageUtility.writeValue(bundleIds, null, os);
  }
}
