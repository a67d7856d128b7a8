/*
 * Holds shared string constants naming the persistence service type, its config tree and caching
 * services, and the Last-Modified key.
 */
package com.hg.osgi.fwk.persistence.service;

public class PersistenceConstants {
  public static final String SERVICE_TYPE = "Persistence";
  
  public static final String CONFIG_TREE_SERVICE = "ConfigTreeService";
  
  public static final String CACHING_SERVICE = "CachingService";
  
  public static final String LAST_MODIFIED = "Last-Modified";

  private PersistenceConstants() {
    
  }
  
}
