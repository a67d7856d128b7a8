/*
 * JAXB binding for a subscriptionConfiguration element. Attributes land in public string fields
 * and most getters return them unchanged. The energy and subscription types are instead converted
 * to enums on each call. getSubscriptionCreateProperties builds a property map whose measureType
 * is SUBSCRIPTION, and tariffs come from a wrapped list of tariffConfiguration elements.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.SubscriptionConfiguration;
import com.welvera.domovea.measures.configuration.xml.TariffConfiguration;
import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.SubscriptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class JAXBSubscriptionConfiguration implements SubscriptionConfiguration {

	@XmlAttribute(name = "id")
	public String id;

	@XmlAttribute(name = "energyType")
	public String energyType;

	@XmlAttribute(name = "subscriptionType")
	public String subscriptionType;

	@XmlAttribute(name = "localizedName")
	public String localizedName;

	@XmlAttribute(name = "country")
	public String country;

	@XmlAttribute(name = "factory")
	public String factory;

	@XmlAttribute(name = "description")
	public String description;

	/**
	 * The wrapper is tariffsConfiguration, holding repeated tariffConfiguration children.
	 */
	@XmlElementWrapper(name = "tariffsConfiguration")
	@XmlElement(name = "tariffConfiguration")
	public List<JAXBTariffConfiguration> tariffs;

	@Override
	public List<TariffConfiguration> getTariffs() {
		// An absent wrapper gives an empty list, not null.
		return tariffs == null ? Collections.<TariffConfiguration>emptyList() : new ArrayList<TariffConfiguration>(tariffs);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public EnergyType getEnergyType() {
		// Parses the raw attribute on every call; the enum's getTypeFromString decides what an
		// unknown or missing value yields.
		return EnergyType.getTypeFromString(energyType);
	}

	@Override
	public SubscriptionType getSubscriptionType() {
		return SubscriptionType.getTypeFromString(subscriptionType);
	}

	@Override
	public Map<String, String> getSubscriptionCreateProperties() {
		Map<String, String> properties = new HashMap<String, String>();

		properties.put("measureType", "SUBSCRIPTION");
		// itemName carries the localized name, while subscriptionType and energyType are stored as
		// the raw attribute strings, not the parsed enums.
		properties.put("itemName", localizedName);
		properties.put("subscriptionType", subscriptionType);
		properties.put("energyType", energyType);

		return properties;
	}

	@Override
	public String getName() {
		return localizedName;
	}

	@Override
	public String getCountry() {
		return country;
	}

	@Override
	public String getFactory() {
		return factory;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
