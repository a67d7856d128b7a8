/*
 * Describes one subscription: its identity, country, factory, energy and subscription kinds, the
 * tariffs it offers, and the properties used to create it.
 */
package com.welvera.domovea.measures.configuration.xml;

import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.SubscriptionType;

import java.util.List;
import java.util.Map;

public interface SubscriptionConfiguration {
    
    String getId();
    
    String getName();
    
    String getCountry();
    
    String getFactory();
    
    String getDescription();

    EnergyType getEnergyType();

    SubscriptionType getSubscriptionType();
    
    List<TariffConfiguration> getTariffs();
    
    Map<String, String> getSubscriptionCreateProperties();
}
