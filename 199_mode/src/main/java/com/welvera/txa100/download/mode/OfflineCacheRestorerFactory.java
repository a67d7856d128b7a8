package com.welvera.txa100.download.mode;

import com.hg.osgi.fwk.services.caching.EntityRestorer;

import java.util.Collection;

/**
 * Declare a bean factory for the OfflineCacheRestorers implementing the caching mechanism.
 */
public interface OfflineCacheRestorerFactory {

  /**
   * Returns the entity restorers.
   * 
   * @return the cache restorers
   */
  Collection<EntityRestorer> getEntityRestorers();
}
