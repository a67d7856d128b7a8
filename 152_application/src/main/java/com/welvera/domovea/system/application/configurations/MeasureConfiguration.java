/*
 * Bundles four integer limits for measures, tariffs and subscriptions, each written once by the
 * constructor and only read afterwards; DomoveaService returns it from getMeasureConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class MeasureConfiguration {
  private int maxItemsPerRequest;
  private int maxNumberOfMeasures;
  private int maxTariffPerSubscription;
  private int maxNumberOfSubscriptions;

  /**
   * Names appear in parameter order; because all four parameters are int, a call that swaps
   * maxTariffPerSubscription and maxNumberOfSubscriptions still compiles, so match positions
   * against this list.
   */
  @Constructor({
          "maxItemsPerRequest",
          "maxNumberOfMeasures",
          "maxTariffPerSubscription",
          "maxNumberOfSubscriptions"
  })
  public MeasureConfiguration(
          int maxItemsPerRequest,
          int maxNumberOfMeasures,
          int maxTariffPerSubscription,
          int maxNumberOfSubscriptions) {
    this.maxItemsPerRequest = maxItemsPerRequest;
    this.maxNumberOfMeasures = maxNumberOfMeasures;
    this.maxTariffPerSubscription = maxTariffPerSubscription;
    this.maxNumberOfSubscriptions = maxNumberOfSubscriptions;
  }

  public int getMaxItemsPerRequest() {
    return maxItemsPerRequest;
  }

  public int getMaxNumberOfMeasures() {
    return maxNumberOfMeasures;
  }

  public int getMaxTariffPerSubscription() {
    return maxTariffPerSubscription;
  }

  public int getMaxNumberOfSubscriptions() {
    return maxNumberOfSubscriptions;
  }
}
