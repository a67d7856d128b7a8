/*
 * Holds two integer limits assigned only in the constructor and returned unchanged by the getters;
 * DomoveaService serves it from getHomeStatusConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class HomeStatusConfiguration {
  private int maximumNumberHomeStatus;
  /**
   * Separate from the same-named field in TariffScheduledConfiguration and SequenceConfiguration;
   * each class carries its own value.
   */
  private int maximumNumberTriggerDescriptors;

  @Constructor({ "maximumNumberHomeStatus", "maximumNumberTriggerDescriptors" })
  public HomeStatusConfiguration(int maximumNumberHomeStatus, int maximumNumberTriggerDescriptors) {
    this.maximumNumberHomeStatus = maximumNumberHomeStatus;
    this.maximumNumberTriggerDescriptors = maximumNumberTriggerDescriptors;
  }

  /**
   * @return the maximumNumberHomeStatus
   */
  public int getMaximumNumberHomeStatus() {
    return maximumNumberHomeStatus;
  }

  /**
   * @return the maximumNumberTriggerDescriptors
   */
  public int getMaximumNumberTriggerDescriptors() {
    return maximumNumberTriggerDescriptors;
  }
}
