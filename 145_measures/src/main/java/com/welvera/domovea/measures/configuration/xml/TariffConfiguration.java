/*
 * Describes one tariff by id, name and cost, plus creation properties built for a given
 * subscription id.
 */
package com.welvera.domovea.measures.configuration.xml;

import java.util.Map;

public interface TariffConfiguration {
    
    Integer getId();
    
    String getName();
    
    Double getCost();
    
    Map<String, String> getTariffCreateProperties(String subscriptionId);
}
