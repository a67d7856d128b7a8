/*
 * Supplies two configuration lists: measures grouped by device type, and subscriptions.
 */
package com.welvera.domovea.measures.configuration.xml;

import java.util.List;

public interface MeasuresConfigurationExtender {
    
    List<MeasuresDeviceConfiguration> getMeasuresDeviceConfiguration();
    
    List<SubscriptionConfiguration> getSubscriptionsConfiguration();

}
