/*
 * Wraps a single integer limit set by the constructor and returned by its getter; DomoveaService
 * provides it through getNotificationConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class NotificationConfiguration {
  private int maximumHistoricalNotification;

  /**
   * Value is stored as passed; no check rejects zero or negative numbers.
   */
  @Constructor("maximumHistoricalNotification")
  public NotificationConfiguration(int maximumHistoricalNotification) {
    this.maximumHistoricalNotification = maximumHistoricalNotification;
  }

  /**
   * @return the maximumHistoricalNotification
   */
  public int getMaximumHistoricalNotification() {
    return maximumHistoricalNotification;
  }
}
