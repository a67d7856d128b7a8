/*
 * Carries a subscription template's id, name, description, country, factory, subscription type and
 * energy type. These are set once in the @Constructor form and read through seven annotated
 * getters; there are no setters. The property name constants are public, so other code can refer
 * to the same names.
 */
package com.welvera.domovea.measures.configuration;

import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.SubscriptionType;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

public class SubscriptionTemplateBean
{
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_FACTORY = "factory";
    public static final String PROPERTY_COUNTRY = "country";
    public static final String PROPERTY_SUBSCRIPTION_TYPE = "subscriptionType";
    /**
     * Referenced as PROPERTY_ENREGY_TYPE, with the value energyType, by both the constructor list
     * and getEnergyType.
     */
    public static final String PROPERTY_ENREGY_TYPE = "energyType";

    private String id;
    private String name;
    private String description;
    private String country;
    private String factory;
    private SubscriptionType subscriptionType;
    private EnergyType energyType;

    /**
     * @param id
     * @param name
     * @param description
     * @param country
     * @param factory
     * @param subscriptionType
     * @param energyType
     */
    @Constructor(
    {
            // The names follow the parameter order, with country before factory even though the
            // constants declare factory first.
            PROPERTY_ID, PROPERTY_NAME, PROPERTY_DESCRIPTION, PROPERTY_COUNTRY, PROPERTY_FACTORY,
            PROPERTY_SUBSCRIPTION_TYPE, PROPERTY_ENREGY_TYPE
    })
    public SubscriptionTemplateBean(String id, String name, String description, String country, String factory,
            SubscriptionType subscriptionType, EnergyType energyType)
    {
        // Values are stored as given, nulls included.
        this.id = id;
        this.name = name;
        this.description = description;
        // The assignment order differs from the parameter order, but each value lands in its own
        // field.
        this.subscriptionType = subscriptionType;
        this.energyType = energyType;
        this.country = country;
        this.factory = factory;
    }

    /**
     * Each getter carries both its property name and a description text.
     */
    @Getter(value = PROPERTY_ID)
    @Description("Get subscription template id")
    public String getId()
    {
        return id;
    }

    @Getter(value = PROPERTY_NAME)
    @Description("Get subscription template name")
    public String getName()
    {
        return name;
    }

    @Getter(value = PROPERTY_DESCRIPTION)
    @Description("Get subscription template description")
    public String getDescription()
    {
        return description;
    }

    @Getter(value = PROPERTY_FACTORY)
    @Description("Get subscription template factory")
    public String getFactory()
    {
        return factory;
    }

    @Getter(value = PROPERTY_COUNTRY)
    @Description("Get subscription template country")
    public String getCountry()
    {
        return country;
    }

    @Getter(value = PROPERTY_SUBSCRIPTION_TYPE)
    @Description("Get subscription template subscription type")
    public SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    @Getter(value = PROPERTY_ENREGY_TYPE)
    @Description("Get subscription template energy type")
    public EnergyType getEnergyType()
    {
        return energyType;
    }


}
