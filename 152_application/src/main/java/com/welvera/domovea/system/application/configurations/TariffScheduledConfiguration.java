/*
 * Holds one integer limit set by the constructor and read through its getter; DomoveaService
 * returns it from getTariffScheduledConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class TariffScheduledConfiguration {
  /**
   * Own value, separate from the same-named fields in HomeStatusConfiguration and
   * SequenceConfiguration.
   */
  private int maximumNumberTriggerDescriptors;

  @Constructor("maximumNumberTriggerDescriptors")
  public TariffScheduledConfiguration(int maximumNumberTriggerDescriptors) {
    this.maximumNumberTriggerDescriptors = maximumNumberTriggerDescriptors;
  }

  /**
   * @return the maximumNumberTriggerDescriptors
   */
  public int getMaximumNumberTriggerDescriptors() {
    return maximumNumberTriggerDescriptors;
  }
}
