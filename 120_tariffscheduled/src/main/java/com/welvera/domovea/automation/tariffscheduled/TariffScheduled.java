/*
 * Declares the tariff-scheduled item as the item framework sees it. It has four named properties,
 * and each one is bound through its constant to a getter. The two uid properties are also bound to
 * setters. Triggers and rules can only be read through this interface, while the tariff and
 * subscription uids can be read and written. SwaggerReturnTypes repeats each return type so that
 * generic collections keep their element types in the API description.
 */
package com.welvera.domovea.automation.tariffscheduled;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.utils.services.FunctionalItemWithFlags;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;

@Item
@Name("Tariff Scheduled")
@Version("1.2.0")
public interface TariffScheduled extends FunctionalItemWithFlags {

    /**
     * The Getter and Setter annotations below name their properties through these constants, so
     * changing a string renames the exposed property everywhere it is bound.
     */
    @Property
    @Description("Determines the set of triggers defined for this TariffScheduled.")
    public static final String PROPERTY_TRIGGERS = "triggers";

    @Property
    @Description("Determines the set of rules defined by all triggers in this TariffScheduled.")
    public static final String PROPERTY_RULES = "rules";

    /**
     * Declared with access "RWE", unlike triggers and rules, which use the annotation's default
     * access. These are the only two properties that also have setters.
     */
    @Property(access = "RWE")
    @Description("The tariff Uid associated to the TariffScheduled.")
    public static final String PROPERTY_TARIFF_UID = "tariffUid";

    @Property(access = "RWE")
    @Description("The subscription Uid associated to the TariffScheduled.")
    public static final String PROPERTY_SUBSCRIPTION_UID = "subscriptionUid";


    /**
     * Both Collection and its element type are listed, since the generic parameter is not visible
     * from the return class alone.
     */
    @Getter(PROPERTY_TRIGGERS)
    @SwaggerReturnTypes({ Collection.class, TriggerDescriptor.class })
    public Collection< TriggerDescriptor > getTriggers();

    @Getter(PROPERTY_RULES)
    @SwaggerReturnTypes({ List.class, String.class })
    public List<String> getRules();

    @Getter(PROPERTY_TARIFF_UID)
    @SwaggerReturnTypes(String.class)
    public String getTariffUid();

    @Getter(PROPERTY_SUBSCRIPTION_UID)
    @SwaggerReturnTypes(String.class)
    public String getSubscriptionUid();

    @Setter(PROPERTY_TARIFF_UID)
    public void setTariffUid(String value);

    @Setter(PROPERTY_SUBSCRIPTION_UID)
    public void setSubscriptionUid(String value);

	/**
	 * Carries no Getter or Property annotation, so it is not bound to any of the declared
	 * properties.
	 */
	public boolean hasGpsCoordinates();

}
