package com.welvera.domovea.system.application.services;

import java.util.Set;

/**
 * The contract to implement to listen to domovea factory.
 */
public interface DomoveaFactoryListener {

  /**
   * Add factory uid.
   *
   * @param factoryUid factory uid.
   */
  void addFactoryUid(String factoryUid);

  /**
   * Remove factory uid.
   *
   * @param factoryUid factory uid.
   */
  void removeFactoryUid(String factoryUid);

  /**
   * Get factory uids.
   *
   * @return factory uids.
   */
  Set<String> getFactoryUids();
}
